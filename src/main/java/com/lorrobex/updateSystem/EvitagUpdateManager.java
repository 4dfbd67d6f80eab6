/*
 * Supplies the fixed catalogue of updates for this app: the constructor builds three UpdateInfo
 * entries and hands them to the base class through setAvailableUpdates. Each entry pairs a code
 * with its task, a title and a string resource for its description, and all three are marked
 * unattended.
 */
package com.lorrobex.updateSystem;

import android.support.v7.app.AppCompatActivity;

import com.freemindtronic.evitagnfc.R;
import com.lorrobex.updateSystem.tasks.LegacyUpdateTask;
import com.lorrobex.updateSystem.tasks.PostUpdateTask;
import com.lorrobex.updateSystem.tasks.SecondaryUpdateTask;

import java.util.ArrayList;
import java.util.List;

/**
 * File : EvitagUpdateManager.java
 */
public class EvitagUpdateManager extends UpdateManager {

    public EvitagUpdateManager(AppCompatActivity activity) {
        super(activity);

        super.setAvailableUpdates(buildUpdateList());
    }

    public List<UpdateInfo> buildUpdateList() {
        List<UpdateInfo> updateList = new ArrayList<>();

        // Each task is constructed with this manager as its argument.
        UpdateInfo postUpdate = new UpdateInfo(1090501, new PostUpdateTask(this), true);
        postUpdate.setTitle("1.9.5");
        postUpdate.addChange("Update");
        postUpdate.addChange("Better synchronisation system");
        postUpdate.setDescriptionRes(R.string.update_description_1_9_5_RC1);
        // The list stores a copy that shares the task and the changes list of the built entry;
        // entries go in ascending code order.
        updateList.add(new UpdateInfo(postUpdate));

        UpdateInfo legacyUpdate = new UpdateInfo(2041199, new LegacyUpdateTask(this), true);
        legacyUpdate.setTitle("2.4.11");
        //Set the description
        legacyUpdate.setDescriptionRes(R.string.update_description_2_4_11);

        updateList.add(new UpdateInfo(legacyUpdate));

        UpdateInfo secondaryUpdate = new UpdateInfo(2041299, new SecondaryUpdateTask(this),
                true);
        secondaryUpdate.setTitle("2.4.12");
        //Set the description
        secondaryUpdate.setDescriptionRes(R.string.update_description_2_4_12);

        updateList.add(new UpdateInfo(secondaryUpdate));

        return updateList;
    }
}
