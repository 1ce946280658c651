/*
 * Callback pair: one call before an update starts, one after it ends with its mode.
 */
package com.veldenia.Controller;

public interface OnUpdateListener {
	public void onPreUpdate();
	public void onPostUpdate(DataSyncManager.Mode mode);

}
