/*
 * Popup that shows an intro tip with a checkbox to stop further tips. onCreate inflates the
 * intro_popup layout, saves the checkbox state as the show.tips preference, and lets a tap on the
 * text dismiss the popup. onShow and dismiss set mShowing, which isVisible reports. setText only
 * takes effect once onCreate has set mTextView.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

public class IntroScreenPopupWindow extends QuickActionPopupWindow {

	private TextView mTextView;

	public IntroScreenPopupWindow(View anchor) {
		super(anchor);
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		final ViewGroup root = (ViewGroup) ((LayoutInflater) mAnchorView
				.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.intro_popup, null);

		final CheckBox cb = (CheckBox) root.findViewById(R.id.no_tips);
		cb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(cb.getContext());
				// A checked box stores false, because the preference records whether tips should
				// show; commit writes it at once.
				prefs.edit().putBoolean("show.tips",
						!cb.isChecked()).commit();
			}
		});

		mTextView = (TextView) root.findViewById(R.id.intro_text);
		mTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(root);
	}

	@Override
	protected void onShow() {
		super.onShow();
		// onShow() is protected. We can use this to
		// set a flag.
		mShowing = true;

	}

	@Override
	public void dismiss() {
		super.dismiss();

		mShowing = false;
	}

	/**
	 * Starts false and becomes true only through onShow.
	 */
	private boolean mShowing;

	public boolean isVisible() {
		return mShowing;
	}

	public void setText(String text) {
		// Before onCreate runs, mTextView is null and the text is dropped.
		if (mTextView != null) {
			mTextView.setText(text);
		}
	}

	public void setText(int resId) {
		if (mTextView != null) {
			mTextView.setText(resId);
		}
	}
}
