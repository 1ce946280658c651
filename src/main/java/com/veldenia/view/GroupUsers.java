/*
 * Tab container that picks its first child from the stored users. It queries the user schema
 * ordered by ba_db_user_id ascending. If at least one row comes back, it opens GlanceActivity for
 * a chosen user. A failed query, an empty result or a non-array result opens TabUsers instead.
 * Pressing back with a single entry on mIdList finishes the activity.
 */
package com.veldenia.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.veldenia.activity.GlanceActivity;
import com.veldenia.activity.tab.TabGroupActivity;
import com.veldenia.activity.tab.TabUsers;
import com.veldenia.db.BASqliteStoreHelper;
import com.veldenia.db.DataStoreHelper;
import com.cydenex.datastore.DataElement;
import com.cydenex.datastore.callback.StoreCallback;
import com.cydenex.datastore.exception.DatastoreException;
import com.cydenex.datastore.schema.Query;
import com.cydenex.datastore.sqlite.SqliteStore;

public class GroupUsers extends TabGroupActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SqliteStore store = DataStoreHelper.getInstance(this)
                .getSqliteStore();

        // No child activity is started until this query's callback runs, on either its success or
        // its failure path.
        store.performQuery(new Query().fieldIsOrderedBy(
                        "ba_db_user_id", Query.Ordering.ASCENDING),
                BASqliteStoreHelper.SCHEMA_USER, new StoreCallback() {

                    @Override
                    public void failure(DatastoreException ex, String method) {
                        startChildActivity("TabUsers", new Intent(GroupUsers.this,
                                TabUsers.class));
                    }

                    @Override
                    public void success(DataElement json, String method) {
                        if (json != null && json.isArray()
                                && json.asArrayElement().size() > 0) {
                            // Prefer the last selected user, else the first one stored
                            SharedPreferences prefs = getSharedPreferences("CurrentUser",
                                    Activity.MODE_PRIVATE);
                            // 0 is the default for a missing key and is read as no saved choice,
                            // so a stored UserID of 0 falls back to the first row.
                            int select = prefs.getInt("UserID", 0);

                            // With ascending order, row 0 holds the smallest ba_db_user_id
                            // returned.
                            int id = json.asArrayElement().get(0).asObjectElement()
                                    .get("ba_db_user_id").valueAsInt();
                            Intent i = new Intent(GroupUsers.this,
                                    GlanceActivity.class);
                            if (select != 0)
                                i.putExtra("user-id", select);
                            else
                                i.putExtra("user-id", id);

                            startChildActivity("Glance", i);

                        } else {
                            startChildActivity("TabUsers", new Intent(GroupUsers.this,
                                    TabUsers.class));
                        }

                    }
                });

    }

    @Override
    public void onBackPressed() {
        // The size is read before the superclass handles the press, so the check uses the earlier
        // count.
        int length = this.mIdList.size();
        super.onBackPressed();
        if (length == 1) {
            finish();
        }

    }
}
