/*
 * Stands in for AChartEngine, which cannot be had here: only the members the app calls, and the
 * chart draws only lines.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

/**
 * How one series is drawn: its line colour and width (point marks are not drawn).
 */
public class XYSeriesRenderer {
	private int color = Color.BLUE;
	private float lineWidth = 1;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	/** Not drawn here. */
	public void setPointStyle(PointStyle style) {
	}

	/** Not drawn here. */
	public void setFillPoints(boolean fill) {
	}
}
