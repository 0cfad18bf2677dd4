/*
 * Supplies a StatusListener whose every callback is empty, so a subclass overrides only the trip
 * events it needs and inherits no-ops for the rest.
 */
package com.garmin.android.apps.mech.api.trip;

import com.garmin.android.apps.mech.api.mlg.FuelEconomy;

/**
 * Default implementation of {@link Trip.StatusListener}.
 */
public class DefaultTripListener implements Trip.StatusListener {

    /**
     * Each body does nothing and returns at once, so an overriding subclass need not call super
     * because there is no behaviour to keep.
     */
    @Override
    public void onTripStart(Trip trip) {
    }

    @Override
    public void onTripInitStart(Trip trip, String message) {
    }

    @Override
    public void onTripInitError(Trip trip, String message) {
    }

    @Override
    public void onTripInitAbort(Trip trip) {
    }

    @Override
    public void onTripStopTimeUpdate(Trip trip, long stopTimeSeconds) {
    }

    @Override
    public void onTripTimeUpdate(Trip trip, long tripTimeSeconds) {
    }

    @Override
    public void onTripStop(Trip trip) {
    }

    @Override
    public void onTripReset(Trip trip) {
    }

    @Override
    public void onTripRecordStatusChange(Trip trip, boolean recording) {
    }

    @Override
    public void onFuelEconomyUpdate(Trip trip, FuelEconomy.Sample sample) {
    }

    @Override
    public void onGroundSpeedUpdate(Trip trip, float metersPerSecond) {
    }

    @Override
    public void onAccelerationChange(Trip trip, float mps, float mps2) {
    }

    @Override
    public void onTripMovementStopped(Trip trip) {
    }

    @Override
    public void onTripMovementResumed(Trip trip) {
    }

    /**
     * Unlike the other callbacks, this one receives only the history item and not the Trip that
     * produced it.
     */
    @Override
    public void onTripHistoryItem(Trip.HistoryItem item) {
    }
}
