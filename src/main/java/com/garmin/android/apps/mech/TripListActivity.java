/*
 * Lists stored trips in a list view, either for the vehicle whose id arrives in the "extra.id"
 * intent extra or for every vehicle when that extra is absent. loadAdapter reads trips from
 * TripTable and hands them to the Adapter, which wraps each Stats in an Item. Each row shows the
 * name, the distance in miles or kilometers, and an icon when the trip has OBD dump records; that
 * count is fetched lazily in getView. Opening a row or the summary menu starts TripSummaryActivity
 * with REQ_DETAILS, and onActivityResult reloads the list when it returns. Deleting a trip with
 * dump records goes through a reused confirm dialog whose target row survives recreation through
 * saved state.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.db.TripTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.api.trip.Trip.Stats;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.device.vehicle.VehicleData.LanguageMode;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import java.util.ArrayList;

public class TripListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Taken from the app singleton when the activity object is constructed, so that instance must
     * already exist; all trip queries and deletes here go through it.
     */
    private MechanicDB mDb = MechanicApp.getInstance().getDb();
    private Adapter mAdapter;
    /**
     * Assigned in onCreate before the adapter is attached, because getView reads it to count dump
     * records for each row.
     */
    ObdDumpTable mDumpTable;
    private ListView mListView;
    /**
     * Stays null when there is no "extra.id" extra or no vehicle matches; the default title is
     * then kept and the summary is built with vehicle id -1.
     */
    private UserVehicle mVehicle;
    /**
     * Held here because the confirm dialog DLG_DELETE_CONFIRM is built once and reused; its OK
     * button reads this field at click time.
     */
    Item mItemToDelete = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_list);

        mDumpTable = (ObdDumpTable)MechanicApp.getInstance().getDb().getTable(ObdRecord.class);

        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter = new Adapter(this));
        mListView.setEmptyView(findViewById(android.R.id.empty));

        // The list must be loaded before the restore below, because the pending delete target is
        // found by matching the saved trip id against the loaded items.
        loadAdapter();
        // After a recreation the confirm dialog DLG_DELETE_CONFIRM comes back; its OK button needs
        // the same row.
        final long deleteId = savedInstanceState != null ? savedInstanceState.getLong("state.delete.id", -1) : -1;
        // The loop does not stop at a match, so with duplicate ids the later row wins. If no row
        // matches, for example because the trip is gone, mItemToDelete stays null.
        for (Item item : mAdapter.mItems) {
            if (item.trip.id == deleteId) {
                mItemToDelete = item;
            }
        }

        // -1 is the "no vehicle" value used throughout; the same extra is read again in
        // loadAdapter and the clear-all handler.
        final long vehicleId = getIntent().getLongExtra("extra.id", -1);
        mVehicle = vehicleId != -1 ? UserVehicleStorage.findById(vehicleId) : null;
        if (mVehicle != null) {
            setTitle(getString(R.string.trip_list_label_fmt, mVehicle.getName()));
        }

        initContextMenu(mListView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only while a delete is pending; when it is absent, onCreate reads the
        // default -1.
        if (mItemToDelete != null) {
            outState.putLong("state.delete.id", mItemToDelete.trip.id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The post-incremented order puts summarize first and clear second. The item ids reuse the
        // string resource ids, and onOptionsItemSelected matches on them.
        int order = 0;
        menu.add(Menu.NONE,
                R.string.menu_summarize_trips,
                order++,
                R.string.menu_summarize_trips).setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(Menu.NONE,
                R.string.menu_clear_trips,
                order++,
                R.string.menu_clear_trips).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.string.menu_summarize_trips: {
                long vehicleId = mVehicle != null ? mVehicle.getId() : -1;
                // Summarizes exactly the trips now in the adapter, so it matches what the list
                // shows.
                Stats summary = Trip.summarize(mAdapter.getTrips(), vehicleId);
                Intent intent = new Intent(this, TripSummaryActivity.class);
                intent.putExtra("extra.ser.data", summary);
                // Request code REQ_DETAILS makes onActivityResult reload the list when the summary
                // screen closes.
                startActivityForResult(intent, AppConstants.REQ_DETAILS);
                handled = true;
                break;
            }
            case R.string.menu_clear_trips: {
                showDialog(AppConstants.DLG_CLEAR_ALL_CONFIRM);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this once per id and reuses the dialog on later showDialog calls, so
        // anything that changes between uses must be read from fields inside the listeners.
        Dialog dialog = null;
        switch (id) {
            case AppConstants.DLG_DELETE_CONFIRM: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dlg_trip_delete_confirm_title)
                        .setMessage(R.string.dlg_trip_delete_confirm_message)
                        .setCancelable(false)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteTripItem(mItemToDelete);
                                // Cleared after use so that a later save does not record a target
                                // that is already deleted.
                                mItemToDelete = null;
                            }
                        })
                        .create();
                break;
            }
            case AppConstants.DLG_CLEAR_ALL_CONFIRM: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.clear_trips_confirm_title)
                        .setMessage(R.string.clear_trips_confirm_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears by the intent extra, as loadAdapter lists by it. Without
                                // that extra, every trip in the table is deleted.
                                TripTable tripTable = (TripTable)mDb.getTable(Stats.class);
                                // Reads the extra rather than mVehicle, so a vehicle id whose
                                // vehicle was not found still limits the deletion to that id.
                                final long vehicleId = getIntent().getLongExtra("extra.id", -1);
                                if (vehicleId != -1) {
                                    tripTable.deleteByVehicleId(vehicleId);
                                } else {
                                    tripTable.deleteAll();
                                }
                                // Empties the list on screen before finish closes the activity.
                                mAdapter.set(new ArrayList<Stats>());
                                Toast.makeText(TripListActivity.this, R.string.all_trips_deleted, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = (Item)parent.getAdapter().getItem(position);
        // "extra.has.data" is true only for a positive count; a count of 0, or -1 when it was
        // never fetched or fetching failed, sends false.
        startActivityForResult(new Intent(this, TripSummaryActivity.class)
                .putExtra("extra.id", item.trip.id)
                .putExtra("extra.has.data", item.dumpCount > 0),
                AppConstants.REQ_DETAILS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case AppConstants.REQ_DETAILS:
                // Reloads for any resultCode. The new Items start with dumpCount -1, so the dump
                // counts are fetched again as rows are drawn.
                loadAdapter();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        // info.position indexes the adapter directly, because the context menu is built from the
        // same list.
        Item listItem = (Item)mAdapter.getItem(info.position);
        switch (item.getItemId()) {
            case R.string.view:
                // Reuses the tap path with the list as parent. The id argument is the position,
                // which matches getItemId, and onItemClick uses only the position anyway.
                onItemClick(mListView, mListView, info.position, info.position);
                handled = true;
                break;
            case R.string.delete: {
                // Only rows known to have dump records ask for confirmation. Rows with a count of
                // 0, or -1 when unknown, are deleted at once.
                if (listItem.dumpCount > 0) {
                    mItemToDelete = listItem;
                    showDialog(AppConstants.DLG_DELETE_CONFIRM);
                } else {
                    deleteTripItem(listItem);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void initContextMenu(final ListView listView) {
        listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
                // The header uses the pressed row's trip name, and the view and delete entries use
                // their string ids as both item id and title.
                AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
                Stats trip = ((Item)mAdapter.getItem(info.position)).trip;
                int order = 0;
                menu.setHeaderTitle(trip.name);
                menu.add(ContextMenu.NONE, R.string.view, order++, R.string.view);
                menu.add(ContextMenu.NONE, R.string.delete, order++, R.string.delete);
            }
        });
    }

    private void deleteTripItem(Item item) {
        // Deletes from the database first and then drops the row without reloading; a null trip
        // does nothing.
        Stats trip = item.trip;
        if (trip != null) {
            mDb.delete(trip);
            mAdapter.remove(item);
            Toast.makeText(this, getString(R.string.trip_deleted_toast, trip.name), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadAdapter() {
        final long vehicleId = getIntent().getLongExtra("extra.id", -1);
        TripTable table = (TripTable)mDb.getTable(Stats.class);
        // With no vehicle extra, every trip in the table is listed. The result replaces the
        // adapter contents entirely.
        ArrayList<Stats> items = vehicleId != -1 ? table.findByVehicleId(vehicleId) : table.findAll();
        mAdapter.set(items);
    }

    //--------------------------------------------------------------------------
    //
    // nested classes
    //
    //--------------------------------------------------------------------------
    static class Item {

        Stats trip;
        /**
         * -1 means "not counted": either getView has not drawn this row yet, or the last count
         * threw. While it stays -1, each redraw of the row tries the count again.
         */
        long dumpCount = -1;

        Item(Stats trip) {
            this.trip = trip;
        }
    }

    class Adapter extends BaseAdapter {

        Context mContext;
        LayoutInflater mInflater;
        /**
         * Replaced whole by set, so Items and their cached counts from an earlier load are never
         * reused.
         */
        ArrayList<Item> mItems = new ArrayList<Item>();

        Adapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Builds fresh Items in the order the table returned them, then refreshes the list.
         */
        public void set(ArrayList<Stats> items) {
            mItems = new ArrayList<Item>(items.size());
            for (Stats ts : items) {
                mItems.add(new Item(ts));
            }
            notifyDataSetChanged();
        }

        /**
         * Returns a new list of trips in display order, so callers cannot change the adapter's
         * rows through it.
         */
        public ArrayList<Stats> getTrips() {
            ArrayList<Stats> trips = new ArrayList<Stats>();
            for (Item item : mItems) {
                trips.add(item.trip);
            }
            return trips;
        }

        public void remove(Item tripItem) {
            mItems.remove(tripItem);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids shift after a remove.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view-holder pattern: a recycled row already carries its looked-up child views in
            // its tag, which avoids repeated findViewById calls.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.trip_item, null);
                holder = new ViewHolder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                holder.distance = (TextView)convertView.findViewById(R.id.distance);
                holder.recording = (ImageView)convertView.findViewById(R.id.recording_present);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Item item = (Item)getItem(position);
            Stats trip = item.trip;

            // cache if necessary
            if (item.dumpCount == -1) {
                try {
                    item.dumpCount = mDumpTable.countByTripId(mContext, trip.id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    item.dumpCount = -1;
                }
            }

            String dist = null;
            // Two decimals using the default locale. For example, a converted value of 1.5 shows
            // as "1.50" followed by the unit string. The unit mode is read on each draw, so a mode
            // change shows up after the next refresh.
            if (VehicleData.languageMode == LanguageMode.IMPERIAL) {
                dist = String.format("%.2f %s", Convert.metersToMiles(trip.totalDistanceInMeters), TripListActivity.this.getString(R.string.unit_miles));
            } else {
                dist = String.format("%.2f %s", Convert.metersToKm(trip.totalDistanceInMeters), TripListActivity.this.getString(R.string.unit_km));
            }

            holder.name.setText(trip.name);
            holder.distance.setText(dist);
            // The icon shows only for a positive count; a count of 0 or -1 hides it.
            holder.recording.setVisibility(item.dumpCount > 0 ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    /**
     * Attached to each inflated row as its tag, holding the three child views that getView fills
     * on every bind.
     */
    static class ViewHolder {

        TextView name;
        TextView distance;
        ImageView recording;
    }
}
