/*
 * Shows the current user's stored body measurements as six swipeable line charts in a gallery
 * inside a parent tab host, built with AChartEngine. onResume loads the user from the id saved in
 * the "CurrentUser" preferences, and the radio group sets a week, month, three-month or
 * full-history range in static fields. Changing the range or resuming empties the adapter's
 * per-page cache, so getView rebuilds each page. It calls getGraph, which picks the data and x
 * span, and plotData, which converts units, places points and labels, and leaves the page's text
 * in shared fields that getView reads right after.
 */
package com.veldenia.activity.tab;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldenia.Object.User;
import com.veldenia.R;
import com.veldenia.activity.BaseActivityWithSynchronizeData;
import com.veldenia.common.AppData;
import com.veldenia.common.MyNetworkHelper;
import com.veldenia.common.Utils;
import com.veldenia.db.DataStoreHelper;
import com.veldenia.view.MyGallery;
import com.j256.ormlite.support.ConnectionSource;
import com.cydenex.datastore.sqlite.SqliteStore;

import cx.hell.android.pdfview.OpenFileActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TabGraphs extends BaseActivityWithSynchronizeData implements View.OnClickListener {
	/**
	 * Obtained from the SQLite store in onResume and used only to load the user.
	 */
	ConnectionSource connectionSource;
	
	/**
	 * Static so the adapter's getView reads the range the radio listener last set; when hasRange
	 * is false the two bounds are ignored and getGraph uses the user's whole history.
	 */
	private static boolean hasRange;
	private static long startRange;
	private static long endRange;
	
	/**
	 * Tags double as gallery positions and as indexes into chartTitles: position 4 is MUSCLE and 5
	 * is BONE, matching the cases in getView.
	 */
	private static final int WEIGHT = 0;
	private static final int FAT = 1;
	private static final int TBW = 2;
	private static final int BMI = 3;
	private static final int MUSCLE = 4;
	private static final int BONE = 5;
	
	/**
	 * Spans in milliseconds: one day, seven days, 31 days for a month, 92 days for three months,
	 * then five days, fourteen days and 217 days.
	 */
	private static final long DAY_IN_LONG = 86400000;
	private static final long WEEK_IN_LONG = 604800000;
	private static final long MONTH_IN_LONG = 2678400000L;
	private static final long MONTH3_IN_LONG = 7948800000L;
	private static final long FIVE_DAYS_IN_LONG = 432000000;
	private static final long FOURTEEN_DAYS_IN_LONG = 1209600000;
	private static final long MONTH7_IN_LONG = 18748800000L;
	
	/**
	 * Number of x slots and y labels; both are recomputed from the screen size in onCreate, and
	 * being static they are shared by every instance.
	 */
	private static int X_POINTS_NUMBER = 7;
	private static int Y_POINTS_NUMBER = 8;
	
	/**
	 * Per-tag text of the latest reading, filled by plotData and read by getView; weightDifference
	 * and daysToReachGoal are likewise left by plotData, for the WEIGHT page only.
	 */
	String[] chartTitles = new String[6];
	String daysToReachGoal = "";
	String weightDifference = "";
	
	/**
	 * Reloaded on each resume; while it is null every chart is an empty placeholder.
	 */
	User user;
	
	MyGallery gallery;
	
	ImageAdapter galleryAdapter;
	
	@Override
	public void onResume() {
		super.onResume();
        
		// Forces landscape and hides the parent's tab strip; the parent must be a TabActivity or
		// the cast fails.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ((TabActivity) getParent()).getTabHost().getTabWidget().setVisibility(View.GONE);
        
        // Cleared because plotData only sets these when the user has a target, so stale goal text
        // would otherwise survive into the next WEIGHT page.
        weightDifference = "";
		daysToReachGoal = "";
		
		try {
			// Blocks the calling thread for one second before the user lookup; an interrupt only
			// prints the trace and carries on.
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The id defaults to 0 when none is stored; if the lookup throws, user stays null and
		// getGraph draws placeholder charts.
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		int id = settings.getInt("UserID", 0);
		    			
		try {
			SqliteStore store = DataStoreHelper.getInstance(this).getSqliteStore();
	    	connectionSource = store.getHelper().getConnectionSource();
	    	user = null;
    		user = User.getUserWithId(connectionSource, id);
	    } catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns to the first page and checks the "all" button; RadioGroup.check fires the
		// listener only when the checked id changes, which then turns hasRange off and clears the
		// cache.
		if(gallery != null){
			gallery.setSelection(0);
			((RadioGroup)findViewById(R.id.radiogroup)).check(((RadioButton) findViewById(R.id.all)).getId());
		}
		
		// Drops every cached page so the next getView call rebuilds each chart from the freshly
		// loaded user.
		if(galleryAdapter != null){
			galleryAdapter.clearGraphs();
			galleryAdapter.notifyDataSetChanged();
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.graphs);

        // Axis density follows screen size: for example a 480-pixel height gives round(480/120) =
        // 4 x slots, and an 800-pixel width gives round(800/80) = 10, so 11 y labels.
        Display display = getWindowManager().getDefaultDisplay(); 
    	int width = display.getWidth();  // deprecated
    	int height = display.getHeight(); // deprecated 
    	
    	X_POINTS_NUMBER = Math.round(height/120f);
    	Y_POINTS_NUMBER = Math.round(width/80f);
    	
    	// Each new screen starts on the full history until a range button is pressed.
    	hasRange = false;

        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.info).setOnClickListener(this);
		
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        final RadioButton week = (RadioButton) findViewById(R.id.week);
        final RadioButton month = (RadioButton) findViewById(R.id.month);
        final RadioButton month3 = (RadioButton) findViewById(R.id.month3);
		
		gallery = (MyGallery) findViewById(R.id.gallery);
        galleryAdapter = new ImageAdapter(this);
        // A quarter of the screen width separates the pages.
        gallery.setSpacing(width / 4);
        gallery.setHorizontalFadingEdgeEnabled(false);
        gallery.setAdapter(galleryAdapter);
        
        // Each button sets the static range and empties the page cache; notifyDataSetChanged then
        // makes the gallery call getView again, which rebuilds the charts for the new range.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	long today = new Date().getTime();
            	Date date = new Date();
				Calendar calendar = Calendar.getInstance();
				// Builds midnight at the start of tomorrow in local time, so today's readings fall
				// inside the range; SimpleDateFormat is lenient by default, so a day past the
				// month's end rolls over, and January 32 parses as February 1.
				String dateFormatString = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+(calendar.get(Calendar.DAY_OF_MONTH)+1)+" 00:00:00";
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date todayDate;
				try {
					todayDate = formatter.parse(dateFormatString);
					today = todayDate.getTime();
				} catch (ParseException e) {
					// On a parse failure today keeps the current instant instead of the next
					// midnight.
					e.printStackTrace();
				}
				
            	weightDifference = "";
        		daysToReachGoal = "";
            	
            	// With today at the next midnight, the week range is the seven days before it;
            	// month uses 31 days, and three months uses 92 days plus one extra day.
            	if(checkedId == week.getId()){
            		hasRange = true;
            		startRange = today - WEEK_IN_LONG;
            		endRange = today;
            		
            		galleryAdapter.clearGraphs();
            		galleryAdapter.notifyDataSetChanged();
            	}else if(checkedId == month.getId()){
            		hasRange = true;
            		startRange = today - MONTH_IN_LONG;
            		endRange = today;
            		
            		galleryAdapter.clearGraphs();
            		galleryAdapter.notifyDataSetChanged();
				} else if (checkedId == month3.getId()) {
					hasRange = true;
					startRange = today - MONTH3_IN_LONG - DAY_IN_LONG;
            		endRange = today;

					galleryAdapter.clearGraphs();
					galleryAdapter.notifyDataSetChanged();
				} else {
					// The remaining button switches to the user's whole history.
					hasRange = false;
					galleryAdapter.clearGraphs();
					galleryAdapter.notifyDataSetChanged();
            	}
            }
        });
    }

	/**
	 * Converts a stored weight by the unit code string. Code 0 multiplies by 2.2 (70 gives 154), 1
	 * returns it unchanged, and 2 divides by 6.35026 (70 gives about 11.02). Any other integer
	 * code or a null weight yields 0, a non-integer code makes Integer.valueOf throw
	 * NumberFormatException, and NaN stays NaN.
	 */
	private double getConvertedWeight(Float userWeight, String units) {
		if (userWeight == null) {
			return 0.0;
		}

		Float weight = 0.0f;
		switch (Integer.valueOf(units)) {
		case 0: // Pounds (lbs)
			weight = userWeight * 2.2f;
			break;
		case 1: // Kilograms (kg)
			weight = userWeight;
			break;
		case 2: // Stone
			weight = userWeight / 6.35026f;
			break;
		}
		return weight;
	}
	
	/**
	 * Adds date labels at the same x positions plotData gives readings, where x = 1 + (time -
	 * startRange) / span and span = range / (xPointsNum - 1). Labels are a whole number of days
	 * apart (millInter), and remove scales them so label i lands at 1 + i * millInter / span.
	 */
	private void calculateDates(XYMultipleSeriesRenderer renderer, long startRange, long endRange, int xPointsNum){
		long testRange =  endRange-startRange;
		long[] datesInLong = new long[xPointsNum];
		String[] dateRange = new String[xPointsNum];
		
		// Week example with xPointsNum 7: days = 7, interval = ceil(7/7) = 1, millInter is one
		// day, newTestRange is six days, emptyRange is one day and remove = 1/7. Label i then sits
		// at 1 + 6i/7, exactly where plotData puts a reading taken i days after startRange.
		int days = (int) Math.ceil((testRange)/(1000.0*60*60*24));
		int graphPixels = xPointsNum;
		int interval = (int) Math.ceil(((double)days)/graphPixels);
		long millInter = DAY_IN_LONG*interval;
		
		long newTestRange = millInter*(xPointsNum-1);
		long emptyRange = testRange-newTestRange;
		double remove = ((double)emptyRange)/testRange;
		
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("dd/MM/yy");
		
		// The first label is startRange itself, and each next one adds millInter; all are
		// formatted as day/month/two-digit year.
		for (int i=0; i<xPointsNum; i++){
			if(i==0){
				datesInLong[i]=startRange;
			} else {
				datesInLong[i]=datesInLong[i-1]+millInter;
			}
			dateRange[i] = String.valueOf(sdf.format(datesInLong[i]));
		}
		
		for(int i=0; i<dateRange.length; i++){
        	if(i == 0){
				renderer.addXTextLabel(i + 1, dateRange[i]);
			}else{
				renderer.addXTextLabel(i + 1 - (i * remove), dateRange[i]);
			}
        }

        // One extra label for startRange + xPointsNum * millInter; in the week example it sits at
        // 8 - 1 = 7, the right end of the data span, dated the range's end.
        renderer.addXTextLabel(dateRange.length + 1 - (dateRange.length*remove), String.valueOf(sdf.format(datesInLong[dateRange.length-1]+millInter)));
        // Zero turns off the renderer's automatic numeric x labels, so only the text labels show.
        renderer.setXLabels(0);
	}
	
	/**
	 * Returns every stored value of the tag's measure; its order must match user.getDate, since
	 * plotData pairs values and dates by index. An unknown tag yields a single null, which
	 * plotData shows as no reading.
	 */
	private List<Float> findAllDataByTag(int tag){
		List<Float> data;
		
		switch (tag) {
		case WEIGHT:
			data = user.getWeight(this);
			break;
		case FAT:
			data = user.getFat(this);
			break;
		case TBW:
			data = user.getTBW(this);
			break;
		case BMI:
			data = user.getBMI(this);
			break;
		case BONE:
			data = user.getBone(this);
			break;
		case MUSCLE:
			data = user.getMuscle(this);
			break;
		default:
			data = new ArrayList<Float>();
			data.add(null);
			break;
		}
		
		return data;
	}
	
	/**
	 * Same as findAllDataByTag but limited to startRange..endRange; the list must line up with
	 * getDateByDate called with the same bounds.
	 */
	private List<Float> findDataInRangeByTag(int tag, long startRange, long endRange){
		List<Float> data;
		
		switch (tag) {
		case WEIGHT:
			data = user.getWeightByDate(this, new Date(startRange), new Date(endRange));
			break;
		case FAT:
			data = user.getFatByDate(this, new Date(startRange), new Date(endRange));
			break;
		case TBW:
			data = user.getTBWByDate(this, new Date(startRange), new Date(endRange));
			break;
		case BMI:
			data = user.getBMIByDate(this, new Date(startRange), new Date(endRange));
			break;
		case BONE:
			data = user.getBoneByDate(this, new Date(startRange), new Date(endRange));
			break;
		case MUSCLE:
			data = user.getMuscleByDate(this, new Date(startRange), new Date(endRange));
			break;
		default:
			data = new ArrayList<Float>();
			data.add(null);
			break;
		}
		
		return data;
	}
	
	/**
	 * Picks data and x span for one page and returns the chart from plotData. Without a user it
	 * plots an empty series over the week from tomorrow's midnight. With a range it uses the
	 * readings inside it, queried one day past the end. Without a range it spans the user's first
	 * to last reading, widened to at least one week.
	 */
	private GraphicalView getGraph(boolean rangeExists, int tag, long startRange, long endRange){
		String[] titles = new String[]{""};
		long today = new Date().getTime();
    	Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		String dateFormatString = calendar.get(Calendar.YEAR)+"-"+(calendar.get(Calendar.MONTH)+1)+"-"+(calendar.get(Calendar.DAY_OF_MONTH)+1)+" 00:00:00";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date todayDate;
		try {
			todayDate = formatter.parse(dateFormatString);
			today = todayDate.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
				
		List<Long> dateList = new ArrayList<Long>();
		// Placeholder pair for when there is no data: date 0 with a null value, which plotData
		// turns into a single NaN point and a "no reading" title.
		dateList.add((long) 0);
		
		List<Float> dataList = new ArrayList<Float>();
		dataList.add(null);
		
		GraphicalView graphView;
		
		if(user != null){
			// Only WEIGHT with a stored target gets a second title, and that second title is what
			// makes plotData add the goal line.
			if(tag == WEIGHT){
				if(user.getTargetWeight() != null) {
					titles = new String[]{getString(R.string.weight), getString(R.string.goal)};
				}
			}

			if(rangeExists){
				// An empty query result falls back to the placeholder lists but keeps the chosen
				// range for the labels.
				if(user.getDateByDate(this, new Date(startRange), new Date(endRange+DAY_IN_LONG)).isEmpty()){
					graphView = plotData(tag, titles, user.getTargetDate(), user.getTargetWeight(), dateList, dataList, startRange, endRange);
				}else{
					graphView = plotData(tag, titles, user.getTargetDate(), user.getTargetWeight(), user.getDateByDate(this, new Date(startRange), new Date(endRange+DAY_IN_LONG)), findDataInRangeByTag(tag, startRange, endRange+DAY_IN_LONG), startRange, endRange);
				}
			}else{
				if(!user.getDate(this).isEmpty()){
					// The first and last stored dates become the span's ends, rounded to midnight:
					// the start to the start of its own day, the end to the start of the next day.
					// Readings on the 3rd at 09:00 and the 20th at 18:00 give the 3rd 00:00 to the
					// 21st 00:00.
					long startRangeTest = user.getDate(this).get(0);
					long endRangeTest = user.getDate(this).get(user.getDate(this).size()-1);
					Calendar calendarStart = Calendar.getInstance();
					Calendar calendarEnd = Calendar.getInstance();
					calendarStart.setTimeInMillis(startRangeTest);
					calendarEnd.setTimeInMillis(endRangeTest);
					String startRangeString = calendarStart.get(Calendar.YEAR)+"-"+(calendarStart.get(Calendar.MONTH)+1)+"-"+(calendarStart.get(Calendar.DAY_OF_MONTH))+" 00:00:00";
					String endRangeString = calendarEnd.get(Calendar.YEAR)+"-"+(calendarEnd.get(Calendar.MONTH)+1)+"-"+(calendarEnd.get(Calendar.DAY_OF_MONTH)+1)+" 00:00:00";
					Date todayStartDate;
					Date todayEndDate;
					try {
						todayStartDate = formatter.parse(startRangeString);
						todayEndDate = formatter.parse(endRangeString);
						startRangeTest = todayStartDate.getTime();
						endRangeTest = todayEndDate.getTime();
					} catch (ParseException e) {
						// If either parse fails, both raw timestamps remain as the span, since the
						// assignments follow the two parses.
						e.printStackTrace();
					}
					
					// The test uses the raw timestamps; a history shorter than seven days is drawn
					// over a full week from the start midnight.
					if(user.getDate(this).get(user.getDate(this).size()-1) - user.getDate(this).get(0) < WEEK_IN_LONG){
						graphView = plotData(tag, titles, user.getTargetDate(), user.getTargetWeight(), user.getDate(this), findAllDataByTag(tag), startRangeTest, startRangeTest+WEEK_IN_LONG);
					}else{
						graphView = plotData(tag, titles, user.getTargetDate(), user.getTargetWeight(), user.getDate(this), findAllDataByTag(tag), startRangeTest, endRangeTest);
					}
				}else{
					// A user with no readings gets an empty chart from one day before to one week
					// after the next midnight.
					graphView = plotData(tag, titles, user.getTargetDate(), user.getTargetWeight(), dateList, dataList, today-DAY_IN_LONG, today+WEEK_IN_LONG);
				}
			}
		}else{
			graphView = plotData(tag, titles, (long) 0, (float) 0, dateList, dataList, today, today+WEEK_IN_LONG);
		}
		// Only the local placeholder lists are emptied; the returned chart's series were already
		// filled from arrays in plotData.
		dateList.clear();
		dataList.clear();
		System.gc();
		
	    return graphView;
	}
	
	/**
	 * Builds one line chart and, as a side effect, fills chartTitles[tag] and, for WEIGHT,
	 * weightDifference and daysToReachGoal. dateList and inputList must be index-aligned, and
	 * titles has one entry, or two when a WEIGHT goal line is drawn.
	 */
	private GraphicalView plotData(int tag, String[] titles, Long targetDate, Float targetWeight, List<Long> dateList, List<Float> inputList, Long startRange, Long endRange) {
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		String weightUnit = prefs.getString(getResources().getString(R.string.weight_key),getResources().getString(R.string.weight_default));

		String yName = "";
		String title = "";
		String unit = "";
		
		int backgroundColor = Color.WHITE;
		
		List<double[]> x = new ArrayList<double[]>();
		List<double[]> y = new ArrayList<double[]>();
		List<Long> xList = new ArrayList<Long>();
		List<Float> yList = new ArrayList<Float>();
		
		// Drops null and NaN readings together with their dates, keeping the two lists aligned.
		for(int i=0; i<inputList.size();i++){
			if(inputList.get(i) != null && !inputList.get(i).isNaN()){
				yList.add(inputList.get(i));
				xList.add(dateList.get(i));
			}
		}
		
		// If nothing is left, a single NaN point at time 0 stands in, so the arrays below are
		// never empty.
		if(yList.size() < 1){
			yList.add(Float.NaN);
			xList.add((long) 0);
		}
		
		Float[] array = yList.toArray(new Float[yList.size()]);
		double[] arrayInDouble = new double[array.length];
		double[] appropriateX = new double[array.length];
		// seeded crosswise; the loops below move them to the actual extremes
		double minY = Collections.max(Arrays.asList(array));
		double maxY = Collections.min(Arrays.asList(array));

		// Milliseconds per x slot. The long by int division truncates, so a week over 7 slots
		// gives 604800000 / 6 = 100800000 exactly.
		double xLabelsSpan = (endRange - startRange) / (X_POINTS_NUMBER-1);

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

		// These measures are plotted as stored; WEIGHT and BONE go through the unit conversion in
		// the other branch.
		if (tag != WEIGHT && tag != BONE){
			// Each x is 1 plus the readings' time since startRange in slots, built up gap by gap
			// from the previous point. Example: over a week with 7 slots, a reading 3.5 days in
			// lands at 1 + 3 = 4.
			for(int i=0;i<array.length;i++){
				arrayInDouble[i] =  array[i];
				if(arrayInDouble[i]>maxY) maxY = arrayInDouble[i];
				if (arrayInDouble[i]<minY) minY = arrayInDouble[i];
				if(i==0){
					appropriateX[i] =  (1  + ((xList.get(0)-startRange)  / xLabelsSpan));
				} else {
					double currXLabelsSpan = (xList.get(i)-xList.get(i-1)) / xLabelsSpan;
					appropriateX[i] = appropriateX[i-1] + currXLabelsSpan;
				}
			}
			
			// A zero span would make the positions infinite or NaN, so a lone point is pinned to
			// the last slot.
			if(xLabelsSpan == 0 && appropriateX.length ==1){
				appropriateX[0] = X_POINTS_NUMBER;
			}

			x.add(appropriateX);
			y.add(arrayInDouble);

			int[] colors;
			PointStyle[] styles;

			colors = new int[] { Color.BLUE };
			// Sets colour, title prefix, axis name and unit suffix per measure; BMI uses a
			// transparent chart background, with a banded drawable set on the view further down.
			switch (tag) {
			case FAT:
				colors = new int[] { getResources().getColor(R.color.brown) };
				title = getResources().getString(R.string.c_current_fat)+" ";
				yName = getResources().getString(R.string.c_fat);
				unit = " %";
				backgroundColor = Color.WHITE;
				break;
			case TBW:
				colors = new int[] { getResources().getColor(R.color.purple) };
				title = getResources().getString(R.string.c_current_tbw)+" ";
				yName = getResources().getString(R.string.c_tbw);
				unit = " %";
				backgroundColor = Color.WHITE;
				break;
			case BMI:
				colors = new int[] { getResources().getColor(R.color.green) };
				title = getResources().getString(R.string.c_current_bmi)+" ";
				yName = getResources().getString(R.string.c_bmi);
				yName += " ("+getResources().getString(R.string.bmi_unit)+")";
				unit = " "+getResources().getString(R.string.bmi_unit);
				backgroundColor = Color.TRANSPARENT;
				break;
			case MUSCLE:
				colors = new int[] { Color.RED };
				title = getResources().getString(R.string.c_current_muscle)+" ";
				yName = getResources().getString(R.string.c_muscle);
				unit = " %";
				backgroundColor = Color.WHITE;
				break;
			}

			styles = new PointStyle[] { PointStyle.CIRCLE };
			renderer = buildRenderer(renderer, colors, styles, true, startRange, endRange);
		} else {
			
			// Uses the same point layout as above, but each value is converted to the display unit
			// first.
			for(int i=0;i<array.length;i++){
				arrayInDouble[i] =  getConvertedWeight(array[i],weightUnit);
				if(i==0){
					// the extremes must be taken over the converted values
					maxY = arrayInDouble[0];
					minY = arrayInDouble[0];
				}
				if(arrayInDouble[i]>maxY) maxY = arrayInDouble[i];
				if (arrayInDouble[i]<minY) minY = arrayInDouble[i];
				if(i==0){
					appropriateX[i] =  (1 + ((xList.get(0)-startRange) / xLabelsSpan));
				} else {
					double currXLabelsSpan = (xList.get(i)-xList.get(i-1)) / xLabelsSpan;
					appropriateX[i] = appropriateX[i-1] + currXLabelsSpan;
				}
			}
			
			if(xLabelsSpan == 0 && appropriateX.length ==1){
				appropriateX[0] = X_POINTS_NUMBER;
			}
			
			x.add(appropriateX);
			y.add(arrayInDouble);
			
			String currentWeightUnit = Utils.getDeviceWeightUnit(this,true);

			// One title means no goal line, either WEIGHT without a target or BONE.
			if(titles.length == 1){
				int[] colors = new int[] { Color.BLUE };
				
				switch (tag) {
				case WEIGHT:
					colors = new int[] { getResources().getColor(R.color.cyan) };
					title = getResources().getString(R.string.c_current_weight)+" ";
					yName = getResources().getString(R.string.c_weight);
					yName += " ("+currentWeightUnit+")";
					unit = " "+currentWeightUnit;
					backgroundColor = Color.WHITE;
					break;
				case BONE:
					colors = new int[] { getResources().getColor(R.color.orange) };
					title = getResources().getString(R.string.c_current_bone)+" ";
					yName = getResources().getString(R.string.c_bone);
					yName += " ("+currentWeightUnit+")";
					unit = " "+Utils.getDeviceWeightUnit(this,true);
					backgroundColor = Color.WHITE;
					break;
				}
	
				PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };
				renderer = buildRenderer(renderer, colors, styles, true, startRange, endRange);
				
			} else {
				
				// The goal line runs from 0.5 to X_POINTS_NUMBER + 0.5, the x axis range set
				// below, so it spans the whole chart at the converted target.
				double[] appropriateGoalX = new double[]{0.5, X_POINTS_NUMBER+0.5};
				double[] appropriateGoalY = new double[]{getConvertedWeight(targetWeight,weightUnit), getConvertedWeight(targetWeight,weightUnit)};

				x.add(appropriateGoalX);
				y.add(appropriateGoalY);
				
				// Two colours and two point styles, one per series, in the dataset's order of
				// readings then goal.
				int[] colors = new int[]{getResources().getColor(R.color.cyan), getResources().getColor(R.color.deep_blue)};
				title = getResources().getString(R.string.c_current_weight)+" ";
				yName = getResources().getString(R.string.c_weight);
				yName += " ("+currentWeightUnit+")";
				unit = " "+currentWeightUnit;
				backgroundColor = Color.WHITE;

				PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE , PointStyle.POINT};
				renderer = buildRenderer(renderer, colors, styles, true, startRange, endRange);
			}
		}
		// One series per title; x and y must hold at least that many arrays.
		XYMultipleSeriesDataset dataset = buildDataset(titles, x, y);

	     StringBuilder builder = new StringBuilder();
	     // The text starts from the last valid reading and is then replaced. It becomes "no
	     // reading" when the final raw entry is null or NaN (Float.compare treats NaN as equal to
	     // NaN), or uses the converted value for WEIGHT and BONE.
	     builder.append(title).append(Utils.convertToString(yList.get(yList.size()-1))).append(unit);
	     if(inputList.get(inputList.size()-1) == null || Float.compare(inputList.get(inputList.size()-1),Float.NaN) == 0){
	    	 builder.setLength(0);
	    	 builder.append(title).append(getString(R.string.no_reading));
	     }else{
	    	 if(tag == WEIGHT || tag == BONE){
	    		 builder.setLength(0);
	 	    	 builder.append(title).append(Utils.convertToString(getConvertedWeight(yList.get(yList.size()-1),weightUnit))).append(unit);
	 	     }
	     }

	    switch (tag) {
		case WEIGHT:
			chartTitles[0] = builder.toString();
		    // Difference is the last raw reading minus the target, both converted: 80 against a
		    // target of 75 in kilograms gives 5 to lose, and 72 gives 3 to gain. A NaN last
		    // reading gives a NaN difference, which leaves the text empty.
		    if(targetWeight != null && inputList.get(inputList.size()-1) != null) {
		    	double difference = getConvertedWeight(inputList.get(inputList.size()-1),weightUnit) - getConvertedWeight(targetWeight,weightUnit);
		    	String currentWeightUnit = Utils.getDeviceWeightUnit(this,true);
				
		    	if(difference<0){
		    		difference = -difference;
		    		weightDifference= Utils.convertToString(difference)+" "+ currentWeightUnit +" "+ getString(R.string.to_gain);
				}else{
					if(String.valueOf(difference).compareTo(String.valueOf(Double.NaN)) == 0){
						weightDifference = "";
					}else{
						weightDifference = Utils.convertToString(difference)+" "+ currentWeightUnit +" " + getString(R.string.to_lose);
					}
				}
		    }
		    
		    // Days left are rounded to the nearest whole day, so 2.6 days ahead shows 3; a target
		    // date of 0 counts as none.
		    if(targetDate != null && targetDate != 0) {
				Long timeDiff = targetDate - new Date().getTime();
				double dayDiff = timeDiff / 86400000.0;
				if (dayDiff < 0) {
					// When the target is earlier today, a day count is shown instead of the
					// "passed" text.
					if(android.text.format.DateUtils.isToday(targetDate)) {
						// Example: a target 10 hours ago gives about -0.42 days, which Math.round
						// turns into 0.
						daysToReachGoal = String.valueOf((int) Math.round(dayDiff)) + " " + getString(R.string.days_to_reach_goal);
					} else {
						daysToReachGoal = getString(R.string.tdate_passed);
					}
				} else {
					daysToReachGoal = String.valueOf((int) Math.round(dayDiff)) + " " + getString(R.string.days_to_reach_goal);
				}
			}
			break;
		case FAT:
			chartTitles[1] = builder.toString();
			break;
		case TBW:
			chartTitles[2] = builder.toString();
			break;
		case BMI:
			chartTitles[3] = builder.toString();
			break;
		case MUSCLE:
			chartTitles[4] = builder.toString();
			break;
		case BONE:
			chartTitles[5] = builder.toString();
			break;
	    }
	    
		GraphicalView chart;
		// Picks the BMI axis band from the plotted extremes, each band with its own background
		// drawable; the Full band keeps 10 to 50, and Obese keeps the top at 50.
		if (tag == BMI){ // BMI special case
			double min = 10;
			double max = 50;
			int bmiBackground = R.drawable.bmibg;
			BMIRange chartRange = getBmiRange(minY, maxY);
			if(chartRange == BMIRange.Underweight) {
				min = 0;
				max = 30;
				bmiBackground = R.drawable.bmibg_underweight;
			} else if(chartRange == BMIRange.Normal) {
				min = 8;
				max = 35;
				bmiBackground = R.drawable.bmibg_normal;
			} else if(chartRange == BMIRange.Overweight) {
				min = 18.5;
				max = 40;
				bmiBackground = R.drawable.bmibg_overweight;
			} else if(chartRange == BMIRange.Obese) {
				min = 25;
				bmiBackground = R.drawable.bmibg_obese;
			}
			
			renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, min, max, Color.BLUE, Color.BLUE, backgroundColor, false);
			chart =  ChartFactory.getLineChartView(this, dataset, renderer);
			
			chart.setBackgroundDrawable(getResources().getDrawable(bmiBackground));
		} else if(tag == WEIGHT && titles.length != 1){
			double highestY = maxY;
			double lowestY = minY;
			
			if(getConvertedWeight(targetWeight,weightUnit) >= maxY || Double.compare(maxY, Double.NaN) == 0){
				highestY = getConvertedWeight(targetWeight,weightUnit);
			}
			
			if(getConvertedWeight(targetWeight,weightUnit) <= minY || Double.compare(minY, Double.NaN) == 0){
				lowestY = getConvertedWeight(targetWeight,weightUnit);
			}
			
			if(lowestY < 5){
				renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, -10, highestY+10, Color.BLUE, Color.BLUE, backgroundColor, false);
			}else if(lowestY < 10){
				renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, 0, highestY+10, Color.BLUE, Color.BLUE, backgroundColor, false);
			}else{
				renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, lowestY-10, highestY+10, Color.BLUE, Color.BLUE, backgroundColor, false);
			}
			
			chart =  ChartFactory.getLineChartView(this, dataset, renderer);
		}else{
			// Without a goal line the axis runs from min - 10 (or 0 when the minimum is under 10)
			// to max + 10. A NaN extreme, as with the placeholder point, gives a fixed 0 to 10
			// axis.
			if(Double.compare(minY, Double.NaN) != 0 && Double.compare(maxY, Double.NaN) != 0){
				if(minY < 10){
					renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, 0, maxY+10, Color.BLUE, Color.BLUE, backgroundColor, false);
				}else{
					renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, minY-10, maxY+10, Color.BLUE, Color.BLUE, backgroundColor, false);
				}
			}else{
				renderer = setChartSettings(renderer,  getResources().getString(R.string.c_date), yName, 0.5, 0.5+X_POINTS_NUMBER, 0, 10, Color.BLUE, Color.BLUE, backgroundColor, false);
			}
			chart =  ChartFactory.getLineChartView(this, dataset, renderer);
		}
		
		// The dataset's series already hold the points, so these work lists can be emptied before
		// returning.
		x.clear();
		y.clear();
		xList.clear();
		yList.clear();
		
		return chart;
	}
	
	   @Override
	    public void onStop() {
	    	super.onStop();
	    	System.gc();
	    	
	    	// Sets the showofflinemessage flag in the "CurrentUser" preferences to true whenever
	    	// the screen stops; onBackPressed sets it to false.
	    	SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("showofflinemessage", true);
			editor.commit();
	    }
	   
	   @Override
	   public void onRestart(){
		   super.onRestart();
		   // Runs the network check each time the screen returns from the stopped state.
		   MyNetworkHelper.checkNetwork(this);
	   }

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties and drops the cached pages, so this activity no longer references the chart
		// views.
		galleryAdapter.clearAdapter();
		galleryAdapter = null;
		gallery = null;
		chartTitles = null;
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so the activity is not finished here. Instead it drops the cached
		// charts, switches the parent tab host to tab index 2 and clears the offline-message flag.
		galleryAdapter.clearGraphs();
		((TabActivity) getParent()).getTabHost().setCurrentTab(2);
		
		SharedPreferences settings = getSharedPreferences("CurrentUser", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("showofflinemessage", false);
		editor.commit();
	}
	
	@Override
	public void onClick(View v) {
		// Both ids are checked separately; the back button behaves like the back key.
		if(v.getId() == R.id.back) {
			onBackPressed();
        }
		
		if(v.getId() == R.id.info) {
			 // Opens a reference PDF from the app folder in the bundled PDF viewer activity
			 // through an explicit intent.
			 String name = "reference_tables.pdf";
			 File file = new File(AppData.APP_FOLDER+name);

				Intent intent = new Intent();
				intent.setDataAndType(Uri.fromFile(file),"application/pdf");
				intent.setClass(this, OpenFileActivity.class);
				startActivity(intent);
		}
	}
	
	   /**
	    * Pairs titles[i] with datesList[i] and valuesList[i] to make one series each; arrays
	    * beyond the number of titles are ignored.
	    */
	   private XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> datesList, List<double[]> valuesList) {
		   XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		   int length = titles.length;
		   for (int i = 0; i < length; i++) {
			   XYSeries series = new XYSeries(titles[i]);
			   double[] xV = datesList.get(i);
			   double[] yV = valuesList.get(i);
			   int seriesLength = xV.length;
			   for (int k = 0; k < seriesLength; k++) {
				   series.add(xV[k], yV[k]); // fill in with x and y axis data
			   }
			   dataset.addSeries(series);
		   }
		   return dataset;
	   }
	   
	   /**
	    * Adds the date labels for the range, then one series renderer per colour. styles must be
	    * at least as long as colors, and their order must match the dataset's series; fill fills
	    * the point markers.
	    */
	   private XYMultipleSeriesRenderer buildRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles, boolean fill, long startRange, long endRange) {
		   calculateDates(renderer, startRange, endRange, X_POINTS_NUMBER);
		    renderer.setXLabelsAlign(Paint.Align.CENTER);	    
		    
		    renderer.setXLabels(0);
			
		    for (int i = 0; i < colors.length; i++) {
		      XYSeriesRenderer r = new XYSeriesRenderer();
		      r.setColor(colors[i]);
		      r.setPointStyle(styles[i]);
		      r.setFillPoints(fill);
		      r.setLineWidth(2.4f);
		      renderer.addSeriesRenderer(r);
		    }
		    return renderer;
		  }
		  
		/**
		 * Applies the shared look and the axis limits; every caller passes x from 0.5 to
		 * X_POINTS_NUMBER + 0.5, so slots 1 to X_POINTS_NUMBER sit half a unit in from the edges.
		 */
		private XYMultipleSeriesRenderer setChartSettings(XYMultipleSeriesRenderer renderer, String xTitle, String yTitle, double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor, int bg, boolean showLegend) {
		    renderer.setShowGrid(true);
		    renderer.setShowGridY(true);
		    renderer.setShowGridX(true);
		    renderer.setGridColor(Color.parseColor("#40000000"));
		    renderer.setApplyBackgroundColor(true);
		    renderer.setBackgroundColor(bg);
		    renderer.setMarginsColor(Color.WHITE);
		    renderer.setAxesColor(axesColor);
		    renderer.setLabelsColor(labelsColor);
		    renderer.setXLabelsColor(Color.BLUE);
		    renderer.setYLabelsColor(0,Color.BLUE);
		    renderer.setXTitle(xTitle);
		    renderer.setYTitle(yTitle);
		  
		    renderer.setXAxisMin(xMin);
		    renderer.setXAxisMax(xMax);
		    renderer.setYAxisMin(yMin);
		    renderer.setYAxisMax(yMax);
		    
		    renderer.setYLabelsAlign(Paint.Align.RIGHT, 0);
		    renderer.setShowLegend(showLegend);
		    renderer.setLegendHeight(40);
		    
		    float pointSize = 7.5f;
			float axisTitleTextSize = 18;
			float labelsTextSize = 18;

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// Below medium density, smaller points, smaller text and narrower margins (top, left,
			// bottom, right) are used.
			if(metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM){				
				
				pointSize = 4.5f;
				axisTitleTextSize = 12;
				labelsTextSize = 12;
				
				renderer.setMargins(new int[]{15,35,10,5});
				
			}else{
				renderer.setMargins(new int[]{15,50,10,10});
			}
			
			renderer.setPointSize(pointSize);
	        renderer.setAxisTitleTextSize(axisTitleTextSize);
	        renderer.setLabelsTextSize(labelsTextSize);
		    
		    // One more y label than Y_POINTS_NUMBER, so 10 gives 11 labels.
		    renderer.setYLabels(Y_POINTS_NUMBER+1);
		    
		    // Panning and zooming are off, so the axis ranges set here stay fixed.
		    renderer.setPanEnabled(false, false);
		    renderer.setZoomEnabled(false, false);
		    
		    return renderer;
		  }

	/**
	 * Left empty, so this screen takes no action on that callback.
	 */
	@Override
	protected void onUpdated() {
	}

	/**
	 * Returns the first band whose limits hold both extremes, so the order of the checks matters.
	 * Readings from 20 to 24 give Underweight, 22 to 27 give Normal, 20 to 33 give Overweight and
	 * 26 to 45 give Obese; NaN extremes fail every test and give Full.
	 */
	private BMIRange getBmiRange(double min, double max) {
		if(min >= 0 && max < 25) {
			return BMIRange.Underweight;
		} else if(min >= 8 && max < 30) {
			return BMIRange.Normal;
		} else if(min >= 18.5 && max < 35) {
			return BMIRange.Overweight;
		} else if(min >= 25) {
			return BMIRange.Obese;
		} else {
			return BMIRange.Full;
		}
	}
	
	/**
	 * Band for the BMI axis; Full means the readings fit none of the narrower bands.
	 */
	public enum BMIRange {
		Underweight,
		Normal,
		Overweight,
		Obese,
		Full
	}

	// Image adapter for the gallery
	private class ImageAdapter extends BaseAdapter {
		/**
		 * Caches one built page per position, six in all, so a chart is built only when its slot
		 * is empty; clearGraphs empties the slots to force a rebuild.
		 */
		private LayoutInflater mInflater;
		private View[] mGraphs;
		
		public ImageAdapter(Context c) {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mGraphs = new View[6];
		}

		@Override
		public int getCount() {
			return mGraphs.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private void clearGraphs() {
			for(int i = 0; i < mGraphs.length; ++i) {
				mGraphs[i] = null;
			}
		}
		
		/**
		 * Empties the cache and drops the array and inflater; called from onDestroy.
		 */
		private void clearAdapter() {
			clearGraphs();
			mGraphs = null;
			mInflater = null;
		}
		
		/**
		 * Centres the given text horizontally in a RelativeLayout parent at wrap-content size.
		 */
		private void setCurrentTitleLayout(TextView text) {
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(param);
		}

		/**
		 * Builds a page only when its slot is empty, reusing the holder of a given convertView or
		 * else inflating a new item. getGraph runs before the texts are set because plotData fills
		 * chartTitles, weightDifference and daysToReachGoal during that call. The built view is
		 * cached and returned for every later request of that position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(mGraphs[position] == null) {
				if(convertView == null) {
					convertView = mInflater.inflate(R.layout.galleryitem, null);
					holder = new ViewHolder();

					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.currentValue = ((TextView) convertView.findViewById(R.id.current));
					holder.weightDifference = ((TextView) convertView.findViewById(R.id.weight_diff));
					holder.deadline = ((TextView) convertView.findViewById(R.id.deadline));
					holder.graphLayout = ((LinearLayout) convertView.findViewById(R.id.graph));
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				// The chart's tag is the position itself, drawn with the current static range.
				holder.graphLayout.addView(getGraph(hasRange,position, startRange, endRange));

				switch(position) {
				case 0:
					holder.title.setText(getString(R.string.weight));
					holder.currentValue.setText(chartTitles[0]);
					holder.weightDifference.setText(weightDifference);
					holder.deadline.setText(daysToReachGoal);
					break;
				case 1:
					holder.title.setText(getString(R.string.fat_percent));
					holder.currentValue.setText(chartTitles[1]);
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				case 2:
					holder.title.setText(getString(R.string.tbw_percent));
					holder.currentValue.setText(chartTitles[2]);
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				case 3:
					holder.title.setText(getString(R.string.bmi));
					holder.currentValue.setText(chartTitles[3]);
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				case 4:
					holder.title.setText(getString(R.string.muscle));
					holder.currentValue.setText(chartTitles[4]);
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				case 5:
					holder.title.setText(getString(R.string.bone));
					holder.currentValue.setText(chartTitles[5]);
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				default:
					holder.title.setText("");
					holder.currentValue.setText("");
					holder.weightDifference.setText("");
					holder.deadline.setText("");
					break;
				}
				mGraphs[position] = convertView;
			}
			return mGraphs[position];
		}
	}
	
	/**
	 * Holds the views of one inflated gallery item, found once and stored as the item's tag.
	 */
	class ViewHolder {
		TextView title; 
		TextView currentValue;
		TextView weightDifference;
		TextView deadline;
		LinearLayout graphLayout;
	}


}
