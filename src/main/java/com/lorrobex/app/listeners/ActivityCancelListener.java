package com.lorrobex.app.listeners;

import android.content.DialogInterface;

import com.lorrobex.app.ActivityHost;
import com.lorrobex.app.CardMode;

/**
 * Listener that determines what happens with the Activity when a particular DialogFragment is cancelled
 */
public class ActivityCancelListener implements DialogInterface.OnCancelListener {
    private ActivityHost activity;
    private CardMode.AccessMode cancelState;

    public ActivityCancelListener(ActivityHost activity, CardMode.AccessMode cancelState) {
        this.activity = activity;
        this.cancelState = cancelState;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.dismissProgress();
        activity.setAccessMode(cancelState);
    }
}
