package com.veldenia.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;
import com.veldenia.R;

/**
 * Static helpers shared by the screens. Weights are stored in kg and heights in cm; the device
 * units are the "prefs" settings (weight "0" = lbs, "1" = kg, "2" = stone; height "0" = feet,
 * "1" = cm).
 */
public class Utils {

	/**
	 * Both conversion directions use these same constants. Converting and converting back
	 * therefore differs only by float and display rounding.
	 */
	private static final float LBS_PER_KG = 2.2f;
	private static final float KG_PER_STONE = 6.35026f;
	private static final float CM_PER_INCH = 2.54f;

	/**
	 * The signed-in account's e-mail, or "" when nobody is signed in; never null.
	 */
	public static String getAccountEmail(Context context) {
		SharedPreferences settings = context.getSharedPreferences("CurrentUser", Context.MODE_PRIVATE);
		String email = settings.getString("UserEmail", "");
		// The null check keeps the never-null promise whatever the preferences return.
		return email == null ? "" : email;
	}

	private static String getUnitPref(Context context, int key, int defaultValue) {
		SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Unit settings are kept as strings. Key and default both come from string resources, so
		// an unset setting reads as the resource default.
		return prefs.getString(context.getString(key), context.getString(defaultValue));
	}

	private static String getWeightPref(Context context) {
		return getUnitPref(context, R.string.weight_key, R.string.weight_default);
	}

	private static String getHeightPref(Context context) {
		return getUnitPref(context, R.string.height_key, R.string.height_default);
	}

	/**
	 * Rounds half up to 1 decimal; null gives null.
	 */
	public static Float getRoundedValue(Float value) {
		return round(value, RoundingMode.HALF_UP);
	}

	/**
	 * Rounds to 1 decimal, up (ceiling) or down (floor); null gives null.
	 */
	public static Float getRoundedValue(Float value, boolean roundUp) {
		return round(value, roundUp ? RoundingMode.CEILING : RoundingMode.FLOOR);
	}

	private static Float round(Float value, RoundingMode mode) {
		// NaN and infinities are returned as they are, since BigDecimal cannot hold them.
		if (value == null || value.isNaN() || value.isInfinite()) {
			return value;
		}
		// Going through toString uses the shortest decimal that reads back as this float, so
		// 72.45f rounds to 72.5. new BigDecimal(72.45f) would hold 72.4499... and give 72.4.
		return new BigDecimal(value.toString()).setScale(1, mode).floatValue();
	}

	/**
	 * The value rounded half up to 1 decimal as plain text (e.g. "72.4"); null gives null.
	 */
	public static String convertToString(Float value) {
		return value == null ? null : toText(value.toString());
	}

	/**
	 * The value rounded half up to 1 decimal as plain text.
	 */
	public static String convertToString(double value) {
		// Double.toString may use exponent form such as 1.0E-5. BigDecimal parses it, and
		// toPlainString writes it without the exponent.
		return toText(Double.toString(value));
	}

	private static String toText(String number) {
		try {
			return new BigDecimal(number).setScale(1, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) { // NaN, Infinity
			return number;
		}
	}

	/**
	 * The number in the text, or null when the text is null or not a number.
	 */
	public static Float convertToFloat(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Java float syntax is accepted, so "NaN" gives NaN and "1.5f" gives 1.5 rather than
			// null. "" gives null.
			return Float.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The weight unit set on the device: lbs/kg/st when abbreviated, else pounds/kilos/stones.
	 */
	public static String getDeviceWeightUnit(Context context, boolean abbreviated) {
		// Any value other than "0" and "2", including "1", reads as kg.
		switch (getWeightPref(context)) {
		case "0":
			return context.getString(abbreviated ? R.string.lbs : R.string.pounds);
		case "2":
			return context.getString(abbreviated ? R.string.st : R.string.stones);
		default:
			return context.getString(abbreviated ? R.string.kg : R.string.kilos);
		}
	}

	/**
	 * The height unit set on the device: ft/cm when abbreviated, else feet/meters.
	 */
	public static String getDeviceHeightUnit(Context context, boolean abbreviated) {
		// Any value but "0" is treated as cm.
		if ("0".equals(getHeightPref(context))) {
			return context.getString(abbreviated ? R.string.ft : R.string.feet);
		}
		return context.getString(abbreviated ? R.string.cm : R.string.meters);
	}

	/**
	 * A weight in kg in the device unit (lbs = kg x 2.2, st = kg / 6.35026), rounded half up to
	 * 1 decimal for display; null gives null.
	 */
	public static Float getConvertedWeight(Context context, Float kg) {
		if (kg == null) {
			return null;
		}
		switch (getWeightPref(context)) {
		case "0":
			// For example, 80 kg gives 176.0 lbs, and 80 / 6.35026 = 12.598 gives 12.6 st.
			return getRoundedValue(kg * LBS_PER_KG);
		case "2":
			return getRoundedValue(kg / KG_PER_STONE);
		default:
			return getRoundedValue(kg);
		}
	}

	/**
	 * A weight in the device unit back in kg, the inverse of getConvertedWeight; null gives null.
	 */
	public static Float getWeightInDefaultUnit(Context context, Float weight) {
		if (weight == null) {
			return null;
		}
		switch (getWeightPref(context)) {
		case "0":
			// Not rounded, so the stored kg keeps the full precision of the entry. For example,
			// 176 lbs gives 80 kg.
			return weight / LBS_PER_KG;
		case "2":
			return weight * KG_PER_STONE;
		default:
			return weight;
		}
	}

	/**
	 * The height to store, in cm. Callers already hold cm (feet and inches are converted by
	 * getHeightFromFeetAndInch as they are entered), so the value is returned unchanged.
	 */
	public static Float getHeightInDefaultUnit(Context context, Float heightCm) {
		return heightCm;
	}

	/**
	 * Feet and inches in cm: (ft x 12 + in) x 2.54.
	 */
	public static Float getHeightFromFeetAndInch(float feet, float inch) {
		// For example, 5 ft 10 in = 70 in = 177.8 cm.
		return (feet * 12 + inch) * CM_PER_INCH;
	}

	/**
	 * A height in cm as {whole feet, remaining inches}, e.g. 177.8 gives [5.0, 10.0]. The inches
	 * are first rounded to 1 decimal, so the remainder never shows as 12.
	 */
	public static float[] getFeetAndInchFromCM(float cm) {
		// For example, 177.8 / 2.54 = 70.0 in, so floor(70 / 12) = 5 ft with 10.0 in left.
		// Rounding first turns 71.96 in into 72.0, which gives 6 ft 0 in.
		float inches = getRoundedValue(cm / CM_PER_INCH);
		float feet = (float) Math.floor(inches / 12);
		return new float[] { feet, getRoundedValue(inches - feet * 12) };
	}

	/**
	 * The WHO class of a BMI: <16, 16-17, 17-18.5, 18.5-25, 25-30, 30-35, 35-40, >=40; null
	 * gives null.
	 */
	public static String getBMICategory(Context context, Float bmi) {
		if (bmi == null) {
			return null;
		}
		int id;
		// Each bound belongs to the class above it: 18.5 is normal weight, and 25.0 is the next
		// class.
		if (bmi < 16f) id = R.string.su;
		else if (bmi < 17f) id = R.string.mu;
		else if (bmi < 18.5f) id = R.string.lu;
		else if (bmi < 25f) id = R.string.nw;
		else if (bmi < 30f) id = R.string.ow;
		else if (bmi < 35f) id = R.string.oc1;
		else if (bmi < 40f) id = R.string.oc2;
		else id = R.string.oc3;
		return context.getString(id);
	}

	/**
	 * An unshown dialog with the message and Yes/No buttons; it is built on the top-level activity
	 * when the context is a tab's child activity.
	 */
	public static AlertDialog.Builder createCommonDialog(Context context, String message,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
		if (context instanceof Activity && ((Activity) context).isChild()) {
			context = ((Activity) context).getParent();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// The button labels come from the same context the dialog is built on.
		builder.setPositiveButton(context.getString(R.string.yes), positive);
		builder.setNegativeButton(context.getString(R.string.no), negative);
		return builder;
	}

	/**
	 * Copies an asset to destPath (the full path of the file to write), creating its folder. An
	 * existing file is left as it is.
	 */
	public static void putFileToExternalMemoryFromAssets(Context context, AssetManager assets,
			String assetName, String destPath) throws IOException {
		File dest = new File(destPath);
		if (dest.exists()) {
			return;
		}
		File folder = dest.getParentFile();
		// Only a missing folder that cannot be made is an error; an existing folder is used as it
		// is.
		if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create " + folder);
		}
		InputStream in = assets.open(assetName);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				ByteStreams.copy(in, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed copy deletes the partial file. Otherwise the exists() check above would
			// keep it on every later call.
			dest.delete();
			throw e;
		} finally {
			// The asset stream is closed on every path, after the output stream.
			in.close();
		}
	}
}
