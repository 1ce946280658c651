/*
 * Stands in for AChartEngine, which cannot be had here: only the members the app calls, and the
 * chart draws only lines.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart: on the renderer's background colour, each series as a polyline in its series
 * renderer's colour and line width, mapped over the renderer's axis range (the data's own range
 * where it is not set) inside the margins. NaN points break the line; a lone point is a dot.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Takes the dataset and renderer directly, unlike AChartEngine, whose GraphicalView is built
	 * around a chart object.
	 */
	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (renderer.isApplyBackgroundColor()) {
			canvas.drawColor(renderer.getBackgroundColor());
		}
		// The data's range, for the ends of the axes that are not set.
		double[] range = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			for (int k = 0; k < series.getItemCount(); k++) {
				if (!finite(series, k)) {
					continue;
				}
				range[0] = Math.min(range[0], series.getX(k));
				range[1] = Math.max(range[1], series.getX(k));
				range[2] = Math.min(range[2], series.getY(k));
				range[3] = Math.max(range[3], series.getY(k));
			}
		}
		double xMin = axis(renderer.getXAxisMin(), range[0]), xMax = axis(renderer.getXAxisMax(), range[1]);
		double yMin = axis(renderer.getYAxisMin(), range[2]), yMax = axis(renderer.getYAxisMax(), range[3]);
		int[] margins = renderer.getMargins();
		float left = margins[1], top = margins[0];
		float width = getWidth() - margins[1] - margins[3], height = getHeight() - margins[0] - margins[2];
		double xSpan = xMax > xMin ? xMax - xMin : 1, ySpan = yMax > yMin ? yMax - yMin : 1;
		int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int i = 0; i < count; i++) {
			XYSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(seriesRenderer.getLineWidth());
			float lastX = 0, lastY = 0;
			boolean last = false;
			for (int k = 0; k < series.getItemCount(); k++) {
				if (!finite(series, k)) {
					last = false;
					continue;
				}
				float px = left + (float) ((series.getX(k) - xMin) / xSpan * width);
				float py = top + height - (float) ((series.getY(k) - yMin) / ySpan * height);
				if (last) {
					canvas.drawLine(lastX, lastY, px, py, paint);
				} else if (!finite(series, k + 1)) {
					canvas.drawPoint(px, py, paint);
				}
				lastX = px;
				lastY = py;
				last = true;
			}
		}
	}

	/** The axis end that is set, else the data's. */
	private static double axis(double set, double data) {
		return Double.isNaN(set) ? data : set;
	}

	/** Whether point k exists and has finite coordinates. */
	private static boolean finite(XYSeries series, int k) {
		return k < series.getItemCount() && Double.isFinite(series.getX(k))
				&& Double.isFinite(series.getY(k));
	}
}
