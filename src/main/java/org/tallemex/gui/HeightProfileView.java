/*
 * Plots an elevation profile as a white line on a transparent background, with shaded vertical
 * bands marking runs of samples of the same type. setSamples replaces the single series, picks
 * metre or kilometre units and records the last x value in maxX. setMarker, setTapMarker and the
 * touch listener all convert between that x range and a 0..1 fraction of the route. Touching or
 * dragging reports the fraction to the TapListener, and loading new samples removes the tap
 * marker.
 */
package org.tallemex.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.RectRegion;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYRegionFormatter;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.tallemex.BCGApp;
import org.tallemex.service.librouting.ElevationPoint;

public class HeightProfileView extends XYPlot {


	public interface TapListener {
		public void onHeightProfileClicked(double positionInPercent);
	}

	/**
	 * Kept so the next setSamples call can remove it before adding the new one.
	 */
	private XYSeries lastSeries;
	/**
	 * Domain value of the last sample, in the current unit (m or km); 0 after loading an empty
	 * list.
	 */
	private double maxX;
	private static final int PREFERRED_X_STEPS = 5;
	private static final int PREFERRED_Y_STEPS = 4;
	private static final int RANGE_MIN_HEIGHT = 200;

	private Paint markerPaint;
	private Paint tapPaint;

	private TapListener listener;
	XValueMarker marker;
	XValueMarker tapMarker;

	@SuppressWarnings("deprecation")
	public HeightProfileView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setMarkupEnabled(false);
		markerPaint = new Paint();
		markerPaint.setColor(Color.WHITE);
		markerPaint.setStrokeWidth(BCGApp.dpToPixel(getContext(),1));

		tapPaint = new Paint();
		tapPaint.setColor(Color.RED);
		tapPaint.setStrokeWidth(BCGApp.dpToPixel(getContext(),3));

		// Alpha 0 makes anything drawn with this paint invisible; it is used below to hide
		// borders, backgrounds and grid lines.
		Paint transparentPaint = new Paint();
		transparentPaint.setAlpha(0);

		//remove legend
		getLegendWidget().setVisible(false);

		//hide all backgrounds & borders:
		setBorderPaint(transparentPaint);
		setBackgroundPaint(transparentPaint);
		getGraphWidget().setBackgroundPaint(transparentPaint);

		//x- and y-axes:
		setRangeLabel("\u2206Hm");
		// Keeps the top of the vertical axis at 200 or more, so small height differences are not
		// stretched to fill the plot.
		setRangeTopMin(RANGE_MIN_HEIGHT);
		setRangeValueFormat(new DecimalFormat("#"));
		getGraphWidget().setDomainGridLinePaint(transparentPaint);
		getGraphWidget().setGridBackgroundPaint(transparentPaint);
		getGraphWidget().setDomainOriginLinePaint(transparentPaint);
		getGraphWidget().setRangeOriginLinePaint(transparentPaint);
		getGraphWidget().setPaddingTop(BCGApp.dpToPixel(getContext(), 5));
		getGraphWidget().setPaddingRight(BCGApp.dpToPixel(getContext(), 10));

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean used = false;
				if (listener != null &&
						(event.getAction() == MotionEvent.ACTION_DOWN ||
						 event.getAction() == MotionEvent.ACTION_MOVE)) {
					double pos = 0;
					
					try {
						// With maxX 0 nothing is plotted, so the position falls back to the start
						// instead of dividing by zero.
						if (maxX == 0) {
							pos = 0;
						} else {
							PointF p = new PointF(event.getX(), event.getY());
							pos = getXVal(p).doubleValue() / maxX;
						}
					} catch (Exception e ) {
						//position could not be determined, fall back to the start
						pos = 0;
					}


					// Touches left or right of the graph area map outside 0..1 and are clamped to
					// the ends.
					if (pos < 0)
						pos = 0;

					if (pos > 1)
						pos = 1;

					listener.onHeightProfileClicked(pos);
					// Returning true consumes down and move events, so the drag keeps reporting
					// positions.
					used = true;
				}
				return used;
			}
		});
		
		setFocusableInTouchMode(true);
	}

	public void setTapListener(TapListener listener) {
		this.listener = listener;
	}

	public void setSamples(List<ElevationPoint> samples, double length) {

		if (lastSeries != null) {
			removeSeries(lastSeries);
			lastSeries = null;
		}

		if (samples == null) {
			invalidate();
			return;
		}
		boolean km;
		// Routes shorter than 1000 are labelled in metres, longer ones in kilometres with one
		// decimal. Example: length 12345 gives a step of beautifyStepValue(2469) = 2500, divided
		// by 1000 to 2.5 km.
		if (length < 1000) {
			km = false;
			setDomainLabel("m");
			setDomainValueFormat(new DecimalFormat("#"));
			setDomainStep(XYStepMode.INCREMENT_BY_VAL,
					beautifyStepValue(length/PREFERRED_X_STEPS));
		} else {
			km = true;
			setDomainLabel("km");
			setDomainValueFormat(new DecimalFormat("#.#"));
			setDomainStep(XYStepMode.INCREMENT_BY_VAL,
					beautifyStepValue(length/(PREFERRED_X_STEPS))/1000);
		}

		double avgLengthPerSample = 0;
		if (samples.size() != 0)
			avgLengthPerSample = length/samples.size();

		// Both extremes start at 0, so minElevation drops only for samples below zero, and only
		// then are heights shifted up.
		double minElevation = 0;
		double maxElevation = 0;
		for (ElevationPoint p : samples) {
			if (p.first < minElevation)
				minElevation = p.first;
			if (p.first > maxElevation)
				maxElevation = p.first;
		}

		// Now the span of plotted heights, raised to at least RANGE_MIN_HEIGHT; it also sets the
		// height of the shaded bands.
		maxElevation -= minElevation;

		if (maxElevation < RANGE_MIN_HEIGHT) { maxElevation = RANGE_MIN_HEIGHT; }
		setRangeStep(XYStepMode.INCREMENT_BY_VAL,
				beautifyStepValue(maxElevation/PREFERRED_Y_STEPS));

		List<Number> x = new ArrayList<Number>(samples.size());
		List<Number> y = new ArrayList<Number>(samples.size());

		List<List<RectRegion>> regions = new ArrayList<List<RectRegion>>();
		for (int i = 0; i < 3; i++) {
			regions.add(new ArrayList<RectRegion>());
		}
		double val = 0;
		double start = 0;
		double oldMax = 0;
		int type = 0;
		// Each sample's x is its index times the average spacing, in km when needed. When the type
		// (p.second, an index from 0 to 2) changes, the band for the previous type ends at the
		// current x and a new one starts there. Example: types 0,0,1,1 at spacing 10 give a type-0
		// band 0..20 and, after the loop, a type-1 band 20..30.
		for (ElevationPoint p : samples) {
			val = x.size()*avgLengthPerSample/(km?1000:1);
			if (p.second != type) {
				regions.get(type)
						.add(new RectRegion(start, val, 0, maxElevation));
				type = p.second;
				start = val;
			}
			y.add(p.first - minElevation);
			x.add(val);
			oldMax = val;
		}
		// Closes the last open band unless it would have zero width.
		if (start != oldMax)
			regions.get(type)
					.add(new RectRegion(start, oldMax, 0, maxElevation));

		XYSeries series = new SimpleXYSeries(x, y, null);

		LineAndPointFormatter formatter = new LineAndPointFormatter(
		        Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT, null);

		// One fill per type, matching the index in regions.
		int[] regionColors = {0xa0ffffff, 0xa0ffa0a0, 0xa0ff4040};
		for (int i = 0; i < regionColors.length; i++) {
			XYRegionFormatter fmt = new XYRegionFormatter(regionColors[i]);
			for (RectRegion r : regions.get(i)) {
				formatter.addRegion(r, fmt);
			}
		}

		maxX = val;
		lastSeries = series;
		addSeries(series, formatter);
		
		// The tap marker points at a position on the replaced profile, so it is removed.
		clearTapMarker();
		
		invalidate();
	}

	/**
	 * Creates the white marker on first use and moves it afterwards, at the given fraction of
	 * maxX.
	 */
	public void setMarker(double positionInPercent) {
		if (marker==null) {
			marker = new XValueMarker(maxX*positionInPercent, " ");

			marker.setLinePaint(markerPaint);
			marker.setTextPaint(markerPaint);

			addMarker(marker);
		} else {
			marker.setValue(maxX*positionInPercent);
		}
		redraw();
	}

	public void clearMarker() {
		if (marker != null) {
			removeMarker(marker);
			marker = null;
			redraw();
		}
	}

	/**
	 * Rounds step values of 5 or more to 1, 2.5, 5 or 10 times a power of ten.
	 * Smaller values are returned unchanged.
	 */
	private double beautifyStepValue(double stepValue) {
		double val = stepValue;

		if (val<5)
			return val;

		// Example: 37 is divided once to 3.7 with e = 1, rounded to 5, returning 50; 160 becomes
		// 1.6 with e = 2, rounded to 1, returning 100.
		int e = 0;
		while (val >= 10) {
			e++;
			val /= 10.0;
		}

		if (val < 2)
			val = 1;
		else if (val < 3)
			val = 2.5;
		else if (val < 7.5)
			val = 5;
		else
			val = 10;

		val *= Math.pow(10, e);

		return val;
	}
	
	/**
	 * Works like setMarker, but with the thicker red paint, and only for the line.
	 */
	public void setTapMarker(double positionInPercent) {
		if (tapMarker==null) {
			tapMarker = new XValueMarker(maxX*positionInPercent, " ");

			tapMarker.setLinePaint(tapPaint);

			addMarker(tapMarker);
		} else {
			tapMarker.setValue(maxX*positionInPercent);
		}
		redraw();
	}

	public void clearTapMarker() {
		if (tapMarker != null) {
			removeMarker(tapMarker);
			tapMarker = null;
			redraw();
		}
	}
}
