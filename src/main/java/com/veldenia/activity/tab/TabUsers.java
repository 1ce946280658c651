/*
 * Shows the users linked to the signed-in account's email in a list inside a tab group, and keeps
 * the chosen user in the "CurrentUser" preferences file. onCreate picks a default user when none
 * is stored and wires tap and swipe handling on the list. onResume reloads the list from the
 * SQLite store and then decides whether the list or the first-login hint is visible. Tapping a row
 * stores its position, ID and name and opens the glance screen through the parent tab group. A
 * horizontal fling on a row opens a dialog that deletes that user and repairs the stored
 * selection, and onUpdated reloads the list.
 */
package com.veldenia.activity.tab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.activity.GlanceActivity;
import com.veldenia.activity.user.AddUser;
import com.veldenia.activity.user.EditUser;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.GroupUsers;
import com.veldenia.view.UserArrayAdapter;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.util.List;

public class TabUsers extends BaseActivityWithSynchronizeData implements View.OnClickListener {
	ListView listView;
	UserArrayAdapter adapter;
	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	float historicX = Float.NaN, historicY = Float.NaN;
	/**
	 * Fling limits in pixels, with speed in pixels per second: a fling counts when horizontal
	 * travel exceeds 150, speed exceeds 100 and vertical drift is at most 250.
	 */
	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// A stored ID of 0 means no user is current, which the check below relies on.
		int userId = settings.getInt("UserID", 0);
		String userEmail = Utils.getAccountEmail(this);

		// With no current user, the account's first user becomes current. If the account has no
		// users, nothing is written and the ID stays 0.
		if (userId == 0) {
			try {
				SqliteStore store = DataStoreHelper.getInstance(this)
						.getSqliteStore();
				LoginAccount loginAccount = LoginAccount
						.getAccountWithEmail(
								store.getHelper().getConnectionSource(),
								userEmail);
				if (loginAccount != null) {
					List<User> userList = User.getUsersWithAccountId(store.getHelper()
							.getConnectionSource(), loginAccount.getId());
					SharedPreferences.Editor preferencesEditor = settings
							.edit();
					if (!userList.isEmpty()) {
						preferencesEditor.putInt("UserID", userList.get(0)
								.getId());
						preferencesEditor.commit();
					}
				} else {
					MyDialog.dialog(this.getParent(),
							getString(R.string.attention),
							getString(R.string.no_login_account));
				}

			} catch (Exception e) {
				// A failed lookup is logged and reported, and setup still continues so the screen
				// is built.
				e.printStackTrace();
				MyDialog.dialog(this, getString(R.string.attention),
						getString(R.string.proceed_error));
			}

		}

		setContentView(R.layout.users);
		// Only the add button gets this activity as its click listener; the edit button is hidden
		// and gets none.
		findViewById(R.id.edit).setVisibility(View.INVISIBLE);
		findViewById(R.id.add).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.list);

		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setSelected(true);
		gestureDetector = new GestureDetector(new MyGestureDetector());
		// Touches on the list go through the gesture detector, and its result tells the list
		// whether the event was consumed.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		listView.setOnTouchListener(gestureListener);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				User user = (User) listView.getItemAtPosition(position);
				String fullName = user.getFirstName() + " " + user.getSurname();
				SharedPreferences settings = getSharedPreferences("CurrentUser",
						MODE_PRIVATE);

				SharedPreferences.Editor preferencesEditor = settings.edit();
				// Position, ID and name are written together, so setListView and the delete dialog
				// read the same selection.
				preferencesEditor.putInt("UserPosition", position);
				preferencesEditor.putInt("UserID", user.getId());

				preferencesEditor.putString("UserName", fullName);
				preferencesEditor.commit();

				// The cast requires the parent to be a TabGroupActivity; the glance intent carries
				// the user ID and is handed to the parent under the id "Glance".
				TabGroupActivity parentActivity = (TabGroupActivity) getParent();
				Intent intent = new Intent(TabUsers.this, GlanceActivity.class);
				intent.putExtra("user-id", user.getId());
				parentActivity.startChildActivity("Glance", intent);
			}
		});

	}

	/**
	 * On a first login to an account with no users, hides the list and shows the arrow hint; in
	 * every other case it shows the list and hides the hint.
	 */
	private void firstLoginInstruction() {

		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		boolean firstLogin = settings.getBoolean("firstLogin", true);
		List<User> userList = null;
		String userEmail = Utils.getAccountEmail(this);
		
		try {
			SqliteStore store = DataStoreHelper.getInstance(this)
					.getSqliteStore();
			LoginAccount loginAccount = LoginAccount.getAccountWithEmail(store
					.getHelper().getConnectionSource(), userEmail);

			if (loginAccount != null) {
				userList = User.getUsersWithAccountId(store.getHelper()
						.getConnectionSource(), loginAccount.getId());
			}

			// userList stays null when no account matches the email, so that case takes the else
			// branch and shows the list.
			if (firstLogin && userList != null && userList.isEmpty()) {
				Display display = getWindowManager().getDefaultDisplay();
				int width = display.getWidth();
				// The pointer sits 1.7/5 of the screen width from the left; for a width of 480
				// that is 816 / 5 = 163.2, truncated to 163.
				int marginLeft = (int) ((width * 1.7) / 5);

				LinearLayout ll = (LinearLayout) findViewById(R.id.listviewcontainer);
				ll.setVisibility(View.GONE);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				lp.setMargins(marginLeft, 0, 0, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				LinearLayout llContainer = (LinearLayout) findViewById(R.id.pointdowncontainer);
				llContainer.setLayoutParams(lp);

				RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowcontainer);
				arrowLayout.setVisibility(View.VISIBLE);
			} else {
				LinearLayout llVisibale = (LinearLayout) findViewById(R.id.listviewcontainer);
				llVisibale.setVisibility(View.VISIBLE);
				RelativeLayout arrowLayout = (RelativeLayout) findViewById(R.id.arrowcontainer);
				arrowLayout.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Errors are only logged, leaving the visibility as it was.
			e.printStackTrace();

		}

	}

	/**
	 * Loads the account's users into a fresh adapter and checks the stored row. An empty result
	 * leaves whatever adapter the list already has.
	 */
	private void setListView() {

		String userEmail = Utils.getAccountEmail(this);

		try {
			SqliteStore store = DataStoreHelper.getInstance(this)
					.getSqliteStore();
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			int userPosition = settings.getInt("UserPosition", 0);

			LoginAccount loginAccount = LoginAccount.getAccountWithEmail(store
					.getHelper().getConnectionSource(), userEmail);

			if (loginAccount != null) {
				List<User> userList = User.getUsersWithAccountId(store.getHelper()
						.getConnectionSource(), loginAccount.getId());

				if (userList.size() > 0) {
					adapter = new UserArrayAdapter(this, userList);
					listView.setAdapter(adapter);
					listView.setItemChecked(userPosition, true);
				}

			} else {

				// The missing-account dialog is shown with the parent activity as its context.
				MyDialog.dialog(this.getParent(),
						getString(R.string.attention),
						getString(R.string.no_login_account));
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		// Each stop sets the "showofflinemessage" flag in the shared preferences file.
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();
	}

	/**
	 * On restart check network
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		MyNetworkHelper.checkNetwork(this);
	}

	@Override
	public void onResume() {
		// Portrait is requested before the superclass resume runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onResume();

		// The casts require a GroupUsers parent inside a TabActivity, whose tab bar is made
		// visible again on every resume.
		GroupUsers parentActivityUsers = (GroupUsers) getParent();
		TabActivity tabBar = (TabActivity) parentActivityUsers.getParent();
		tabBar.getTabHost().getTabWidget().setVisibility(View.VISIBLE);

		// The list is filled first, then firstLoginInstruction chooses which container is visible.
		setListView();
		firstLoginInstruction();
	}

	@Override
	public void onClick(View v) {
		// Opens EditUser for the stored user ID, but only when the account has at least one user;
		// otherwise it explains why nothing opens.
		if (v.getId() == R.id.edit) {

			String userEmail = Utils.getAccountEmail(this);
			try {
				SqliteStore store = DataStoreHelper.getInstance(this)
						.getSqliteStore();
				LoginAccount loginAccount = LoginAccount.getAccountWithEmail(
						store.getHelper().getConnectionSource(), userEmail);
				if (loginAccount != null) {
					List<User> userList = User.getUsersWithAccountId(store.getHelper()
							.getConnectionSource(), loginAccount.getId());

					if (!userList.isEmpty()) {
						SharedPreferences settings = getSharedPreferences(
								"CurrentUser", MODE_PRIVATE);
						int userId = settings.getInt("UserID", 0);
						Intent intent = new Intent(getParent(), EditUser.class);
						intent.putExtra("UserID", userId);
						// No result handler exists here; the list is refreshed by onResume when
						// this screen returns.
						startActivityForResult(intent, 0);
					} else {
						MyDialog.dialog(getParent(),
								getString(R.string.attention),
								getString(R.string.no_edit_user));
					}
				} else {
					MyDialog.dialog(getParent(),
							getString(R.string.attention),
							getString(R.string.no_login_account));
				}
			} catch (Exception e) {
				e.printStackTrace();
				MyDialog.dialog(this, getString(R.string.attention),
						getString(R.string.proceed_error));
			}

		}

		if (v.getId() == R.id.add) {
			// After AddUser closes, onResume reloads the list, so a new user appears without
			// further work here.
			Intent myIntent = new Intent(v.getContext(), AddUser.class);
			startActivityForResult(myIntent, 0);
		}
	}

	/**
	 * Turns a mostly horizontal fling in either direction into the delete dialog for the row under
	 * the fling's start point.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean onFlingAction = true;
			try {
				// Example: a fling from (300,100) to (120,140) drifts 40 vertically and travels
				// 180 left, so at over 100 px/s it opens the dialog for the row at (300,100).
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					onFlingAction = false;
				} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// pointToPosition gives -1 when the start point is on no row, and
					// getItemAtPosition then returns null, which the dialog reports as no user.
					createDialog(listView.pointToPosition((int) e1.getX(),
							(int) e1.getY()));

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					createDialog(listView.pointToPosition((int) e1.getX(),
							(int) e1.getY()));
				}
			} catch (Exception e) {
			}
			// Any exception in the checks is ignored, and the fling still reports true unless
			// vertical drift stopped it.
			return onFlingAction;
		}
	}

	/**
	 * Builds the action dialog with a single preselected delete entry; OK deletes the user at the
	 * given row, and Cancel only closes the dialog.
	 */
	private void createDialog(final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setTitle(getString(R.string.select_action))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(
						new String[] { getString(R.string.delete_user) }, 0,
						null);

		builder.setNegativeButton(getString(R.string.cancel_btn),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The deletion runs inside this click handler, and every path below
						// dismisses the progress dialog before returning.
						final ProgressDialog progress = new ProgressDialog(
								getParent());
						progress.setCancelable(false);
						progress.setMessage(getString(R.string.please_wait));
						progress.show();

						try {

							SharedPreferences settings = getSharedPreferences(
									"CurrentUser", MODE_PRIVATE);
							// The stored selection is read before the delete so it can be shifted
							// to match the shorter list.
							int userPosition = settings.getInt("UserPosition",
									0);
							String userEmail = Utils
									.getAccountEmail(TabUsers.this);

							SqliteStore store = DataStoreHelper.getInstance(
									TabUsers.this).getSqliteStore();
							LoginAccount loginAccount = LoginAccount
									.getAccountWithEmail(store.getHelper()
											.getConnectionSource(), userEmail);

							if (loginAccount == null) {
								progress.dismiss();
								MyDialog.dialog(getParent(),
										getString(R.string.attention),
										getString(R.string.no_login_account));
							} else {
								User user = (User) listView
										.getItemAtPosition(position);
								// User is null when the row index came back as -1 or no longer
								// exists.
								if (user != null) {
									User.deleteUserById(TabUsers.this,
											user.getId(), store.getHelper()
													.getConnectionSource());

									List<User> userList = User
											.getUsersWithAccountId(
													store.getHelper()
															.getConnectionSource(),
													loginAccount.getId());

									if (userList.size() > 0) {
										// An adapter exists whenever setListView found users
										// earlier; refill reuses it, and a new one is set only
										// when the list never had one.
										if (listView.getAdapter() == null) {
											UserArrayAdapter userArrayAdapter = new UserArrayAdapter(
													listView.getContext(),
													userList);
											listView.setAdapter(userArrayAdapter);
										} else {

											UserArrayAdapter userAdapter = (UserArrayAdapter) listView
													.getAdapter();
											userAdapter.refill(userList);
										}
										// If the deleted row was the selected one, the selection
										// moves to the first remaining user, and the stored
										// position, ID and name follow.
										if (position == userPosition) {
											listView.setItemChecked(0, true);
											SharedPreferences.Editor preferencesEditor = settings
													.edit();
											preferencesEditor.putInt(
													"UserPosition", 0);
											preferencesEditor.putInt("UserID",
													userList.get(0).getId());
											preferencesEditor.putString("UserName",
													userList.get(0).getFirstName() + " "
															+ userList.get(0).getSurname());
											preferencesEditor.commit();
										} else {
											// A row deleted above the selected one moves the
											// selection up with its row.
											if (position < userPosition) {
												// For example, deleting row 1 while row 3 is
												// selected stores 2, which is the same user after
												// the shift.
												userPosition--;
												settings.edit().putInt("UserPosition",
														userPosition).commit();
											}
											// A row deleted below the selection leaves the stored
											// values untouched and only re-checks the same index.
											listView.setItemChecked(
													userPosition, true);

										}
									} else {
										// When no users remain, an adapter over the empty list
										// clears the rows that are shown, and no user is current.
										adapter = new UserArrayAdapter(
												listView.getContext(), userList);
										listView.setAdapter(adapter);
										// A UserID of 0 matches the unset value that onCreate
										// tests for, so a later start picks a user again.
										settings.edit().putInt("UserPosition", 0)
												.putInt("UserID", 0).remove("UserName")
												.commit();
									}

									progress.dismiss();
								} else {
									progress.dismiss();
									MyDialog.dialog(getParent(),
											getString(R.string.attention),
											getString(R.string.no_user));
								}
							}

							// The action dialog closes on every path that finishes without an
							// exception, including the missing-account and missing-user ones.
							dialog.dismiss();

						} catch (Exception e) {
							e.printStackTrace();
							progress.dismiss();
							dialog.dismiss();
							// This error dialog uses the activity itself as its context, unlike
							// the other dialogs here.
							MyDialog.dialog(TabUsers.this,
									getString(R.string.attention),
									getString(R.string.proceed_error));
						}

					}
				}).show();
	}

	@Override
	protected void onUpdated() {
		// Reloads the list from the store when the base class signals an update.
		setListView();
	}
}
