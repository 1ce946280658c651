/*
 * Tab container that opens TabReadings as its first child. It finishes itself when back is pressed
 * while mIdList holds a single entry.
 */
package com.veldenia.view;

import android.content.Intent;
import android.os.Bundle;

import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.activity.tab.TabReadings;

public class GroupReadings extends TabGroupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startChildActivity("TabReadings", new Intent(this,
                TabReadings.class));
    }

    @Override
    public void onBackPressed() {
        // The size is read before the superclass handles the press, so the check sees the earlier
        // count.
        int length = this.mIdList.size();
        super.onBackPressed();
        if (length == 1) {
            finish();
        }

    }
}
