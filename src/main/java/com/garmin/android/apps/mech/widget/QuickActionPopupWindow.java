/*
 * Wraps one PopupWindow that drops down under a fixed anchor view and closes on a touch outside
 * it. The constructor makes the window and then calls onCreate, so the size, touch and animation
 * settings in onCreate, and any content a subclass sets there, are in place before the first show.
 * showLikePopDownMenu calls the onShow hook and then shows the window; dismiss closes it.
 */
package com.garmin.android.apps.mech.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.garmin.android.apps.mech.R;

/**
 * A popup that drops down below an anchor view. Subclasses build their content in onCreate, which
 * the constructor calls, so the content exists before the popup is first shown.
 */
public class QuickActionPopupWindow {

    protected View mAnchorView;
    private PopupWindow mWindow;

    public QuickActionPopupWindow(View anchor) {
        mAnchorView = anchor;
        // The window is built from the anchor's context, so a null anchor throws
        // NullPointerException here, before onCreate runs.
        mWindow = new PopupWindow(anchor.getContext());
        onCreate();
    }

    /**
     * Sets up the window. Subclasses call super.onCreate() and then setContentView.
     */
    protected void onCreate() {
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        // Not focusable, so the popup does not take key input away from the screen under it.
        mWindow.setFocusable(false);
        // A background is needed for touches outside the popup to close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        mWindow.setAnimationStyle(R.style.Animations_PopDownMenu);
    }

    /**
     * Called just before the popup is shown.
     */
    protected void onShow() {
    }

    protected void setContentView(View root) {
        mWindow.setContentView(root);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    /**
     * Shows the popup below the anchor view. A popup already showing stays as it is.
     */
    public void showLikePopDownMenu() {
        // onShow runs before showAsDropDown, so a subclass can change its content just before the
        // window is placed under the anchor.
        onShow();
        mWindow.showAsDropDown(mAnchorView);
    }
}
