/*
 * Builds the rows of a label/value list in one of two layouts, picked by type. Type 0 formats a
 * user profile by row position (height, weight and an on/off flag). Type 1 formats a measurement
 * record with an icon and a unit for each position. fields and values are parallel arrays indexed
 * by position, and values also backs the ArrayAdapter row count. Unit codes come from the "prefs"
 * preferences at construction, and the height row also re-reads its code at display time.
 */
package com.veldenia.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldenia.R;
import com.veldenia.common.Utils;

import java.math.BigDecimal;

public class EditListAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] fields;
    private final String[] values;
    private final int type;

    /**
     * These are the possible values of type; any other value leaves every row with its raw label
     * and value.
     */
    private final int user = 0;
    private final int record = 1;

    private String weightUnit;
    private String heightUnit;


    public EditListAdapter(Context context, int type, String[] fields,
                           String[] values) {
        super(context, R.layout.list_field, values);
        this.context = context;
        this.fields = fields;
        this.values = values;
        this.type = type;

        SharedPreferences preferences = context.getSharedPreferences("prefs",
                Context.MODE_PRIVATE);
        // Unit codes are stored as numeric strings and later parsed with Integer.valueOf, so a
        // non-numeric code throws a NumberFormatException.
        weightUnit = preferences.getString(context.getResources().getString(
                        R.string.weight_key),
                context.getResources().getString(R.string.weight_default));

        heightUnit = preferences.getString(context.getResources().getString(
                        R.string.height_key),
                context.getResources().getString(R.string.height_default));

    }

    private String getWeightWithUnit(String value, String unit) {
        String result = "";

        // A null value returns an empty string before any parsing is attempted.
        if (value == null)
            return result;

        // BigDecimal keeps the text's scale, so "70.50" prints as 70.50. Non-numeric text throws a
        // NumberFormatException.
        BigDecimal weight = new BigDecimal(value);

        // 0 = pounds, 1 = kilograms, 2 = stone
        switch (Integer.valueOf(unit)) {
            case 0:
                result = weight
                        + context.getResources().getString(R.string.lbs);
                break;
            case 1:
                result = weight + context.getResources().getString(R.string.kg);
                break;
            case 2:
                result = weight + context.getResources().getString(R.string.st);
                break;

        }

        return result;
    }

    private String getHeightWithUnit(String value, String unit) {
        String result = "";

        if (value == null)
            return result;

        BigDecimal height = new BigDecimal(value);

        // 0 = feet, 1 = centimetres
        switch (Integer.valueOf(unit)) {
            case 0:
                result = height
                        + context.getResources().getString(R.string.ft);
                break;
            case 1:
                // Only the centimetre case rounds through Utils.getRoundedValue; feet are shown as
                // the plain BigDecimal text.
                result = Utils.getRoundedValue(height.floatValue())
                        + context.getResources().getString(R.string.cm);
                break;

        }

        return result;
    }

    /**
     * Returns only the unit label for a code, which is used to annotate the height row's field
     * name. An unknown code gives "".
     */
    private String getHeightUnit(String unit) {
        String result = "";

        switch (Integer.valueOf(unit)) {
            case 0:
                result = context.getResources().getString(R.string.ft);
                break;
            case 1:
                result = context.getResources().getString(R.string.cm);
                break;

        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and does not reuse convertView.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.list_field, parent, false);
        TextView field = (TextView) rowView.findViewById(R.id.field);
        TextView value = (TextView) rowView.findViewById(R.id.field_value);
        field.setText(fields[position]);
        // The raw value is set first, so any position not matched below keeps it as shown.
        value.setText(values[position]);

        // Display for the user
        if (type == user) {
            // The literal string "null" is treated like a missing value and blanked, though the
            // height row still gets its unit label.
            if (values[position] == null
                    || values[position].compareTo("null") == 0) {
                value.setText("");
                if (position == 1)
                    field.setText(fields[position] + " (" + getHeightUnit(heightUnit) + ")");

            } else if (position == 1) {
                field.setText(fields[position] + " ("
                        + getHeightUnit(heightUnit) + ")");

                // The height code is read again here at display time, while the label above and
                // the default branch use the code read in the constructor.
                SharedPreferences prefs = this.getContext().getSharedPreferences(
                        "prefs", Context.MODE_PRIVATE);
                String currentHeightUnit = prefs.getString(this.getContext().getResources()
                        .getString(R.string.height_key), this.getContext()
                        .getResources().getString(R.string.height_default));


                String heightWithUnit = "";

                switch (Integer.valueOf(currentHeightUnit)) {
                    case 0:
                        // The stored value is parsed as a float and converted; element 0 supplies
                        // the feet and element 1 the inches.
                        float[] imperialHeight = Utils.getFeetAndInchFromCM(Float.parseFloat(values[position]));
                        String feet = new StringBuilder().append(imperialHeight[0]).toString();
                        String inch = "" + Utils.getRoundedValue(imperialHeight[1]);

                        String feetString = this.getContext().getResources()
                                .getString(R.string.feet).toLowerCase();

                        String inchString = this.getContext().getResources()
                                .getString(R.string.inches).toLowerCase();

                        // Only the first character of the feet text is kept, and the inch text is
                        // cut at its decimal point. So feet 5.0 and rounded inches 7.0 give "5
                        // <feet> 7 <inches>" with lower-cased resource words. The inch text must
                        // contain a '.', or substring throws.
                        heightWithUnit =
                                new StringBuilder().append(feet.substring(0, 1)).append(" ").append(feetString).append(" ").append(inch.substring(0,
                                        inch.indexOf("."))).append(" ").append(inchString).toString();
                        break;
                    default:
                        heightWithUnit = getHeightWithUnit(values[position], heightUnit);
                }

                value.setText(heightWithUnit);

            } else if (position == 2) {
                value.setText(getWeightWithUnit(values[position], weightUnit));

            } else if (position == 4
                    && values[position].compareTo("true") == 0) {
                // Only the exact texts "true" and "false" become on/off labels; any other flag
                // value stays as raw text.
                value.setText(getContext().getString(R.string.on));

            } else if (position == 4
                    && values[position].compareTo("false") == 0) {
                value.setText(getContext().getString(R.string.off));

            }

        }

        // Display for the record
        if (type == record) {

            ImageView image = (ImageView) rowView
                    .findViewById(R.id.field_icon);

            // The icon is chosen by comparing the row's label with the weight, bmi and tbw string
            // resources. Any other label gets no background, but the icon is still made visible.
            if (fields[position].compareTo(context
                    .getString(R.string.weight)) == 0) {
                image.setBackgroundResource(R.drawable.symbol1);
            } else if (fields[position].compareTo(context
                    .getString(R.string.bmi)) == 0) {
                image.setBackgroundResource(R.drawable.symbol2);
            } else if (fields[position].compareTo(context
                    .getString(R.string.tbw)) == 0) {
                image.setBackgroundResource(R.drawable.symbol3);
            }

            image.setVisibility(View.VISIBLE);

            // This null check comes after the icon setup, so empty record rows still show their
            // icon.
            if (values[position] == null
                    || values[position].compareTo("null") == 0) {
                value.setText("");

            } else if (position == 0 || position == 5) {

                // Positions 0 and 5 are weights, 1, 2 and 4 are percentages, and 3 is the BMI with
                // its unit suffix.
                value.setText(getWeightWithUnit(values[position], weightUnit));

            } else if (position == 1 || position == 2 || position == 4) {

                value.setText(values[position] + "%");

            } else if (position == 3) {
                value.setText(values[position]
                        + context.getResources().getString(R.string.bmi_unit));
            }
        }

        return rowView;
    }

}
