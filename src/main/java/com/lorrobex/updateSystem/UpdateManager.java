package com.lorrobex.updateSystem;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lorrobex.updateSystem.base.BaseUpdateTask;

import java.util.ArrayList;
import java.util.List;

public class UpdateManager {

    public static List<UpdateInfo> availableUpdates;
    public static List<UpdateInfo> pendingUpdates;

    private Context context;
    private AppCompatActivity activity;
    private ProgressDialog progressDialog;

    private int currentVersion;
    private int installedVersion;

    public UpdateManager(AppCompatActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        pendingUpdates = new ArrayList<>();

        currentVersion = 2050799;
        installedVersion = readInstalledVersion();

        Log.d(this.getClass().getSimpleName(), "Current version: " + currentVersion);
        Log.d(this.getClass().getSimpleName(), "Installed version: " + installedVersion);
    }

    /**
     * Show an alert dialog indicating the user that he must apply previous updates before
     * applying new ones
     *
     * @param activity Activity to use for building alert
     */
    public static void showCannotUpdateDialog(AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Cannot update");
        builder.setMessage("You must apply all previous update before performing this one");

        builder.show();
    }

    /**
     * Check if an update is listed and available or not
     *
     * @param updateCode Update version code
     * @return True if the update is listed, false otherwise
     */
    public static boolean isUpdateListed(int updateCode) {
        boolean isListed = false;
        UpdateInfo res = null;
        int i = 0;
        while (i < availableUpdates.size() && !isListed) {
            if (availableUpdates.get(i).getUpdateCode() == updateCode) {
                isListed = true;
                res = availableUpdates.get(i);
            }
            i++;
        }

        return res != null && isListed;
    }

    /**
     * Find the update corresponding to the update code
     *
     * @param updateCode Update code to find
     * @return The update object, null if not found
     */
    public static BaseUpdateTask findUpdateTask(int updateCode) {
        boolean isFound = false;
        UpdateInfo res = null;
        int i = 0;
        while (i < availableUpdates.size() && !isFound) {
            if (availableUpdates.get(i).getUpdateCode() == updateCode) {
                isFound = true;
                res = availableUpdates.get(i);
            }
            i++;
        }

        return res != null ? res.getUpdateTask() : null;
    }

    /**
     * Read the installed version of the application
     *
     * @return Version code of the installed version
     */
    private int readInstalledVersion() {
        SharedPreferences preferences = getPreferences();
        return preferences.getInt("version_code", -1);
    }

    /**
     * Execute pending updates directly when all of them are unattended, otherwise let the user
     * choose which one to apply
     */
    public void executePendingUpdates() {
        Log.d(this.getClass().getSimpleName(), "executeUpdate");
        if (!pendingUpdates.isEmpty()) {
            boolean allSilent = true;

            ArrayList<Integer> updateCodes = new ArrayList<>();
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<ArrayList<String>> news = new ArrayList<>();
            ArrayList<Integer> descriptions = new ArrayList<>();

            for (UpdateInfo update : pendingUpdates) {
                Log.d(this.getClass().getSimpleName(),
                        "Found update [" + update.getTitle() + "] - Unattended: "
                                + update.isUnattended());
                allSilent = allSilent ? update.isUnattended() : allSilent;

                updateCodes.add(update.getUpdateCode());
                titles.add(update.getTitle());
                news.add(update.getChanges());
                descriptions.add(update.getDescriptionRes());
            }

            if (allSilent) {
                for (UpdateInfo update : pendingUpdates) {
                    BaseUpdateTask task = findUpdateTask(update.getUpdateCode());
                    task.setOwner(this);
                    task.execute();
                }
            } else {
                // Display update popup to choose which update to apply
                Intent intent = new Intent(context, WhatNewActivity.class);
                Bundle bundle = new Bundle();

                bundle.putSerializable("title_list", titles);
                bundle.putSerializable("news_list", news);
                bundle.putSerializable("description_list", descriptions);
                bundle.putSerializable("update_code_list", updateCodes);

                intent.putExtras(bundle);

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            Log.d(this.getClass().getSimpleName(), "No updates to execute");
        }
    }

    /**
     * Set the list of available updates, this method will automatically sort out available update
     * depending on which one is installed
     *
     * @param updates Update lists
     */
    public void setAvailableUpdates(List<UpdateInfo> updates) {
        availableUpdates = updates;

        if (installedVersion == -1) {
            pendingUpdates = availableUpdates;
        } else {
            for (UpdateInfo update : availableUpdates) {
                if (update.getUpdateCode() > installedVersion) {
                    pendingUpdates.add(update);
                }
            }
        }
    }

    /**
     * Display a progress dialog
     *
     * @param cancelable True if the dialog can be cancelled, false otherwise
     */
    public void showProgress(boolean cancelable, DialogInterface.OnCancelListener listener) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(this.getClass().getSimpleName(), "displayProgress()");
            progressDialog = ProgressDialog.show(activity, "Update", "", true);
            progressDialog.setCanceledOnTouchOutside(cancelable);
            progressDialog.setOnCancelListener(listener);
        }
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            Log.d(this.getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }
}
