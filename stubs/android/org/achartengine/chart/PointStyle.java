/*
 * Stands in for AChartEngine, which cannot be had here: only the members the app calls, and the
 * chart draws only lines.
 */
package org.achartengine.chart;

/**
 * The mark of a series' points; kept but not drawn by this stand-in.
 */
public enum PointStyle {
	POINT, CIRCLE
}
