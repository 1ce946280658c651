/*
 * Runs the same background-return sync as the plain activity base, for preference screens, with a
 * progress bar from the layout in place of a dialog. onRestart sets isComeFromBackground. When
 * online, onResume then shows the bar and starts a DataSyncManager on a new thread. onPostUpdate
 * clears the flag and, on the UI thread, runs onUpdated and hides the bar.
 */
package com.veldenia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.R;
import com.veldenia.common.Utils;

abstract public class BasePreferenceActivityWithSynchronizeData extends PreferenceActivity implements
OnUpdateListener {
    
    /**
     * Only onPostUpdate clears this; there is no onActivityResult override to reset it.
     */
    public boolean isComeFromBackground = false;
    private ProgressBar progressBar;
    private Context startUpContext;
    private ProgressDialog progressDialog;

    @Override
    public void onRestart() {
        super.onRestart();
        isComeFromBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looked up on every resume; the content view must contain sync_data_progressbar, as both
        // branches use it without a null check.
        progressBar = (ProgressBar) findViewById(R.id.sync_data_progressbar);
        if (isComeFromBackground) {
            if (DataSyncManager.isOnlineMode(this)) {
                // Shown only while a sync runs; onPostUpdate hides it.
                progressBar.setVisibility(View.VISIBLE);
                new Thread(new Runnable() {                    
                    @Override
                    public void run() {
                        DataSyncManager dataSyncManager = new DataSyncManager(BasePreferenceActivityWithSynchronizeData.this, Utils.getAccountEmail(BasePreferenceActivityWithSynchronizeData.this), BasePreferenceActivityWithSynchronizeData.this);
                    }
                }).start();
            }
        } else if (progressBar.isShown()) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPreUpdate() {
    }

    @Override
    public void onPostUpdate(DataSyncManager.Mode mode) {
            isComeFromBackground = false;
            // View changes and onUpdated are posted to the UI thread, as this callback may arrive
            // from the sync thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdated();
                    progressBar.setVisibility(View.GONE);
                }
            });
    }

    abstract protected void onUpdated();
}
