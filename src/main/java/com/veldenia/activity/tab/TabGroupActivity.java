package com.veldenia.activity.tab;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Window;

/**
 * The content of a tab that holds a stack of child activities and shows the top one. A child's
 * finish() or the back key pops it and shows the one below again (resumed); when the last child
 * goes, the group finishes.
 */
public class TabGroupActivity extends ActivityGroup {

	/** Ids of the children, bottom first; the last one is shown. */
	protected List<String> mIdList = new ArrayList<String>();

	/**
	 * Starts a new child on top and shows it. An id already in the stack is started afresh in its
	 * place, and the children above it are closed (as FLAG_ACTIVITY_CLEAR_TOP does in a task).
	 */
	public void startChildActivity(String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		// Pops every child above an id already on the stack. A new id gives index -1 and pops
		// nothing. For example, [a, b, c] started with b destroys c, then restarts b to give [a,
		// b].
		int index = mIdList.indexOf(id);
		while (index >= 0 && mIdList.size() > index + 1) {
			manager.destroyActivity(mIdList.remove(mIdList.size() - 1), true);
		}
		// Removes the id so it never appears twice once added back; for a new id this is a no-op.
		mIdList.remove(id);
		// CLEAR_TOP makes the manager create the child anew even when the id is still alive.
		Window window = manager.startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		// The id is pushed and shown only when a window came back; otherwise the current content
		// stays.
		if (window != null) {
			mIdList.add(id);
			setContentView(window.getDecorView());
		}
	}

	/**
	 * A child's finish() lands here: the child is destroyed and taken off the stack, and if it was
	 * on top the one below is resumed and shown. The last child finishes the group.
	 */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;
		// The search starts from the top, where the finishing child usually is. A child not on the
		// stack is ignored.
		while (index >= 0 && manager.getActivity(mIdList.get(index)) != child) {
			index--;
		}
		if (index < 0) {
			return;
		}
		// A single child finishes the whole group instead of being popped.
		if (mIdList.size() == 1) {
			finish();
			return;
		}
		manager.destroyActivity(mIdList.remove(index), true);
		String id = mIdList.get(mIdList.size() - 1);
		Activity below = manager.getActivity(id);
		// index equals the new size only when the removed child was on top. Removing a child below
		// the top leaves what is shown unchanged.
		if (index == mIdList.size() && below != null) {
			// The same intent without CLEAR_TOP resumes the living child instead of recreating it.
			Intent intent = new Intent(below.getIntent());
			intent.removeFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window window = manager.startActivity(id, intent);
			if (window != null) {
				setContentView(window.getDecorView());
			}
		}
	}

	/**
	 * Pops the top child when there are more than one. With a single child nothing happens here:
	 * the subclasses finish the group themselves then.
	 */
	@Override
	public void onBackPressed() {
		int size = mIdList.size();
		if (size > 1) {
			Activity top = getLocalActivityManager().getActivity(mIdList.get(size - 1));
			if (top != null) {
				top.finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed on key down and handled on key up, so one press pops one child.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
