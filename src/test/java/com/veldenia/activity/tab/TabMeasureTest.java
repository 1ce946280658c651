/*
 * Robolectric tests of the measure tab talking to a bonded scale through Bluetooth shadows.
 * account() signs in, makes Bob current and bonds the named scales through pair(), which keeps one
 * socket. open() shows the tab, which connects, and connected() waits for its start button. The
 * test reads the commands the tab writes to that socket's output sink through start() and
 * lastSent(), and plays the scale by writing checksummed frames from frame() into its input feeder
 * with send(), so calls must follow that order. A test that drops the connection resets the device
 * shadows and pairs again to get a fresh socket.
 */
package com.veldenia.activity.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.ComponentCaller;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.Main;
import com.veldenia.activity.record.ViewRecord;
import com.veldenia.activity.setting.Device;
import com.veldenia.db.DataStoreHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Measuring on a scale paired through the host's Bluetooth shadows, whose socket the test feeds. */
@Config(shadows = TabMeasureTest.Host.class)
public class TabMeasureTest extends AppTestCase {

	/** The host hands out the insecure RFCOMM socket as it does the secure one: the one socket the test holds. */
	@Implements(BluetoothDevice.class)
	public static class Host extends ShadowBluetoothDevice {
		/** Bluetooth went off: the host makes no socket, as a real one then throws. */
		static boolean off;

		/**
		 * While off is set, the call throws before any socket exists, and the tab has to treat
		 * that like a refused connection.
		 */
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			if (off)
				throw new IOException("Bluetooth is off");
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	/**
	 * A frame with first byte 0x65 and zeros after it; the tests expect the tab to show its
	 * syncing view on receiving it.
	 */
	private static final byte[] MEASURING = frame(0x65, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	/** 70.00 kg, fat 20.5 %, TBW 55.0 %, BMI 22.9, battery 80 %, impedance 500.000. */
	private static final byte[] DATA = frame(0, 0x1b, 0x58, 0, 0xcd, 0x02, 0x26, 0, 0xe5, 80, 0x07, 0xa1, 0x20);
	/**
	 * The seven-byte command that lastSent() is compared against after the record screen returns.
	 */
	private static final byte[] RESET = { (byte) 0x8c, 0, 0, 0, 0, 0, (byte) 0x8c };

	private Main main;
	/**
	 * Socket of the last bonded device; the test reads its output sink and feeds its input.
	 */
	private BluetoothSocket socket;
	/**
	 * The current user, checked as the owner of the stored reading.
	 */
	private User bob;

	/** Signs in, adds Bob (175 cm, 30 this year, male) as the current user through User.addUser, and pairs the scales. */
	private void account(String email, String... scales) throws Exception {
		createAccount(email, "secret1");
		main = signIn(email, "secret1");
		ConnectionSource cs = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -30);
		bob = new User(LoginAccount.getAccountWithEmail(cs, email), null, "Bob", "Lee", "Male", born.getTimeInMillis(), 175f, 80f, null, false);
		User.addUser(main, cs, bob);
		main.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE).edit().putInt("UserID", bob.getId()).commit();
		// Bluetooth is turned on in the adapter shadow so the tab tries to connect.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pair(scales);
	}

	/** Bonds the named devices; the host has one socket for them all, kept in socket. */
	private void pair(String... scales) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new LinkedHashSet<>();
		for (int i = 0; i < scales.length; i++) {
			// Addresses end in the device's index: the first is :50, the second :51, as the
			// chooser test expects.
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(device).setName(scales[i]);
			bonded.add(device);
			// With no names the loop is skipped and socket keeps whatever it held before.
			socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
		}
		// LinkedHashSet keeps the given order, so the bonded devices come back in that order.
		shadowOf(adapter).setBondedDevices(bonded);
	}

	/** Opens the measure tab, which connects to a lone scale. */
	private TabMeasure open() {
		main.getTabHost().setCurrentTab(1);
		return (TabMeasure) main.getLocalActivityManager().getActivity("measures");
	}

	/** Waits until the measure tab shows the start button of a connected scale. */
	private void connected(TabMeasure measure) throws Exception {
		waitFor(() -> measure.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
	}

	/** Starts a measurement and gives back the first command the scale got. */
	private byte[] start(TabMeasure measure) throws Exception {
		measure.findViewById(R.id.button2).performClick();
		// Reads exactly seven bytes, the length of each command compared here, so later reads of
		// the sink begin after the start command.
		return shadowOf(socket).getOutputStreamSink().readNBytes(7);
	}

	private void send(byte[] frame) throws IOException {
		// Bytes written here are what the tab reads from the socket, as if the scale had sent
		// them.
		shadowOf(socket).getInputStreamFeeder().write(frame);
	}

	/** A frame from the scale: the 13 bytes given, then their sum, big-endian. */
	private static byte[] frame(int... bytes) {
		byte[] frame = new byte[15];
		int sum = 0;
		// The sum is taken over int values, so bytes above 0x7f count in full; MEASURING sums to
		// 0x65, which gives 0x00 and then 0x65 as the last two bytes.
		for (int i = 0; i < 13; i++) {
			frame[i] = (byte) bytes[i];
			sum += bytes[i];
		}
		frame[13] = (byte) (sum >> 8);
		frame[14] = (byte) sum;
		return frame;
	}

	private static int visibility(TabMeasure measure, int id) {
		return measure.findViewById(id).getVisibility();
	}

	@Test
	public void connectsToTheChosenScaleAndRemembersIt() throws Exception {
		account("chooser@scale.example");
		TabMeasure measure = open();
		assertEquals(View.VISIBLE, visibility(measure, R.id.no_bt));
		// the empty chooser takes only the room of its rows, the instructions the rest
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(measure.findViewById(R.id.paired_devices_frame).getHeight() < measure.findViewById(R.id.no_bt).getHeight());
		// Leaving the tab and coming back makes it read the newly bonded devices.
		main.getTabHost().setCurrentTab(0);
		pair("VeldeNia-BF A1", "VeldeNia-BF B2", "Headset");
		main.getTabHost().setCurrentTab(1);
		assertEquals(View.VISIBLE, visibility(measure, R.id.paired_devices_frame));
		assertEquals(View.GONE, visibility(measure, R.id.no_bt));
		assertEquals(string(R.string.please_choose_a_device), ShadowToast.getTextOfLatestToast());
		ListView list = measure.findViewById(R.id.paired_devices);
		// Headset is left out, so only the two scales become rows.
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("VeldeNia-BF B2\n00:11:22:33:44:51", ((TextView) row).getText().toString());
		// Choosing row 1 connects to B2, whose address ends in :51.
		list.performItemClick(row, 1, 1);
		connected(measure);
		assertEquals(string(R.string.connected_to_device), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, main.getTabWidget().getVisibility());
		assertEquals(View.VISIBLE, visibility(measure, R.id.content));
		assertEquals(View.GONE, visibility(measure, R.id.paired_devices_frame));
		// The chosen scale's name is saved, and its address reaches the Device screen.
		assertEquals("VeldeNia-BF B2", PreferenceManager.getDefaultSharedPreferences(main).getString(TabMeasure.KEY_DEFAULT_CONNECTED_DEVICE, null));
		Device device = Robolectric.buildActivity(Device.class).setup().get();
		assertEquals("00:11:22:33:44:51", ((TextView) device.findViewById(R.id.serial_number)).getText().toString());
	}

	@Test
	public void aFailedConnectionOffersARetry() throws Exception {
		account("retry@scale.example", "VeldeNia-BF A1");
		// Closing the socket before the tab opens makes its connect attempt fail.
		socket.close();
		TabMeasure measure = open();
		AlertDialog retry = (AlertDialog) waitForDialog(string(R.string.bt_connect_error_message));
		assertEquals(string(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, visibility(measure, R.id.no_bt));
		// Resetting the device shadows and pairing again gives a fresh socket, so the retry can
		// connect.
		ShadowBluetoothDevice.reset();
		pair("VeldeNia-BF A1");
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		connected(measure);
		assertEquals(View.GONE, visibility(measure, R.id.no_bt));
	}

	@Test
	public void aSocketThatCannotBeMadeFailsAsARefusedConnection() throws Exception {
		account("nosocket@scale.example", "VeldeNia-BF A1");
		Host.off = true;
		try {
			TabMeasure measure = open();
			waitForDialog(string(R.string.bt_connect_error_message));
			assertEquals(View.VISIBLE, visibility(measure, R.id.no_bt));
		} finally {
			// off is static, so it is cleared even when an assertion fails; otherwise later tests
			// would get no socket.
			Host.off = false;
		}
	}

	@Test
	public void measuresTheCurrentUserAndStoresTheReading() throws Exception {
		account("measure@scale.example", "VeldeNia-BF A1");
		main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(string(R.string.weight_key), "0").commit();
		TabMeasure measure = open();
		connected(measure);
		assertArrayEquals(new byte[] { 0x7d, 0, (byte) 0xaf, 30, 0b101, 1, 0x4f }, start(measure));
		send(MEASURING);
		// On the measuring frame the tab shows its syncing view and hides the change button.
		waitFor(() -> visibility(measure, R.id.syncing) == View.VISIBLE);
		assertEquals(string(R.string.start_sync), ((TextView) measure.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, visibility(measure, R.id.change));
		send(DATA);
		// The data frame makes the tab store a reading and start ViewRecord in Record mode with
		// that reading's id.
		Intent record = next(main, ViewRecord.class).getIntent();
		assertEquals("Record", record.getStringExtra("Mode"));
		ConnectionSource cs = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		Reading reading = Reading.getReadingById(cs, record.getIntExtra("ReadingID", -1));
		assertEquals(bob.getId(), reading.getUser().getId());
		// Weight, fat, water and BMI are the frame's values; muscle 44.64 and bone 3.01 are not
		// among the frame's fields, so the app must work them out.
		float[] expected = { 70f, 20.5f, 55f, 22.9f, 44.64f, 3.01f };
		float[] stored = { reading.getWeight(), reading.getBodyFat(), reading.getTBW(), reading.getBMI(), reading.getMuscle(), reading.getBone() };
		assertArrayEquals(expected, stored, 0.01f);
		// The reading gets a remote id once uploaded, and the battery value is stored as a
		// percentage string.
		waitFor(() -> !Reading.getReadingById(cs, reading.getId()).getStackMobId().isEmpty());
		assertEquals("80%", main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(string(R.string.battery_level_key), null));
	}

	@Test
	public void aFrameCutOffByLeavingIsNotJoinedToTheNextConnection() throws Exception {
		account("cutoff@scale.example", "VeldeNia-BF A1");
		TabMeasure measure = open();
		connected(measure);
		start(measure);
		// Only the first 7 of the 15 bytes arrive, and mBufferedBytes shows the tab holding them.
		send(Arrays.copyOf(MEASURING, 7));
		waitFor(() -> measure.mBufferedBytes == 7);
		// Pausing and stopping drop the connection; the reset and the new pairing give a fresh
		// socket before resume reconnects.
		main.getLocalActivityManager().dispatchPause(false);
		main.getLocalActivityManager().dispatchStop();
		ShadowBluetoothDevice.reset();
		pair("VeldeNia-BF A1");
		main.getLocalActivityManager().dispatchResume();
		connected(measure);
		start(measure);
		// The whole frame must now be recognised on its own; with the 7 old bytes kept in front,
		// it would not line up.
		send(MEASURING);
		waitFor(() -> visibility(measure, R.id.syncing) == View.VISIBLE);
	}

	@Test
	public void errorFramesShowTheirMessages() throws Exception {
		account("errors@scale.example", "VeldeNia-BF A1");
		TabMeasure measure = open();
		connected(measure);
		start(measure);
		byte[] badSum = DATA.clone();
		// Adding one to the low sum byte makes the checksum wrong.
		badSum[14]++;
		// Each frame is matched by position to the message it must show.
		byte[][] frames = { frame(0, 0xe1, 0xe1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), frame(0, 0, 0, 0xe2, 0xe2, 0, 0, 0, 0, 0, 0, 0, 0),
				frame(0, 0xe3, 0xe3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), frame(0, 0, 0, 0xe4, 0xe4, 0, 0, 0, 0, 0, 0, 0, 0), badSum };
		int[] messages = { R.string.error_msg1, R.string.error_msg2, R.string.error_msg3, R.string.error_msg4, R.string.error_checksum };
		Timer[] tips = new Timer[frames.length];
		for (int i = 0; i < frames.length; i++) {
			send(MEASURING);
			waitFor(() -> visibility(measure, R.id.syncing) == View.VISIBLE);
			// This round's timer from the tips view is kept, to check below that it was stopped.
			tips[i] = ReflectionHelpers.getField(measure.findViewById(R.id.weight_loss_tips), "timer");
			send(frames[i]);
			waitForDialog(string(messages[i])).dismiss();
			// After each error the tab leaves syncing and offers start and change again, ready for
			// the next round.
			assertEquals(View.GONE, visibility(measure, R.id.syncing));
			assertEquals(View.VISIBLE, visibility(measure, R.id.button2));
			assertEquals(View.VISIBLE, visibility(measure, R.id.change));
		}
		// the tips of each measuring went when the next one's came: a stopped timer takes no task
		for (int i = 0; i < frames.length - 1; i++) {
			// The last timer is not checked, since no later round replaced it.
			Timer stopped = tips[i];
			// Timer.schedule throws IllegalStateException once the timer has been cancelled.
			assertThrows(IllegalStateException.class, () -> stopped.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000));
		}
	}

	@Test
	public void afterAMeasurementANoteIsKeptThenRetakeOrReadings() throws Exception {
		account("after@scale.example", "VeldeNia-BF A1");
		TabMeasure measure = open();
		connected(measure);
		start(measure);
		send(MEASURING);
		send(DATA);
		ViewRecord record = next(main, ViewRecord.class);
		((EditText) record.findViewById(R.id.note)).setText("after breakfast");
		// Retake closes the record; once returnFrom passes the result on, the tab sends RESET and
		// stays on the measure tab.
		record.findViewById(R.id.retake).performClick();
		returnFrom(record);
		assertArrayEquals(RESET, lastSent());
		assertEquals(1, main.getTabHost().getCurrentTab());
		ConnectionSource cs = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		int first = record.getIntent().getIntExtra("ReadingID", -1);
		// The note typed before leaving is saved to the first reading.
		waitFor(() -> "after breakfast".equals(Reading.getReadingById(cs, first).getOptionalNote()));

		// No start() this time: the scale is still connected after the retake.
		send(MEASURING);
		send(DATA);
		record = next(main, ViewRecord.class);
		// Readings closes the record; the tab then sends RESET, switches to tab 2 and closes the
		// socket.
		record.findViewById(R.id.readings).performClick();
		returnFrom(record);
		assertArrayEquals(RESET, lastSent());
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertFalse(socket.isConnected());
	}

	/** Hands ViewRecord's result (request 2) back as the host does: to Main, which gives it to the tab that asked. */
	private void returnFrom(ViewRecord record) {
		// Main's dispatchActivityResult is called by reflection with the tab id "measures",
		// request code 2, the record's result code and no data.
		ReflectionHelpers.callInstanceMethod(main, "dispatchActivityResult", from(String.class, "measures"), from(int.class, 2),
				from(int.class, shadowOf(record).getResultCode()), from(Intent.class, null), from(ComponentCaller.class, null), from(String.class, null));
	}

	/** The last command the scale got. */
	private byte[] lastSent() throws IOException {
		// Takes every byte written since the last read and keeps the last seven; with fewer than
		// seven bytes, copyOfRange would throw.
		byte[] sent = shadowOf(socket).getOutputStreamSink().readNBytes(shadowOf(socket).getOutputStreamSink().available());
		return Arrays.copyOfRange(sent, sent.length - 7, sent.length);
	}
}
