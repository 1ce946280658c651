/*
 * Runs the measuring tab: it finds a paired Bluetooth scale, connects to it over RFCOMM, sends the
 * current user's profile as a command, and turns the 15-byte frames the scale returns into a
 * stored reading shown by ViewRecord. onResume picks the device and calls connectToDevice, which
 * starts ConnectThread; once the socket connects, ConnectThread starts ConnectedThread, which cuts
 * the byte stream into frames and posts each one to mHandler on the main thread. mHandler checks
 * each frame for error markers and the checksum, then shows the syncing screen, ignores an
 * all-zero frame, or decodes the values, computes muscle and bone, saves a Reading and opens
 * ViewRecord. The socket, the frame buffer and the connection flags are fields shared by the UI
 * thread and both worker threads, and the activity must be hosted in a TabActivity because several
 * methods cast getParent() to it.
 */
package com.veldenia.activity.tab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.activity.record.ViewRecord;
import com.veldenia.common.MyDialog;
import com.veldenia.common.MyImageHelper;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.WeightLossTipsView;
import com.cydenex.datastore.sqlite.SqliteStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class TabMeasure  extends BaseActivityWithSynchronizeData implements View.OnClickListener
{
	/**
	 * Prefix a bonded device's name must start with for onResume to treat it as a scale; the match
	 * is case-sensitive.
	 */
	private static final String NAME_TAG_BLUE_ANATOMY = "VeldeNia";
	private static final String TAG = "TabMeasure";

	private static final boolean D = true;

	/**
	 * Name and MAC address of the last scale that connected, saved in the default shared
	 * preferences by ConnectThread.run and read back in onResume to pick one scale when several
	 * are paired.
	 */
	public static final String KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS = "last_connected_device_address";
	public static final String KEY_DEFAULT_CONNECTED_DEVICE = "last_connected_device";

	/**
	 * Message codes for mHandler; its switch handles only MESSAGE_READ, so a message with any
	 * other code is dropped.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	/**
	 * REQUEST_* are request codes passed to startActivityForResult; RESULT_RETAKE and
	 * RESULT_GO_TO_READING are result codes onActivityResult expects back from ViewRecord to
	 * choose the next tab.
	 */
	public static final int REQUEST_EXIT = 0;
	public static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_CODE_VIEW_RECORD = 2;


	private static final int RESULT_RETAKE = 3;
	private static final int RESULT_GO_TO_READING = 4;

	/**
	 * Results of checkIsError: ERROR_E1 to ERROR_E4 match the error markers
	 * 0xE1 to 0xE4 sent by the scale, WRONG_SUM means the checksum is wrong.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_E1 = 1;
	public static final int ERROR_E2 = 2;
	public static final int ERROR_E3 = 3;
	public static final int ERROR_E4 = 4;
	public static final int WRONG_SUM = 5;

	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * The well-known Serial Port Profile UUID, used to open the RFCOMM socket to the scale.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Set only in onResume when the device list is built, so it stays null if that branch never
	 * ran; onStop and onDestroy check for null before using it.
	 */
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	/**
	 * Default adapter fetched in onCreate; it is null on hardware without Bluetooth, and the
	 * adapter checks in onResume and the click handlers call it without a null test.
	 */
	BluetoothAdapter mBluetoothAdapter;
	ConnectThread mConnectThread;
	ConnectedThread mConnectedThread;
	BluetoothDevice mBluetoothDevice;
	BluetoothSocket mBluetoothSocket;
	/**
	 * Error text handed from the message handler to the UI runnable that shows it in a dialog.
	 */
	String mResult;
	private ProgressDialog mProgressDialog;
	/**
	 * True from the moment ConnectThread reports success on the UI thread until a cancel; together
	 * with a non-null mConnectThread it makes connectToDevice only redraw the measuring screen
	 * instead of reconnecting.
	 */
	private boolean mConnectedToScale = false;
	/**
	 * When false, onStop leaves the scale connection open; it is cleared just before ViewRecord is
	 * opened so the connection survives while that activity covers this one.
	 */
	private boolean mStopScaleConnection = true;
	private boolean mInViewRecordPage = false;
	/**
	 * Set while a measurement command is outstanding so the back key is ignored; cleared when an
	 * error frame arrives or the screen is reset.
	 */
	private boolean mDisableBackButton = false;

	/**
	 * Number of valid bytes at the start of mBackupBuffer that do not yet make a full frame.
	 * ConnectedThread appends to it and drains it 15 bytes at a time.
	 */
	int mBufferedBytes = 0;
	/**
	 * Holds the bytes between reads so a frame split across two reads is still assembled; after
	 * every drain fewer than 15 bytes remain, so there is always free space for the next copy.
	 */
	byte[] mBackupBuffer = new byte[1024 * 2];


	/**
	 * Asks the system to turn Bluetooth on when an adapter exists but is off, fills the help text
	 * shown when no scale is available, and prepares a non-cancelable progress dialog that
	 * connectToDevice shows while connecting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);

		//Format the record_name textView into "crawling effect"
		TextView autoScroll = (TextView)findViewById(R.id.title);
		autoScroll.setSelected(true);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if(mBluetoothAdapter!= null){
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}


		TextView no_bt_msg = (TextView) findViewById(R.id.no_bt_msg);
		no_bt_msg.setMovementMethod(new ScrollingMovementMethod());
		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.set_bt_msg1)).append("\n")
		.append(getString(R.string.set_bt_msg2)).append("\n")
		.append(getString(R.string.set_bt_msg3)).append("\n")
		.append(getString(R.string.set_bt_msg4)).append("\n\n")
		.append(getString(R.string.scale_only_mode));
		no_bt_msg.setText(sb.toString());
		// Starts as cancelled; the decode path in mHandler switches it to RESULT_OK once a data
		// frame is read.
		setResult(Activity.RESULT_CANCELED);

		mProgressDialog = new ProgressDialog(TabMeasure.this);
		mProgressDialog.setMessage(getString(R.string.bt_connecting));
		mProgressDialog.setCancelable(false);

	}


	/**
	 * Tears down discovery and both connection threads unless mStopScaleConnection is false, and
	 * sets showofflinemessage in all cases. It is also called directly from onActivityResult and
	 * onBackPressed to close the connection.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while ViewRecord is on top, so the connected scale can take the retake command
		// when the user comes back.
		if(mStopScaleConnection){
			if (mBtAdapter != null) {
				mBtAdapter.cancelDiscovery();
			}

			if(mConnectThread!=null){
				mConnectThread.cancel();
				mConnectThread = null;
			}
			if(mConnectedThread !=null){
				mConnectedThread.cancel();
			}
		}	

		
		//To show dialog when the user is comming back to this view & use Online/Offline mode selected
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", true);
		preferencesEditor.commit();

	}

	@Override
	public void onRestart(){
		super.onRestart();
		// Network state is checked each time the activity is restarted from the stopped state.
		MyNetworkHelper.checkNetwork(this);
	}

	/**
	 * Resets the screen, loads the logged-in account's users and the current user, then, if
	 * Bluetooth is on and the account has users, picks a paired scale and connects. Any exception
	 * in this chain lands in the catch at the end and shows the proceed_error dialog.
	 */
	@Override
	public void onResume()
	{
		// clearScreen runs before super.onResume and before any connect attempt, so each return to
		// the tab starts from the hidden device list and hidden measuring controls.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		clearScreen();

		// Restores the default of closing the connection on the next onStop; the decode path
		// clears it again only while ViewRecord is open.
		mStopScaleConnection = true;
		mInViewRecordPage = false;
		super.onResume();		
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		// The current user is the UserID stored in the CurrentUser preferences, with 0 when none
		// is stored.
		int userId = settings.getInt("UserID", 0);

		final String userEmail = Utils.getAccountEmail(TabMeasure.this);
		try
		{
			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
			LoginAccount loginAccount = LoginAccount.getAccountWithEmail(store.getHelper().getConnectionSource(), userEmail);
			List<User> users = User.getUsersWithAccountId(store.getHelper().getConnectionSource(), loginAccount.getId()); 

			//Check if Bluetooth is Enabled
			if(!mBluetoothAdapter.isEnabled()){
				//Hide the device list
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
				layout.setVisibility(View.GONE);
				RelativeLayout no_bt = (RelativeLayout) findViewById(R.id.no_bt);
				no_bt.setVisibility(View.VISIBLE);

				TextView tv = (TextView) findViewById(R.id.no_bt_msg);

				tv.setMovementMethod(new ScrollingMovementMethod());
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.set_bt_msg1)).append("\n").append(getString(R.string.set_bt_msg2))
				.append("\n").append(getString(R.string.set_bt_msg3)).append("\n")
				.append(getString(R.string.set_bt_msg4)).append("\n\n")
				.append(getString(R.string.scale_only_mode));
				tv.setText(sb.toString());
			}

			// With no users there is nothing to measure: the picture and name are reset, the
			// device list stays hidden and no connection is started.
			if (users.isEmpty())
			{
				//If there is no user at all, set it as default picture and user name
				//Image update Part
				ImageView img  = (ImageView) findViewById(R.id.logo);
				img.setImageResource(R.drawable.icondefault);

				//User Name Part
				TextView currentName = (TextView) findViewById(R.id.name);
				currentName.setText("");

				//Hide the device list
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
				layout.setVisibility(View.GONE);


				if(mBluetoothAdapter.isEnabled()){
					MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.no_measure_user));
					TextView tv = (TextView) findViewById(R.id.no_bt_msg);

					tv.setMovementMethod(new ScrollingMovementMethod());
					StringBuilder sb = new StringBuilder();
					sb.append(getString(R.string.set_bt_msg1)).append("\n").append(getString(R.string.set_bt_msg2))
					.append("\n").append(getString(R.string.set_bt_msg3)).append("\n")
					.append(getString(R.string.set_bt_msg4)).append("\n\n")
					.append(getString(R.string.scale_only_mode));
					tv.setText(sb.toString());
				}
			}
			else
			{
				// The account has users but the stored UserID matches none of them; the method
				// returns early, so no scale is picked.
				final User user = User.getUserWithId(store.getHelper().getConnectionSource(), userId);
				if (user == null)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.attention);
					alert.setMessage(R.string.no_measure_user);
					alert.setNegativeButton(R.string.ok, null);
					alert.show(); 
					return ;
				}


				final ImageView img  = (ImageView) findViewById(R.id.logo);
				// A null or empty picture path shows the default icon.
				if (user.getPicture() == null || user.getPicture().compareTo("") == 0)
				{
					img.setImageResource(R.drawable.icondefault);
				}
				else
				{
					// Lookup order is the memory cache, then the camera and gallery loaders, and
					// only when all three give nothing is the picture fetched over HTTP on a
					// background thread. An OutOfMemoryError while decoding just leaves both
					// bitmaps null and falls through to the HTTP path.
					Bitmap bitmap = MyImageHelper.getBitmapFromMemoryCache(user.getPicture());
					Bitmap bmpGal = null;
					Bitmap bmpCustom = null;

					if (bitmap == null)
					{
						try {

							bmpGal= MyImageHelper.getAndCacheGalleryBitmap(user.getPicture());
							bmpCustom= MyImageHelper.getAndCacheCustomBitmap(user.getPicture());

						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}

					}
					if(bitmap != null){
						img.setImageBitmap(bitmap);
					}
					else if(bmpCustom != null){//Camera Image
						img.setImageBitmap(bmpCustom);
					}
					else if(bmpGal != null){ //Gallery Image
						img.setImageBitmap(bmpGal);
					}else{
						// The HTTP fetch runs off the UI thread and posts the bitmap, or the
						// default icon if the fetch returns null, back through runOnUiThread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								final Bitmap bitmap = MyImageHelper.getAndCacheHttpBitmap(user.getPicture());
								if(bitmap != null){

									runOnUiThread(new Runnable()
									{
										public void run()
										{
											img.setImageBitmap(bitmap);

										}
									});
								}else{
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											img.setImageResource(R.drawable.icondefault);				
										}
									});
								}

							}
						}).start();
					}
				}
				TextView currentName = (TextView) findViewById(R.id.name);
				StringBuilder sb = new StringBuilder();
				sb.append(user.getFirstName()).append(" ").append(user.getSurname());
				currentName.setText(sb.toString());		

			}

			// Device selection only runs when the account has users and the adapter is on; the
			// paired list frame is made visible again here after clearScreen hid it.
			if(!users.isEmpty() && mBluetoothAdapter.isEnabled()){
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
				if(layout.getVisibility()==View.GONE){
					layout.setVisibility(View.VISIBLE);
				}
				mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
				mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

				//Get the local Bluetooth Adapter
				mBtAdapter = BluetoothAdapter.getDefaultAdapter();

				//Get a set of the currently paired devices
				Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

				ArrayList<BluetoothDevice> baDevices = new ArrayList<BluetoothDevice>();

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				String deviceName = sp.getString(KEY_DEFAULT_CONNECTED_DEVICE, "");
				String deviceAddress = sp.getString(KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS, "");

				// Bonded devices are narrowed to names starting with the scale prefix; a device
				// whose name is null is skipped.
				for (final BluetoothDevice device: pairedDevices) {

					// Only paired devices whose name starts with the VeldeNia tag are
					// considered. A device whose name is not known is skipped.
					if(device.getName() != null && device.getName().startsWith(NAME_TAG_BLUE_ANATOMY)) {
						//Keep only the VeldeNia scales
						baDevices.add(device);
					}
				}

				RelativeLayout no_bt_layout = (RelativeLayout) findViewById(R.id.no_bt);
				// More than one scale: the one matching both the saved name and address is
				// connected at once, and every other scale is added to the list with a toast
				// asking the user to choose. With no saved scale or no match, nothing connects
				// until a row is tapped.
				if (baDevices.size() > 1) {
					//filter each device with default device
					for ( final BluetoothDevice device: baDevices ) {
						// For example, with a saved name of the form prefix-A and address X, only
						// a bonded device with exactly that name and that address connects; a
						// device with the same name but a different address goes into the list.
						if ( deviceName.equals(device.getName()) && deviceAddress.equals(device.getAddress())) {
							//connect the device.
							connectToDevice(deviceAddress);
							no_bt_layout.setVisibility(View.GONE);
						} else {
							no_bt_layout.setVisibility(View.GONE);
							mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
							ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
							pairedListView.setAdapter(mPairedDevicesArrayAdapter);
							pairedListView.setOnItemClickListener(mDeviceClickListener);

							Toast.makeText(this, getString(R.string.please_choose_a_device), Toast.LENGTH_LONG).show();
						}
					}
				} else if (baDevices.size() == 1) {
					// A single paired scale is connected without asking, whatever was saved
					// before.
					connectToDevice(baDevices.get(0).getAddress());
					no_bt_layout.setVisibility(View.GONE);
				}
				else {
					// No paired scale: only the help panel with the pairing instructions is shown.
					no_bt_layout.setVisibility(View.VISIBLE);
				}
			}


		}
		catch (Exception e)
		{
			e.printStackTrace();
			MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.proceed_error));
		}
	}




	@Override
	public void onDestroy() {
		super.onDestroy();
		mConnectedToScale = false;
		if (mBtAdapter != null) {
			mBtAdapter.cancelDiscovery();
		}

		if(mConnectThread!=null){
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if(mConnectedThread !=null){
			mConnectedThread.cancel();
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		// Requires mBtAdapter to be set, which only the device branch of onResume does.
		if (D) Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		setProgressBarIndeterminateVisibility(true);
		setTitle("scanning");

		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}

	/**
	 * Puts the tab bar back and hides the device list, the start and change buttons and the
	 * content area. Later steps show only the parts they need.
	 */
	private void clearScreen()
	{
		TabActivity parentActivity = (TabActivity) getParent();
		parentActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
		TextView titleTV = (TextView) findViewById(R.id.title);

		titleTV.setText(getString(R.string.start_record));
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
		layout.setVisibility(View.GONE);
		
		Button start_record_btn = (Button) findViewById(R.id.button2);
		start_record_btn.setEnabled(true);
		start_record_btn.setVisibility(View.GONE);
		ScrollView content = (ScrollView) findViewById(R.id.content);
		content.setVisibility(View.GONE);
		Button start_change_btn = (Button) findViewById(R.id.change);
		start_change_btn.setVisibility(View.GONE);

	}

	/**
	 * List rows are built in onResume as name, newline, address, and the tap handler reads the
	 * address back from that text.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			//Check Bluetooth adapter
			if(mBluetoothAdapter.isEnabled()){
				mBtAdapter.cancelDiscovery();

				//Get the device MAC address, which is the last 17 chars in the View
				String info = ((TextView) v).getText().toString();
				// A MAC address in colon form is 17 characters, so the tail of the row text is the
				// address whatever the device name is.
				String address = info.substring(info.length() - 17);
				connectToDevice(address);
			}else{
				MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.enable_bt));
			}
		}
	};

	/**
	 * Synchronized so taps, the retry dialog and onResume cannot start two ConnectThreads at once.
	 * If a ConnectThread exists and the scale is already connected, only the measuring screen is
	 * shown again; otherwise a connect is started.
	 */
	private synchronized void connectToDevice(String address){
		// Both tests are needed: mConnectThread is non-null while a connect is still in progress,
		// and mConnectedToScale turns true only when it finishes.
		if ( mConnectThread != null && mConnectedToScale) {
			TabActivity parentActivity = (TabActivity) this.getParent();
			parentActivity.getTabHost().getTabWidget().setVisibility(View.GONE);
			TextView titleTV = (TextView) findViewById(R.id.title);

			titleTV.setText(getString(R.string.start_record));
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
			layout.setVisibility(View.GONE);

			Button start_record_btn = (Button) findViewById(R.id.button2);
			start_record_btn.setEnabled(true);
			start_record_btn.setVisibility(View.VISIBLE);
			ScrollView content = (ScrollView) findViewById(R.id.content);
			content.setVisibility(View.VISIBLE);
			RelativeLayout no_bt = (RelativeLayout) findViewById(R.id.no_bt);
			no_bt.setVisibility(View.GONE);
			Button start_change_btn = (Button) findViewById(R.id.change);
			start_change_btn.setVisibility(View.VISIBLE);

			findViewById(R.id.button2).setOnClickListener(this);
			findViewById(R.id.change).setOnClickListener(this);
		} else {
			// The progress dialog is shown even when a ConnectThread already exists, so a second
			// request during a pending connect waits on the same attempt.
			mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
			mProgressDialog.show();

			if (mConnectThread == null) {
				mConnectThread = new ConnectThread(mBluetoothDevice);
				mConnectThread.start();
			}
		}

	}

	/**
	 * Opens an RFCOMM socket to one scale and blocks in connect on its own thread. On success it
	 * saves the device in preferences, starts ConnectedThread on the same socket and shows the
	 * measuring screen; on failure it shows the retry dialog and clears mConnectThread.
	 */
	@SuppressLint("NewApi")
	private class ConnectThread extends Thread {
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			mmDevice = device;

			try {
				// The insecure variant does not require an authenticated link; if the platform
				// lacks that method, NoSuchMethodError is caught and the secure variant is tried.
				tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NoSuchMethodError e) {
				Log.d("Bluetooth", "Your device does not support the new api");
				try
				{
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
				}
				catch (IOException e1)
				{
					e1.printStackTrace();
				}
			}
			mmSocket = tmp;
			// The socket is also published in mBluetoothSocket because ConnectedThread is later
			// built from that field, not from mmSocket.
			mBluetoothSocket = mmSocket;
		}

		/**
		 * Runs on the worker thread; every view change is sent through runOnUiThread.
		 */
		public void run() {
			// Discovery is cancelled first because a running discovery slows down connect.
			mBluetoothAdapter.cancelDiscovery();
			SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(TabMeasure.this).edit();
			// Connect the device through the socket. This will block
			// until it succeeds or throws an exception
			try {
				// A socket that could not be made fails like a refused connection.
				if (mmSocket == null) throw new IOException("no socket to " + mmDevice.getAddress());
				mmSocket.connect();
				// Save a connected device
				preferences.putString(KEY_DEFAULT_CONNECTED_DEVICE, mmDevice.getName());
				preferences.putString(KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS, mmDevice.getAddress());
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				connectException.printStackTrace();
				preferences.putString(KEY_DEFAULT_CONNECTED_DEVICE, "");
				preferences.putString(KEY_DEFAULT_CONNECTED_DEVICE_MAC_ADDRESS, "");

				// The failure UI dismisses the progress dialog, offers the retry dialog and
				// returns the screen to the help panel.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(TabMeasure.this, getString(R.string.unable_to_connect), Toast.LENGTH_LONG).show();
						mProgressDialog.dismiss();
						// mConnectThread is cleared in the same UI runnable that shows the dialog,
						// so by the time the user taps retry, connectToDevice sees null and starts
						// a new thread.
						getConnectFailDialog(mmDevice.getAddress()).show();
						mConnectThread = null;
						findViewById(R.id.button2).setVisibility(View.GONE);
						findViewById(R.id.content).setVisibility(View.GONE);	
						findViewById(R.id.change).setVisibility(View.GONE);		
						findViewById(R.id.no_bt).setVisibility(View.VISIBLE);
					}
				});	
				try {
					mConnectedToScale = false;
					if (mmSocket != null) {
						mmSocket.close();
						mBluetoothSocket.close();
					}
				} catch (IOException closeException) { closeException.printStackTrace(); }
				return;
			}
			// Reached only after connect succeeded, so the saved name and address always belong to
			// a scale that accepted a connection.
			preferences.commit();

			// The reader thread starts before the UI shows the start button, so a frame that
			// arrives at once is not lost.
			mConnectedThread = new ConnectedThread(mBluetoothSocket);
			mConnectedThread.start();

			// Show the measuring screen for the connected scale
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					mProgressDialog.dismiss();
					// Set on the UI thread, after which connectToDevice treats the scale as
					// connected.
					mConnectedToScale = true;
					Toast.makeText(TabMeasure.this, getString(R.string.connected_to_device), Toast.LENGTH_LONG).show();
					Log.d( "bt", "connected to device: " + mBluetoothDevice.getName());
					TabActivity parentActivity = (TabActivity) getParent();
					parentActivity.getTabHost().getTabWidget().setVisibility(View.GONE);
					TextView titleTV = (TextView) findViewById(R.id.title);

					titleTV.setText(getString(R.string.start_record));
					RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
					layout.setVisibility(View.GONE);

					Button start_record_btn = (Button) findViewById(R.id.button2);
					start_record_btn.setEnabled(true);
					start_record_btn.setVisibility(View.VISIBLE);
					ScrollView content = (ScrollView) findViewById(R.id.content);
					content.setVisibility(View.VISIBLE);
					RelativeLayout no_bt = (RelativeLayout) findViewById(R.id.no_bt);
					no_bt.setVisibility(View.GONE);
					Button start_change_btn = (Button) findViewById(R.id.change);
					start_change_btn.setVisibility(View.VISIBLE);

					findViewById(R.id.button2).setOnClickListener(TabMeasure.this);
					findViewById(R.id.change).setOnClickListener(TabMeasure.this);


				}
			});

		}

		/**
		 * Closing the socket makes a blocked connect throw, which sends run into its failure path.
		 */
		public void cancel() {
			try {
				mConnectedToScale = false;
				if (mmSocket != null) {
					mmSocket.close();
					mBluetoothSocket.close();
				}
			} catch (IOException e) { }
		}
	}

	/**
	 * Owns the streams of a connected socket. run reads in a loop and cuts the bytes into 15-byte
	 * frames posted to mHandler; write repeats a command until the scale answers or five seconds
	 * pass; retake sends a single command; cancel closes everything.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Timer of the latest write; run cancels it as soon as any bytes arrive so the command
		 * stops repeating.
		 */
		private Timer timer;


		/**
		 * Stream errors are swallowed here, so a failed getInputStream leaves mmInStream null and
		 * run then ends in an exception on its first read.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the input and output streams, using temp objects because
			// member streams are final
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) { }

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
			// Bytes of a frame that an earlier connection left unfinished belong to no frame of this one.
			mBufferedBytes = 0;
		}

		/**
		 * Length of one scale frame in bytes; run sizes tempBuffer from it, and mHandler, checkSum
		 * and the parsing code index up to byte 14.
		 */
		int mSize = 15;


		/**
		 * Appends one read to mBackupBuffer in pieces no larger than its free space and, after
		 * each piece, emits frames while at least 15 bytes are buffered. With 0 bytes buffered, a
		 * 20-byte read emits one frame and leaves 5; a following 10-byte read brings it to 15 and
		 * emits the next.
		 */
		private void handleScaleBytes(int numBytes, byte[] buffer, byte[] tempBuffer) {
			int offset = 0;
			while (offset < numBytes) {
				// Because the inner loop drains below 15 bytes after each copy, free space is at
				// least 2048 minus 14, so count is positive and the outer loop always advances.
				int count = Math.min(numBytes - offset, mBackupBuffer.length - mBufferedBytes);
				System.arraycopy(buffer, offset, mBackupBuffer, mBufferedBytes, count);
				mBufferedBytes += count;
				offset += count;

				// Several complete frames in one read are all emitted before the next copy.
				while (mBufferedBytes >= mSize) {
					emitScaleFrame(tempBuffer);
				}
			}
		}

		/**
		 * Takes the first 15 buffered bytes as a frame, shifts the rest to the front and posts the
		 * frame to the UI handler.
		 */
		private void emitScaleFrame(byte[] tempBuffer) {
			{
				// copy the first mSize bytes to the other buffer
				for(int i = 0; i < tempBuffer.length; i++) {
					tempBuffer[i] = mBackupBuffer[i];
				}

				// realign the bytes
				for(int i = tempBuffer.length; i < mBackupBuffer.length; i++) {	
					// The whole 2048-byte buffer is shifted down by 15 and its tail zeroed, so
					// every frame costs one pass over the full buffer, not just the valid bytes.
					mBackupBuffer[i-tempBuffer.length] = mBackupBuffer[i];
					mBackupBuffer[i] = 0;
				}

				mBufferedBytes -= mSize;


				// A clone is sent because tempBuffer is reused for the next frame while the
				// handler may not have run yet.
				mHandler.obtainMessage(MESSAGE_READ, mSize, -1, tempBuffer.clone())
				.sendToTarget();		

			}
		}

		/**
		 * Ends on end of stream (read returns -1) or on an IOException, including the one caused
		 * by cancel closing the streams.
		 */
		public void run() {
			byte[] tempBuffer = new byte[mSize];

			byte[] buffer = new byte[1024];
			int bytes;
			// Keep listening to the InputStream while connected
			while (true) {
				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					if (bytes < 0) {
						break;
					}
					handleScaleBytes(bytes, buffer, tempBuffer);

					// Any incoming bytes stop the repeating send started by write.
					if (timer != null) {
						timer.cancel();
					}

				} catch (IOException e) {
					Log.d("Measurement exception", e.getMessage());
					break;
				}
			}
		}

		/* Call this from the main activity to send data to the remote device */
		public void write(final byte[] bytes) {
			// Each call makes a new Timer that sends the command at once and again every 500 ms; a
			// second task fires after 5000 ms, cancels the timer on the UI thread and shows the
			// start button again, so an unanswered command gives up after about ten sends.
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						mmOutStream.write(bytes);
					} catch (IOException e) { }					
				}
			};

			TimerTask timerCacnel = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							timer.cancel();
							Button b =  (Button) findViewById(R.id.button2);
							b.setVisibility(View.VISIBLE);
						}
					});
				}
			};

			// Fixed-delay repeat starting at 0 ms; write errors are swallowed, so a dead stream
			// only ends when the 5-second task cancels the timer.
			timer.schedule(timerTask, 0, 500);
			timer.schedule(timerCacnel, 5000);
		}

		/**
		 * Sends once, synchronously on the calling thread, with no timer and no repeat.
		 */
		public void retake(final byte[] bytes) {
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) { }					

		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			// Close order is input, output, socket; if an earlier close throws, the later ones are
			// skipped.
			try {
				mmInStream.close();
				mmOutStream.close();
				mmSocket.close();
			} catch (IOException e) { }
		}
	}


	/**
	 * Example: with k0 972, k1 -53 and tbw 30, k2 is 972 × 10 × 30 / 2500 = 116.64, and the result
	 * is (116.64 − 53) / 40 ≈ 1.59.
	 */
	private float calculateBone(int k0, int k1, float tbw)
	{
		float k2 = (k0 * 10.0f * tbw) / 2500.0f;
		return (k2 + k1) / 40.0f;
	}

	/**
	 * Example with the adult male constants 2333, 5142, 242, 150, height 170, impedance 0.5,
	 * weight 70, age 30: k0 = 2333 × 28900 / 805 + 5142 ≈ 88898.1; k1 = 88898.1 / 70 + 242 − 45 ≈
	 * 1467.0; the result is ≈ 146.7.
	 */
	private float calculateMuscle(int m0, int m1, int m2, int m3, float height, float impedance, float weight, int age)
	{
		float k0 = (m0 * height * height / (10.0f * impedance + 800.0f)) + m1;
		float k1 = (k0 / weight) + m2 - ((float) m3 * age / 100.0f);
		return (k1 / 10.0f);
	}
	/**
	 * The markers are compared as signed bytes: -31 to -28 are 0xE1 to 0xE4. E1 and E3 are looked
	 * for in bytes 1 and 2, E2 and E4 in bytes 3 and 4, the first match wins, and the checksum is
	 * only tested when no marker is found.
	 */
	private int checkIsError(byte[] bt) {
		int errorCode = NO_ERROR;

		if (bt[1] == -31 && bt[2] == -31) {
			errorCode = ERROR_E1;

		} else if (bt[3] == -30 && bt[4] == -30) {
			errorCode = ERROR_E2;

		} else if (bt[1] == -29 && bt[2] == -29) {
			errorCode = ERROR_E3;
		}
		else if (bt[3] == -28 && bt[4] == -28) {
			errorCode = ERROR_E4;
		}
		else if (!checkSum (bt)) {
			// An all-zero frame passes: the sum of zeros is 0 and byte 14 is 0.
			errorCode = WRONG_SUM;
		}


		// The four logged bytes are the ones the marker tests read.
		Log.d("bluetooth", "1:"+bt[1]);
		Log.d("bluetooth", "2:"+bt[2]);
		Log.d("bluetooth", "3:"+bt[3]);
		Log.d("bluetooth", "4:"+bt[4]);
		return errorCode;
	}

	/**
	 * Adds bytes 0 to 12 with byte wraparound, which leaves the low 8 bits of the true sum.
	 */
	private boolean checkSum(byte[] buffer){
		byte checkSum = 0;
		for(int i=0;i < 13;i++){
			checkSum = (byte) (checkSum + buffer[i]);
		}
		// (byte)(buffer[13] × 256) has no set bits in its low byte, so it is 0 for every value and
		// the test compares the wrapped sum with byte 14 alone. Example: a byte sum of 0x1A3 wraps
		// to 0xA3 (-93), so byte 14 must be 0xA3.
		return checkSum == (byte) (buffer[13] * 16 * 16) + buffer[14];
	}

	/**
	 * Two lowercase hex digits and a trailing space, e.g. 5 gives "05 ", -116 gives "8c ", -1
	 * gives "ff "; masking with 0xFF makes negative bytes print as their unsigned value.
	 */
	private String getHexString(byte bt) {

		String returnBitStr = Integer.toHexString(0xFF & bt) + " ";

		if (bt < 16 && bt > -1) {
			returnBitStr = "0" + returnBitStr;
		}
		return returnBitStr;
	}

	/**
	 * Same two-digit form without the space, used to build the command byte in onClick.
	 */
	private String getHexStringWithoutSpace(byte bt) {
		String returnBitStr = Integer.toHexString(0xFF & bt);

		if (bt < 16 && bt > -1) {
			returnBitStr = "0" + returnBitStr;
		}
		return returnBitStr;
	}



	/**
	 * Created with the no-argument Handler constructor while the activity is being built on the
	 * main thread, so frames posted by ConnectedThread are handled there; the runOnUiThread calls
	 * inside therefore run straight away.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_READ:

				final byte[] readBuf = (byte[]) msg.obj;
				// construct a string from the valid bytes in the buffer
				final String str = new String(readBuf, 0, msg.arg1);
				Log.d( "Bluetooth", "receive:" + str);
				final StringBuffer sb = new StringBuffer();
				// The error test runs on the raw frame before any decoding, so an error frame
				// never reaches the parsing code.
				final int errorCode = checkIsError(readBuf);

				if (errorCode != NO_ERROR) {
					String errorMessage = "";

					Log.e("Error code", String.valueOf(errorCode));
					switch (errorCode) {

					case TabMeasure.ERROR_E1:
						errorMessage = getString(R.string.error_msg1);
						break;

					case TabMeasure.ERROR_E2:
						errorMessage = getString(R.string.error_msg2);
						break;

					case TabMeasure.ERROR_E3:
						errorMessage = getString(R.string.error_msg3);
						break;

					case TabMeasure.ERROR_E4:
						errorMessage = getString(R.string.error_msg4);
						break;

					case TabMeasure.WRONG_SUM:
						errorMessage = getString(R.string.error_checksum);
						for (int i = 0; i < 15; i++) {
							// The 15 bytes are logged one by one to help compare against the
							// byte-14 checksum.
							Log.d("checksum error byte " + i, String.valueOf(readBuf[i]));
						}
						break;

					default:
						errorMessage = getString(R.string.error_msg5);
						break;
					}

					// On any error the screen goes back to the start state with both buttons shown
					// and back re-enabled, so the user can press start again.
					mResult = errorMessage;
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							Log.e("bt if", "receive message:" + mResult);
							ScrollView sv = (ScrollView) findViewById(R.id.content);
							sv.setVisibility(View.VISIBLE);
							ScrollView sv_sync = (ScrollView) findViewById(R.id.syncing);
							sv_sync.setVisibility(View.GONE);
							mDisableBackButton = false;
							TextView tv = (TextView) findViewById(R.id.title);
							tv.setText(R.string.start_record);

							Button change_record_btn = (Button) findViewById(R.id.change);
							Button start_record_btn = (Button) findViewById(R.id.button2);
							change_record_btn.setVisibility(View.VISIBLE);
							start_record_btn.setVisibility(View.VISIBLE);
							MyDialog.dialog(TabMeasure.this, getString(R.string.attention), mResult);


						}	
					});

				} else {

					// The hex form of the frame is what the end-signal and all-zero tests below
					// compare against.
					for (int i = 0; i < readBuf.length; i++) {
						sb.append(getHexString(readBuf[i]));
					}

					final String message = sb.toString();
					runOnUiThread(new Runnable()
					{
						public     void run()
						{
							Log.e("bt else", "receive message:" + message);

							// The end signal is a frame with 101 (0x65) in its first and last byte
							// and zeros between; it passes checkSum because the sum of bytes 0 to
							// 12 is 101 and byte 14 is 101.
							byte[] endSignal = new byte[15];
							endSignal[0] = 101;//65
							endSignal[endSignal.length-1] = 101;//65
							StringBuffer endMessageString = new StringBuffer();
							for (int i = 0; i < endSignal.length; i++) {
								endMessageString.append(getHexString(endSignal[i]));
							}

							byte[] nullByte = new byte[15];
							StringBuffer nullStringBuffer = new StringBuffer();
							for (int i = 0; i < nullByte.length; i++) {
								nullStringBuffer.append(getHexString(nullByte[i]));
							}

							// The end signal switches to the syncing screen and starts the tips
							// view; the data frame is expected after it.
							if(message.compareTo(endMessageString.toString()) == 0)
							{
								ScrollView sv = (ScrollView) findViewById(R.id.content);
								sv.setVisibility(View.GONE);
								ScrollView sv_sync = (ScrollView) findViewById(R.id.syncing);
								sv_sync.setVisibility(View.VISIBLE);
								TextView info = (TextView) findViewById(R.id.title);
								info.setText(R.string.start_sync);

								Button change_record_btn = (Button) findViewById(R.id.change);
								change_record_btn.setVisibility(View.GONE);

								WeightLossTipsView weight_loss_tips = (WeightLossTipsView) findViewById(R.id.weight_loss_tips);
								weight_loss_tips.showTips();

							} 
							else if (message.compareTo(endMessageString.toString()) != 0 && 
									message.compareTo(nullStringBuffer.toString()) != 0) {  //Where Scale send out actual data
								// Reached only for a frame that is neither the end signal nor all
								// zeros; an all-zero frame falls through both tests and changes
								// nothing.
								setResult(RESULT_OK, null);

								List<Long> digitList = new ArrayList<Long>();
								List<Float> digitFloatList = new ArrayList<Float>();


								// Integer for Weight
								String weight = getHexString(readBuf[1]) + getHexString(readBuf[2]);
								// Bytes are read big-endian and unsigned through their hex text.
								// Weight is bytes 1 and 2 in hundredths: 0x1B 0x58 gives 0x1B58 =
								// 7000, which is 70.00.
								digitList.add(Long.parseLong(weight.replace(" ", ""), 16));
								digitFloatList.add( (float) digitList.get(0) / 100.0f );

								// Integer for Fat
								String fat = getHexString(readBuf[3]) + getHexString(readBuf[4]);
								digitList.add(Long.parseLong(fat.replace(" ", ""), 16));
								// Fat, TBW and BMI are two-byte values in tenths; for example 0x00
								// 0xFA is 250, which is 25.0.
								digitFloatList.add( (float) digitList.get(1) / 10.0f );

								// Integer for TBW
								String tbw = getHexString(readBuf[5]) + getHexString(readBuf[6]);
								digitList.add(Long.parseLong(tbw.replace(" ", ""), 16));
								digitFloatList.add( (float) digitList.get(2) / 10.0f );

								// Integer for BMI
								String bmi = getHexString(readBuf[7]) + getHexString(readBuf[8]);
								digitList.add(Long.parseLong(bmi.replace(" ", ""), 16));
								digitFloatList.add( (float) digitList.get(3) / 10.0f );

								// Integer for Battery
								String battery = getHexString(readBuf[9]);
								digitList.add(Long.parseLong(battery.replace(" ", ""), 16));
								// Battery is byte 9 taken as a plain number with no scaling.
								digitFloatList.add( (float) digitList.get(4)  );

								// Integer for HI
								String hi = getHexString(readBuf[10]) + getHexString(readBuf[11]) + getHexString(readBuf[12]);
								digitList.add(Long.parseLong(hi.replace(" ", ""), 16));
								// HI is three bytes in thousandths, e.g. 0x00 0x01 0xF4 is 500,
								// giving 0.5, and it is passed to calculateMuscle as the
								// impedance.
								digitFloatList.add( (float) digitList.get(5) / 1000.0f );

								// Integer for Check Sum
								String cs = getHexString(readBuf[13]) + getHexString(readBuf[14]);
								// Indexes in digitFloatList from here on: 0 weight, 1 fat, 2 TBW,
								// 3 BMI, 4 battery, 5 HI, 6 checksum.
								digitList.add( Long.parseLong(cs.replace(" ", ""), 16));
								digitFloatList.add( (float) digitList.get(6)  );


								SharedPreferences sp = getSharedPreferences("CurrentUser", MODE_PRIVATE);
								int userID = sp.getInt("UserID", 0);

								try
								{								
									SqliteStore store = DataStoreHelper.getInstance(TabMeasure.this).getSqliteStore();
									User user = User.getUserWithId(store.getHelper().getConnectionSource(), userID);
									long birthday = user.getBirthday();
									long currentDateTime = System.currentTimeMillis();
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm aa");
									String dateString = simpleDateFormat.format(new Date(currentDateTime));
									SimpleDateFormat birthdaySDF = new SimpleDateFormat("yyyy");
									String birthdayString = birthdaySDF.format(new Date(birthday));
									SimpleDateFormat currentDateSDF = new SimpleDateFormat("yyyy");
									String currentYear = currentDateSDF.format(new Date(currentDateTime));
									// Age is the current year minus the birth year, with month and
									// day ignored, so it is the age reached during the current
									// year.
									int age = Integer.valueOf(currentYear) - Integer.valueOf(birthdayString);
									String sex = user.getGender();

									float muscle, skeleton;
									// Only the exact string "Male" selects the male constants; any
									// other gender value, including a different case, uses the
									// female ones.
									if (sex.compareTo("Male") == 0)
									{
										// At 18 and above the adult constants are used, below 18
										// the younger set; the bone call takes the computed muscle
										// value as its third argument.
										if (age >= 18)
										{
											//GENERATE THE FIRST DATA
											muscle = calculateMuscle(2333, 5142, 242, 150, user.getHeight(), digitFloatList.get(5), digitFloatList.get(0), age);
											skeleton = calculateBone(972, -53, muscle);

										}
										else
										{
											muscle = calculateMuscle(2333, 6142, 232, 150, user.getHeight(), digitFloatList.get(5), digitFloatList.get(0), age);
											skeleton = calculateBone(972, -53, muscle);
										}
									}
									else
									{
										if (age >= 18)
										{
											muscle = calculateMuscle(2300, 1660, 242, 150, user.getHeight(), digitFloatList.get(5), digitFloatList.get(0), age);
											skeleton = calculateBone(520, 5, muscle);
										}
										else
										{
											muscle = calculateMuscle(2300, 3340, 220, 150, user.getHeight(), digitFloatList.get(5), digitFloatList.get(0), age);
											skeleton = calculateBone(520, 5, muscle);
										}
									}

									//END OF GENERATE FIRST DATA
									String BMIConditionStr= Utils.getBMICategory(TabMeasure.this, digitFloatList.get(3));
									String note = "";

									//Store battery level in the shared preferences
									BigDecimal bigDecimal = new BigDecimal(digitFloatList.get(4));
									SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
									// Rounded half up to a whole number with a percent sign, e.g.
									// 86.5 gives "87%", and stored under the battery key in the
									// prefs file.
									String batteryToString = String.valueOf(bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP)+"%");
									Log.d("Battery level", batteryToString);
									prefs.edit().putString(getString(R.string.battery_level_key), batteryToString).commit();

									String weightDataToString = String.valueOf(digitFloatList.get(0)+"%");
									Log.d("Checking Weight: ", weightDataToString);

									String weightToString = "";
									// Picks the rounding flag from the digit after the first
									// decimal place: 70.12 gives 70120 % 100 = 20, so false. The
									// rounded weight is only logged.
									if((digitFloatList.get(0)*1000)%100 < 50){
										weightToString = Utils.getRoundedValue(digitFloatList.get(0), false).toString();
									} else{
										weightToString = Utils.getRoundedValue(digitFloatList.get(0), true).toString();
									}
									Log.d("Rounded Weight: ", weightToString);

									// ViewRecord reads the values in this order: weight, fat, TBW,
									// BMI, muscle, bone, date text, BMI category, note.
									String result[] = { digitFloatList.get(0).toString(),
											Utils.convertToString(digitFloatList.get(1)), 
											Utils.convertToString(digitFloatList.get(2)),
											Utils.convertToString(digitFloatList.get(3)),
											Utils.convertToString(muscle),
											Utils.convertToString(skeleton),
											dateString,
											BMIConditionStr,
											note
									};
									Intent intent = new Intent(TabMeasure.this, ViewRecord.class);
									intent.putExtra("UserRecord", result);
									intent.putExtra("Mode", "Record");
									//Generate Record
									try
									{
										// A failure to build or save the Reading is caught here,
										// so ViewRecord still opens but without a ReadingID extra.
										Reading reading = new Reading(TabMeasure.this, user, digitFloatList.get(0),
												digitFloatList.get(1),
												digitFloatList.get(2),
												digitFloatList.get(3),
												Utils.convertToFloat(String.valueOf(muscle)),
												Utils.convertToFloat(String.valueOf(skeleton)),
												currentDateTime,
												note);
										Reading.addReading(TabMeasure.this, store.getHelper().getConnectionSource(), reading);
										intent.putExtra("ReadingID", reading.getId());
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}									

									// Clearing mStopScaleConnection before startActivityForResult
									// keeps the connection alive through the onStop that opening
									// ViewRecord causes.
									playBeepSound();
									mStopScaleConnection = false;
									mInViewRecordPage = true;

									WeightLossTipsView weightLossTips = (WeightLossTipsView) findViewById(R.id.weight_loss_tips);
									weightLossTips.cancelTipsTimer();

									startActivityForResult(intent, REQUEST_CODE_VIEW_RECORD);
								}
								catch (Exception e)
								{
									e.printStackTrace();
									MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.proceed_error));
								}								 
							}
						}	
					});
				}
				break;
			}
		}
	};


	/**
	 * Handles the result of ViewRecord, of the Bluetooth enable request, and of an exit request;
	 * the three checks are independent ifs, not an else chain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_EXIT && resultCode == RESULT_OK)
		{
			finish();
		}

		if(requestCode == REQUEST_ENABLE_BT){
			if(resultCode == Activity.RESULT_CANCELED){
				MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.enable_bt));
			}
			if(resultCode == Activity.RESULT_OK){
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.paired_devices_frame);
				layout.setVisibility(View.VISIBLE);

			}
		}

		if (requestCode == REQUEST_CODE_VIEW_RECORD )
		{
			// A 7-byte command with -116 (0x8C) at both ends and zeros between is sent once
			// whenever ViewRecord returns, before the tab is chosen.
			byte[] data_send = new byte[7];
			// Prepare system command and send to scale. 
			data_send[0] = -116;//Initialize parameter
			data_send[data_send.length-1] = -116;//Initialize parameter
			// mConnectedThread must still exist here, which holds because onStop skipped teardown
			// while ViewRecord was open.
			mConnectedThread.retake(data_send);

			TabActivity parentActivity = (TabActivity) getParent();
			parentActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);

			backToDefault();

			// Retake moves to tab 1 with the connection left open; reading and every other result
			// close the connection through onStop first.
			if(resultCode == RESULT_RETAKE){
				parentActivity.getTabHost().setCurrentTab(1);

			}
			else if(resultCode == RESULT_GO_TO_READING){
				mStopScaleConnection = true;//Let onStop close the scale connection
				onStop();
				parentActivity.getTabHost().setCurrentTab(2);	
			}else{
				mStopScaleConnection = true;//Let onStop close the scale connection
				onStop();
				parentActivity.getTabHost().setCurrentTab(0);
			}


		}


	}

	/**
	 * Plays the beep only when the ring stream is not muted, scaling playback volume as ring level
	 * divided by 7, e.g. level 5 gives about 0.71.
	 */
	private void playBeepSound()
	{
		AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		final int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		if (volume_level > 0)
		{ // volume is not MUTE
			MediaPlayer mp = MediaPlayer.create (this, R.raw.sound);
			float maxVolume = volume_level / 7.0f;
			mp.setVolume(maxVolume, maxVolume);
			mp.start();	
		}
	}

	/**
	 * Hides the content and syncing views and re-enables back; it does not touch the buttons or
	 * the tab bar.
	 */
	private void backToDefault()
	{
		findViewById(R.id.content).setVisibility(View.GONE);
		findViewById(R.id.syncing).setVisibility(View.GONE);
		mDisableBackButton = false;
	}

	/**
	 * Maps the stored weight unit setting to the digits used in the mode byte: 0 gives 1, 1 gives
	 * 0, 2 gives 10, any other number 0. A non-numeric setting makes Integer.valueOf throw.
	 */
	public int getWeightUnitBit(String weightUnitInt){
		int unit = Integer.valueOf(weightUnitInt);
		int bitNumber=0;

		switch(unit){
		case 0:
			bitNumber = 1;
			break;
		case 1:
			bitNumber = 0;
			break;
		case 2:
			bitNumber = 10;
			break;
		}

		return bitNumber;
	}

	/**
	 * The start button builds the profile command from the current user and sends it through
	 * ConnectedThread.write; the change button returns to tab 0 and turns off the offline message.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button2) {
			try
			{
				SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
				// Back stays disabled until mHandler gets an error frame or onActivityResult
				// resets the screen.
				mDisableBackButton = true;
				playBeepSound();
				Button button = (Button) findViewById(R.id.button2);
				button.setVisibility(View.GONE);

				Log.e("bt", "You are sending out signal to the device");
				SharedPreferences sp = getSharedPreferences("CurrentUser", MODE_PRIVATE);
				int userID = sp.getInt("UserID", 0);

				/**
				 * Command to the scale: 0x7d, height (2 bytes), age (1 byte), mode (1 byte:
				 * bit0 sex, bit1 athlete, then the weight unit bits), checksum (2 bytes).
				 */

				User user = User.getUserWithId(store.getHelper().getConnectionSource(), userID);
				float height = user.getHeight();

				// Height is truncated to whole units before encoding.
				int intHeight = (int) height;
				String hexHeightStr = Integer.toHexString(intHeight);

				long birthday = user.getBirthday();
				long currentDateTime = System.currentTimeMillis();
				SimpleDateFormat birthdaySDF = new SimpleDateFormat("yyyy");
				String birthdayString = birthdaySDF.format(new Date(birthday));
				SimpleDateFormat currentDateSDF = new SimpleDateFormat("yyyy");
				String currentYear = currentDateSDF.format(new Date(currentDateTime));
				int age = Integer.valueOf(currentYear) - Integer.valueOf(birthdayString);
				// A negative age, from a birth year after the current year, makes toHexString
				// return eight digits that parseInt cannot hold, so it throws and the catch below
				// shows the proceed_error dialog.
				String hexAgeStr = Integer.toHexString(age);

				int bit0 = 0;
				String sex = user.getGender();
				if (sex.compareTo("Male")==0)
				{
					bit0 = 1;
				}

				int bit1 = 0;
				boolean athlete = user.getAthlete();
				if (athlete)
				{
					bit1 = 1;
				}

				SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
				String weightUnit = prefs.getString(getResources().getString(R.string.weight_key), getResources().getString(R.string.weight_default));
				int bit2 = getWeightUnitBit(weightUnit);

				// The three values are joined as decimal text and read as binary, so unit setting
				// 2 (digits 10), athlete and male give "1011" = 11, while unit 0, not athlete and
				// female give "100" = 4.
				String stringBinary = bit2+""+bit1+""+bit0;
				int weightBitInt = Integer.parseInt(stringBinary, 2);

				// Round-trips 125 through its hex text, so command is 125 (0x7D).
				int command = Integer.parseInt(getHexStringWithoutSpace((byte)125), 16);
				int hexHeightInt = Integer.parseInt(hexHeightStr, 16);
				int hexAgeInt = Integer.parseInt(hexAgeStr, 16);
				// Checksum is the plain sum of command, height, age and mode. Example: height 170,
				// age 30, male non-athlete with unit 0: 125 + 170 + 30 + 5 = 330 = 0x14a, and the
				// bytes sent are 7d 00 aa 1e 05 01 4a.
				String hexChecksum = Integer.toHexString(command + hexHeightInt + hexAgeInt + weightBitInt);

				byte[] byteContent = new byte[7];
				// A new ByteBuffer is zero-filled, which the position jumps below rely on to leave
				// skipped bytes at 0.
				ByteBuffer toBeSentByte = ByteBuffer.allocate(7);
				toBeSentByte.put((byte) 125);


				// Height goes out as two big-endian bytes; a 3-digit hex string gets its first
				// digit as the high byte, a 1- or 2-digit one leaves the high byte 0 by skipping
				// to position 2.
				if(hexHeightStr.length() == 4)// Want two bytes
				{
					String height3 = hexHeightStr.substring(0,2);
					String height4 = hexHeightStr.substring(2,4);
					toBeSentByte.put((byte) Integer.parseInt(height3,16));
					toBeSentByte.put((byte) Integer.parseInt(height4,16));

				}else if(hexHeightStr.length() == 3)
				{
					String height3 = hexHeightStr.substring(0,1);
					String height4 = hexHeightStr.substring(1,3);
					toBeSentByte.put((byte) Integer.parseInt("0"+height3,16));
					toBeSentByte.put((byte) Integer.parseInt(height4,16));
				}else
				{
					toBeSentByte.position(2);//Mark as two bytes and leave to bytes as zero value directly.			
					toBeSentByte.put((byte) Integer.parseInt(hexHeightStr,16));
				}

				toBeSentByte.put((byte) Integer.parseInt(hexAgeStr,16));
				toBeSentByte.put((byte) weightBitInt);

				// Split the checksum string into two bytes.
				if(hexChecksum.length() == 4){//If the length of checkSum string is 4.
					// The checksum is split the same way as the height: four digits into two
					// bytes, three digits with a leading zero, and shorter values into byte 6 with
					// byte 5 left at 0.
					String checkSum_5 = hexChecksum.substring(0,2);
					String checkSum_6 = hexChecksum.substring(2,4);
					toBeSentByte.put((byte) Integer.parseInt(checkSum_5,16));
					toBeSentByte.put((byte)	Integer.parseInt(checkSum_6,16));
				}else if(hexChecksum.length() == 3){//If the length of checkSum string is 3.
					String checkSum_5 = hexChecksum.substring(0,1);
					String checkSum_6 = hexChecksum.substring(1,3);
					toBeSentByte.put((byte) Integer.parseInt("0"+checkSum_5,16));
					toBeSentByte.put((byte) Integer.parseInt(checkSum_6,16));
				}else{
					toBeSentByte.position(6);//Mark as two bytes and leave to bytes as zero value directly.
					toBeSentByte.put((byte) Integer.parseInt(hexChecksum,16));
				}


				byteContent = toBeSentByte.array();

				StringBuffer stringBuffer = new StringBuffer();
				for (int i = 0; i < byteContent.length; i++) {
					stringBuffer.append(getHexString(byteContent[i]));
				}

				// The command repeats every 500 ms until the scale answers; the start button
				// reappears after 5 seconds if nothing arrives.
				mConnectedThread.write(byteContent);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				MyDialog.dialog(TabMeasure.this, getString(R.string.attention), getString(R.string.proceed_error));
			}
		}

		if (v.getId() == R.id.change)
		{

			TabActivity parentActivity = (TabActivity) getParent();
			parentActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);
			parentActivity.getTabHost().setCurrentTab(0);
			//To not show dialog 
			SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = settings.edit();
			// Unlike onStop, which sets showofflinemessage true, leaving through the change button
			// or back sets it false.
			preferencesEditor.putBoolean("showofflinemessage", false);
			preferencesEditor.commit();


		}

	}

	@Override
	protected void onUpdated() {

	}

	/**
	 * The first listener retries the same address through connectToDevice; the second sends the
	 * user to tab 0.
	 */
	private AlertDialog.Builder getConnectFailDialog(final String deviceAddress) {

		AlertDialog.Builder builder = Utils.createCommonDialog(this,
				getString(R.string.bt_connect_error_message),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						connectToDevice(deviceAddress);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						TabActivity parentActivity = (TabActivity) getParent();
						parentActivity.getTabHost().setCurrentTab(0);
					}
				});


		return builder;
	}


	/**
	 * Back is ignored while a measurement is pending. Otherwise, if the measuring or syncing view
	 * is showing it returns to tab 0, and if not it finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		if (mDisableBackButton) {
			return;
		}
		// Runs the same teardown as onStop, though it only closes the connection when
		// mStopScaleConnection is true.
		if (mInViewRecordPage) {
			onStop();
		}
		SharedPreferences settings = getSharedPreferences(
				"CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = settings.edit();
		preferencesEditor.putBoolean("showofflinemessage", false);
		preferencesEditor.commit();

		View content = findViewById(R.id.content);
		View syncing = findViewById(R.id.syncing);

		TabActivity parentActivity = (TabActivity) getParent();
		parentActivity.getTabHost().getTabWidget().setVisibility(View.VISIBLE);

		if(content.getVisibility() == View.VISIBLE || syncing.getVisibility() == View.VISIBLE){
			parentActivity.getTabHost().setCurrentTab(0);
		}else{
			finish();
		}

	}

	/**
	 * Adapter that shows each device as name, newline, address in a freshly inflated simple list
	 * row; convertView is not reused.
	 */
	private class BADeviceViewAdapter extends ArrayAdapter<BluetoothDevice> {

		public BADeviceViewAdapter(List<BluetoothDevice> objects) {
			super(TabMeasure.this, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = View.inflate(getContext(), android.R.layout.simple_list_item_1, null);
			TextView text = (TextView) v.findViewById(android.R.id.text1);
			text.setText(getItem(position).getName() + "\n" + getItem(position).getAddress());
			return v;


		}
	}

}
