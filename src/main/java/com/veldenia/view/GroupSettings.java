/*
 * Tab container whose first child is TabSettings. Pressing back with a single entry on mIdList
 * starts TabSettings as a separate activity, then finishes this one.
 */
package com.veldenia.view;

import android.content.Intent;
import android.os.Bundle;

import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.activity.tab.TabSettings;

public class GroupSettings extends TabGroupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity("Settings",
                new Intent(this, TabSettings.class));
    }

    @Override
    public void onBackPressed() {
        // The size is read before super.onBackPressed, so the check uses the count from before the
        // press.
        int length = this.mIdList.size();
        super.onBackPressed();
        if (length == 1) {
            startActivity(new Intent().setClass(this, TabSettings.class));
            finish();
        }

    }
}
