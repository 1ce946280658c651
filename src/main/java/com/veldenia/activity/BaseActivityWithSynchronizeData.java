/*
 * Re-syncs data when the activity comes back from the background. onRestart raises
 * isComeFromBackground. If the device is online, onResume then shows a non-cancelable progress
 * dialog and constructs a DataSyncManager on a new thread, passing the account email and this
 * activity as listener. onPostUpdate clears the flag and, on the UI thread, calls the subclass's
 * onUpdated and dismisses the dialog.
 */
package com.veldenia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldenia.Controller.DataSyncManager;
import com.veldenia.Controller.OnUpdateListener;
import com.veldenia.R;
import com.veldenia.common.Utils;

abstract public class BaseActivityWithSynchronizeData extends Activity implements OnUpdateListener {
    
    public ProgressDialog progressDialog;
    /**
     * True from onRestart until onActivityResult or onPostUpdate clears it; onResume reads it to
     * decide whether to sync.
     */
    public boolean isComeFromBackground = false;
    /**
     * This instance, set when it is created or resumed; the sync thread reads it rather than the
     * enclosing instance.
     */
    private Context startUpContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startUpContext = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The platform delivers this just before onResume, so coming back from an activity started
        // for a result skips the sync that onRestart would otherwise trigger.
        isComeFromBackground = false;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        isComeFromBackground = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        startUpContext = this;
        if (isComeFromBackground) {
            if (DataSyncManager.isOnlineMode(this)) {
                // Dialog id 0 goes to onCreateDialog, which ignores the id and assigns
                // progressDialog, so that field is set from here on.
                this.showDialog(0);
                new Thread(new Runnable() {                    
                    @Override
                    public void run() {
                        DataSyncManager dataSyncManager = new DataSyncManager(startUpContext, Utils.getAccountEmail(BaseActivityWithSynchronizeData.this), BaseActivityWithSynchronizeData.this);
                    }
                }).start();
            }
        } else if (progressDialog != null && progressDialog.isShowing()) {
            // Not a background return, so any dialog still up from an earlier sync is closed.
            progressDialog.dismiss();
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

    protected abstract void onUpdated();

	@Override
	public void onPreUpdate() {
	}

	@Override
	public void onPostUpdate(DataSyncManager.Mode mode) {
			// Cleared here so the next onResume dismisses rather than syncs, unless onRestart runs
			// again first.
			isComeFromBackground = false;
            // onUpdated and the dialog are touched only on the UI thread, since this callback may
            // come from the sync thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdated();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
	}

	@Override
	public Dialog onCreateDialog(int id) {
	        if (this.getParent() != null) {
	            progressDialog = new ProgressDialog(this.getParent());
	        } else 
	            progressDialog = new ProgressDialog(this);
	        // Not cancelable, so it stays until onPostUpdate or a later onResume dismisses it.
	        progressDialog.setCancelable(false);
	        progressDialog.setMessage(getString(R.string.please_wait));
	        return progressDialog;
	}
}
