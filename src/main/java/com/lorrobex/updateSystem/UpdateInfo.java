/*
 * Holds one update entry: an integer code, the task that performs it, whether it runs unattended,
 * a title, change lines and a description string resource. Entries are built with the
 * three-argument constructor, filled through the setters and addChange, then duplicated with the
 * copy constructor.
 */
package com.lorrobex.updateSystem;

import com.lorrobex.updateSystem.base.BaseUpdateTask;

import java.util.ArrayList;

public class UpdateInfo {

    private int updateCode;
    private BaseUpdateTask updateTask;
    private boolean unattended;
    private String title;
    private ArrayList<String> changes;
    private int descriptionRes;
    private boolean applied;

    /**
     * Copies every field except applied, which stays false; the task and the changes list are the
     * same objects, so addChange on either entry shows in both.
     */
    public UpdateInfo(UpdateInfo updateInfo) {
        this.updateCode = updateInfo.getUpdateCode();
        this.updateTask = updateInfo.getUpdateTask();
        this.title = updateInfo.getTitle();
        this.unattended = updateInfo.isUnattended();
        this.changes = updateInfo.getChanges();
        this.descriptionRes = updateInfo.getDescriptionRes();
    }

    /**
     * Starts with an empty changes list, so addChange works at once, while title stays null and
     * descriptionRes 0 until set.
     */
    public UpdateInfo(int updateCode, BaseUpdateTask updateTask, boolean unattended) {
        this.updateCode = updateCode;
        this.updateTask = updateTask;
        changes = new ArrayList<>();
        applied = false;
        this.unattended = unattended;
    }

    public int getUpdateCode() {
        return updateCode;
    }

    public void setDescriptionRes(int descriptionRes) {
        this.descriptionRes = descriptionRes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BaseUpdateTask getUpdateTask() {
        return updateTask;
    }

    public void addChange(String change) {
        this.changes.add(change);
    }

    public ArrayList<String> getChanges() {
        return changes;
    }

    public int getDescriptionRes() {
        return descriptionRes;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUnattended() {
        return unattended;
    }
}
