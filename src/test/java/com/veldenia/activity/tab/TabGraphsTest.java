/*
 * Robolectric tests of the graphs tab. graphs() seeds a user with four readings spread over 200
 * days and a goal, adds another user's reading, makes the first user current with pounds as the
 * weight unit and opens tab 3. Each gallery item charts one metric, and series() pulls the y
 * values of every series from the item's AChartEngine chart through its private dataset field. The
 * tests check which readings each period button keeps, the current values, the goal line, the
 * weight left to lose, the days left, and the info and back buttons.
 */
package com.veldenia.activity.tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.support.ConnectionSource;
import com.veldenia.AppTestCase;
import com.veldenia.Object.LoginAccount;
import com.veldenia.Object.Reading;
import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.Main;
import com.veldenia.common.AppData;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.MyGallery;

import cx.hell.android.pdfview.OpenFileActivity;

import java.io.File;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TabGraphsTest extends AppTestCase {

	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	private Main main;
	/**
	 * The seeded user, kept so her goal date can be changed later in the test.
	 */
	private User ann;

	/**
	 * Signs in with Ann as the current user (goal 60 kg in 10 days) and her readings of 200, 60, 20 and 2 days
	 * ago: reading k has weight 70 + k kg, fat 20 + k, TBW 50 + k, BMI 22 + k, muscle 40 + k, bone 3 + k kg.
	 * Another user's reading must not show. Weights are shown in pounds.
	 */
	private TabGraphs graphs(String email) throws Exception {
		createAccount(email, "secret1");
		main = signIn(email, "secret1");
		ConnectionSource cs = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		LoginAccount account = LoginAccount.getAccountWithEmail(cs, email);
		long now = System.currentTimeMillis();
		ann = new User(account, null, "Ann", "Lee", "Female", 0L, 165f, 60f, now + 10 * DAY, false);
		User.addUser(main, cs, ann);
		User other = new User(account, null, "Cy", "Lee", "Male", 0L, 180f, null, null, false);
		User.addUser(main, cs, other);
		// Another user's 99 kg reading from a day ago falls in every window, so its absence shows
		// the charts filter by user.
		Reading.addReading(main, cs, new Reading(main, other, 99, 30, 40, 30, 30, 9, now - DAY, ""));
		long[] ago = { 200, 60, 20, 2 };
		for (int k = 0; k < 4; k++)
			Reading.addReading(main, cs, new Reading(main, ann, 70 + k, 20 + k, 50 + k, 22 + k, 40 + k, 3 + k, now - ago[k] * DAY, ""));
		main.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE).edit().putInt("UserID", ann.getId()).commit();
		// Weight unit "0" is pounds, so weight and bone are shown multiplied by 2.2.
		main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(string(R.string.weight_key), "0").commit();
		main.getTabHost().setCurrentTab(3);
		return (TabGraphs) main.getLocalActivityManager().getActivity("graphs");
	}

	private static View item(TabGraphs graphs, int position) {
		MyGallery gallery = graphs.findViewById(R.id.gallery);
		return gallery.getAdapter().getView(position, null, gallery);
	}

	private static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	/** The y values of each series of the item's chart. */
	private static double[][] series(View item) {
		// The chart view is the first child of the item's graph container.
		View chart = ((ViewGroup) item.findViewById(R.id.graph)).getChildAt(0);
		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(chart, "dataset");
		double[][] values = new double[dataset.getSeriesCount()][];
		for (int i = 0; i < values.length; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			values[i] = new double[series.getItemCount()];
			for (int k = 0; k < values[i].length; k++)
				values[i][k] = series.getY(k);
		}
		return values;
	}

	@Test
	public void chartsEachMetricOfTheCurrentUserForEachPeriod() throws Exception {
		TabGraphs graphs = graphs("graphs@scale.example");
		// The tab bar is hidden while the graphs tab is shown.
		assertEquals(View.GONE, main.getTabWidget().getVisibility());
		float[] base = { 70, 20, 50, 22, 40, 3 };
		float[] unit = { 2.2f, 1, 1, 1, 1, 2.2f };
		String[] current = { "Current weight: 160.6  lbs", "Current body fat: 23.0 %", "Current body water: 53.0 %",
				"Current BMI: 25.0 kg/m²", "Current muscle: 43.0 %", "Current bone mass: 13.2  lbs" };
		// Week keeps only the reading from 2 days ago, month adds the one from 20 days, 3 months
		// the one from 60 days, and all keeps every reading.
		int[] periods = { R.id.week, R.id.month, R.id.month3, R.id.all };
		for (int p = 0; p < periods.length; p++) {
			graphs.findViewById(periods[p]).performClick();
			for (int m = 0; m < 6; m++) {
				View item = item(graphs, m);
				double[] expected = new double[p + 1];
				for (int k = 0; k < expected.length; k++)
					expected[k] = (base[m] + 3 - p + k) * unit[m];
				assertArrayEquals("metric " + m + ", period " + p, expected, series(item)[0], 0.01);
				// Current values come from the newest reading: 73 kg is 160.6 lbs and a 6 kg bone
				// is 13.2 lbs.
				assertEquals(current[m], text(item, R.id.current));
			}
			View weight = item(graphs, 0);
			// The second weight series is the 60 kg goal, drawn flat as two points at 132 lbs.
			assertArrayEquals(new double[] { 132, 132 }, series(weight)[1], 0.01);
			// 160.6 − 132 = 28.6 lbs are left to lose, and the deadline set 10 days ahead shows as
			// 10 days.
			assertEquals("28.6  lbs " + string(R.string.to_lose), text(weight, R.id.weight_diff));
			assertEquals("10 " + string(R.string.days_to_reach_goal), text(weight, R.id.deadline));
		}

		ConnectionSource cs = DataStoreHelper.getInstance(main).getSqliteStore().getHelper().getConnectionSource();
		// The goal date is moved a week into the past, and leaving and re-entering the tab makes
		// it redraw with the passed-date message.
		ann.setUserData(null, "Ann", "Lee", "Female", 0L, 165f, 60f, System.currentTimeMillis() - 7 * DAY, false);
		User.updateUser(main, cs, ann);
		main.getTabHost().setCurrentTab(2);
		main.getTabHost().setCurrentTab(3);
		assertEquals(string(R.string.tdate_passed), text(item(graphs, 0), R.id.deadline));
	}

	@Test
	public void infoOpensTheReferenceTablesAndBackGoesToReadings() throws Exception {
		TabGraphs graphs = graphs("info@scale.example");
		graphs.findViewById(R.id.info).performClick();
		OpenFileActivity viewer = next(main, OpenFileActivity.class);
		// Info opens the PDF viewer on reference_tables.pdf in the app folder.
		assertEquals("application/pdf", viewer.getIntent().getType());
		assertEquals(new File(AppData.APP_FOLDER + "reference_tables.pdf").getPath(), viewer.getIntent().getData().getPath());
		graphs.findViewById(R.id.back).performClick();
		// Back from the graphs goes to the readings tab, index 2.
		assertEquals(2, main.getTabHost().getCurrentTab());
	}
}
