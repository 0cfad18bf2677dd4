/*
 * Robolectric host glue for MechMain's tabs: stands in for android.app.LocalActivityManager, whose
 * real startActivity goes through ActivityThread.startActivityNow and fails under Robolectric.
 * Each tab's activity is built once with Robolectric.buildActivity(...).create().start()
 * .postCreate(null); starting another tab first pauses the previous one, then resumes the new one
 * while the parent (the TabActivity) is resumed. Registered in src/test/resources/robolectric.properties.
 */
package com.garmin.android.apps.mech.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Unlike the platform class, which rejects adding activities before its containing group is
 * created, this stub has no such check.
 */
@Implements(LocalActivityManager.class)
public class TabActivityManagerShadow {
	private final LinkedHashMap<String, ActivityController<? extends Activity>> mControllers =
			new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final Set<String> mResumed = new HashSet<String>();
	private String mCurrentId;
	private boolean mParentResumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		// As the platform's single-activity mode does, the previous tab pauses before the new
		// one is built.
		if (mCurrentId != null && !mCurrentId.equals(id)) {
			pause(mCurrentId);
		}
		// A known id always reuses its first activity here and ignores the new intent, whereas the
		// platform class destroys and restarts the tab when the intent differs.
		ActivityController<? extends Activity> c = mControllers.get(id);
		if (c == null) {
			Class<? extends Activity> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName(), true,
						TabActivityManagerShadow.class.getClassLoader()).asSubclass(Activity.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null);
			mControllers.put(id, c);
		}
		mCurrentId = id;
		if (mParentResumed) {
			resume(id);
		}
		return c.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrentId != null ? mControllers.get(mCurrentId).get() : null;
	}

	@Implementation
	protected String getCurrentId() {
		return mCurrentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> c = mControllers.get(id);
		return c != null ? c.get() : null;
	}

	@Implementation
	protected void dispatchResume() {
		mParentResumed = true;
		if (mCurrentId != null) {
			resume(mCurrentId);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		mParentResumed = false;
		if (mCurrentId != null) {
			pause(mCurrentId);
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		removeAllActivities();
	}

	@Implementation
	protected void removeAllActivities() {
		for (String id : mControllers.keySet()) {
			pause(id);
			mControllers.get(id).stop().destroy();
		}
		mControllers.clear();
		mCurrentId = null;
	}

	private void resume(String id) {
		if (mResumed.add(id)) {
			mControllers.get(id).resume();
		}
	}

	private void pause(String id) {
		if (mResumed.remove(id)) {
			mControllers.get(id).pause();
		}
	}
}
