/*
 * Draws each series as one bar per point. Each bar spans the primary axis range of the point and
 * runs from a baseline to the point's value on the secondary axis. In stacked mode, bars whose
 * primary ranges fall in the same bucket pile up. A map from bucket id to running total is carried
 * across the series in list order, both when collecting the y values the axis must cover and when
 * rendering. Every bar gets its own fill path with hover handlers and, optionally, its own outline
 * path.
 */
package com.branerix.component.client.widgets.chart.renderer;

import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.chart.AxisRenderer;
import com.branerix.component.client.widgets.chart.DashType;
import com.branerix.component.client.widgets.chart.Pattern;
import com.branerix.component.client.widgets.chart.Series;
import com.branerix.component.client.widgets.chart.XYChart;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.vectomatic.dom.svg.OMSVGPathElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGRectElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

// TODO: Add custom renderer (e.g. candlestick, hilo)

public class BarChartRenderer<T extends Comparable<T>> extends XYChart.Renderer<T> {
	
	/**
	 * Fixed at construction; chooses between bars rising from zero and bars stacked on the series
	 * drawn before them.
	 */
	private final boolean m_stacked;
	
	public BarChartRenderer() {
		this(false);
	}
	public BarChartRenderer(boolean stacked) {
		m_stacked = stacked;
	}
	
	public final boolean isStacked() {
		return m_stacked;
	}
	
	@Override
	public Collection<Number> getYValues(final List<Series<? extends T, ?>> series,
										 final AxisRenderer<? super T, ?> primaryAxis) {
		// Unstacked bars only need the raw values, so the base class collects them.
		if (!m_stacked)
			return super.getYValues(series, primaryAxis);
		
		// The result holds the stack total per bucket rather than the single values, so the axis
		// covers the tallest stack. Equal totals collapse into one set entry: values 3 and 2 in
		// one bucket yield just 5, and no series yields an empty collection.
		Map<Integer,Double> stackTop = new HashMap<Integer,Double>();
		for (Series<? extends T, ?> s : series)
			renderYValues(s, primaryAxis, stackTop);
		return Collections.unmodifiableCollection(new HashSet<Number>(stackTop.values()));
	}

	@Override
	public void render(final OMSVGRect drawArea, final AxisRenderer<? super T, ?> primaryAxis, 
					   final AxisRenderer<? super Number, ?> secondaryAxis, 
					   final List<Series<? extends T, ?>> series) {
		// A fresh map for each render, so stacking restarts at zero and follows the order of the
		// series list; null marks unstacked mode.
		Map<Integer,Double> stackTop = (m_stacked) ? new HashMap<Integer,Double>() : null;
		for (Series<? extends T, ?> s : series)
			renderSeries(drawArea, primaryAxis, secondaryAxis, s, stackTop);
	}
	
	private void renderSeries(final OMSVGRect drawArea, final AxisRenderer<? super T, ?> primaryAxis, 
			  				  final AxisRenderer<? super Number, ?> secondaryAxis, 
			                  final Series<? extends T, ?> series, Map<Integer,Double> stackTop) {
		final List<? extends T> xvalues = series.getXValues();
		final List<? extends Number> yvalues = (List<? extends Number>) series.getYValues();
		final int count = Math.min(xvalues.size(), yvalues.size());

		for (int i=0; i<count; ++i) {
			// The builders are made per point, so each bar becomes its own path elements with its
			// own handlers.
			StringBuilder lineCommands = new StringBuilder();
			StringBuilder barCommands = new StringBuilder();
			
			final T xval = (T)xvalues.get(i);
			final Number yvalObj = yvalues.get(i);
			final Range rx = primaryAxis.getValueRange(series, i, xval);
			Range ry = secondaryAxis.getValueRange(series, i, yvalObj);
			if (rx!=null && ry!=null) {
				// Bars whose primary range middles fall in the same hundredth share an id and
				// therefore a stack.
				final int rangeId = getRangeId(rx);
				// Gives us the position of the bar start
				double bpy; 			   //baseline point of bar
				double yval; 
				// With a stack map, the bar starts at the axis position of its bucket's previous
				// total; without one, it starts at the position of 0.
				if ( stackTop!=null ) {
					// For stack
					Double prevTopObj = stackTop.get(rangeId);
					// The first series in a bucket starts from 0: with values 3 then 2 in one
					// bucket, the first bar spans 0 to 3, the second spans 3 to 5, and the map
					// ends at 5.
					double prevTop = (prevTopObj!=null) ? prevTopObj.doubleValue() : 0.0f;
					bpy = secondaryAxis.getValueRange(series, i, prevTop).getMiddle();
					yval = prevTop + yvalObj.doubleValue();
					stackTop.put(rangeId, yval);
				} else {
					// Standard case
					bpy = secondaryAxis.getValueRange(series, i, 0.0).getMiddle();
					yval = yvalObj.doubleValue();
				}

				// Gives us the position of the bar end
				ry = secondaryAxis.getValueRange(series, i, yval);
				// The end position is looked up for yval, which in stacked mode is the running
				// total rather than the series value.
				assert ry!=null;
				double vpy = ry.getMiddle();									//value point of bar
				// Draw the bar
				final String commands;
				if ( isTransposed() ) {
					// Transposed bars run horizontally: the primary range gives their lower and
					// upper edges measured up from maxY, and the baseline and value give their x
					// ends.
					final double y1 = drawArea.getMaxY() - rx.getMin() * drawArea.getHeight();
					final double y2 = drawArea.getMaxY() - rx.getMax() * drawArea.getHeight();
					final double vx = drawArea.getX() + vpy * drawArea.getWidth();
					final double bx = drawArea.getX() + bpy * drawArea.getWidth();
					commands = "M" + bx + " " + y1 + "H" + vx + "V" + y2 + "H" + bx;
				} else {
					// For a draw area at x=0, width 200, maxY 100, height 100, a range of 0.1 to
					// 0.2 with baseline 0 and value 0.4 gives "M20.0 100.0V60.0H40.0V100.0".
					final double x1 = drawArea.getX() + rx.getMin() * drawArea.getWidth();
					final double x2 = drawArea.getX() + rx.getMax() * drawArea.getWidth();
					final double vy = drawArea.getMaxY() - vpy * drawArea.getHeight();
					final double by = drawArea.getMaxY() - bpy * drawArea.getHeight();
					commands = "M" + x1 + " " + by + "V" + vy + "H" + x2 + "V" + by;
				}
				// The outline leaves the side on the baseline open, while the fill adds Z to close
				// the shape.
				lineCommands.append(commands);
				barCommands.append(commands + 'Z');
				
				final Color fillColor = series.getFillColor();
				// An invalid fill color skips the fill and its handlers; the outline may still be
				// drawn.
				if (fillColor.isValid()) {
					OMSVGPathElement bar = new OMSVGPathElement();
					bar.setAttribute("d", barCommands.toString());
					final Pattern pattern = series.getFillPattern();
					final String fillValue, brighterFillValue;
					if (pattern!=null) {
						fillValue = getPatternUrl(pattern, fillColor);
						brighterFillValue = getPatternUrl(pattern, fillColor.brighter());
					} else {
						fillValue = fillColor.toCssString();
						brighterFillValue = fillColor.brighter().toCssString();
					}
					bar.setAttribute("fill", fillValue);
					appendChild(bar);
					// In stacked mode yval is the running total, so handlers receive this series'
					// own value rather than the stack top.
					getChart().attachHandlers(series, bar, xval, yvalObj.doubleValue(), bar, new String[][] { {"fill", brighterFillValue, fillValue} });
				}

				// We need to do the line after
				Color lineColor = series.getLineColor();
				DashType dashType = series.getLineStyle().getDashType();
				// The outline is skipped for dash type NONE or an invalid line color, and it is
				// appended after the fill so it paints above it.
				if (dashType!=DashType.NONE && lineColor.isValid()) {
					final OMSVGPathElement line = new OMSVGPathElement();
					line.setAttribute("d", lineCommands.toString());
					line.setAttribute("fill", "none");
					line.setAttribute("stroke", lineColor.toCssString());
					line.setAttribute("stroke-dasharray", dashType.getPattern());
					line.setAttribute("stroke-width", String.valueOf(series.getLineStyle().getWidth()));
					appendChild(line);
				}
			}
		}
	}

	private void renderYValues(final Series<? extends T,?> series, final AxisRenderer<? super T, ?> primaryAxis,
							   Map<Integer,Double> stackTop) {
		// Used only in stacked mode, with one map shared by every series so that totals add up
		// across them.
		assert stackTop!=null;
		
		final List<? extends T> xvalues = series.getXValues();
		final List<? extends Number> yvalues = (List<? extends Number>) series.getYValues();
		final int count = Math.min(xvalues.size(), yvalues.size());

		for (int i=0; i<count; ++i) {
			final T xval = xvalues.get(i);
			final Number yval = yvalues.get(i);
			final Range xr = primaryAxis.getValueRange(series, i, xval);
			// Points with a null value or an unplaced primary value add nothing; only the primary
			// range is needed to find the bucket.
			if (xr!=null && yval!=null) {
				final int rangeId = getRangeId(xr);
				Double prevTop = stackTop.get(rangeId);
				if (prevTop!=null)
					stackTop.put(rangeId, prevTop + yval.doubleValue());
				else
					stackTop.put(rangeId, yval.doubleValue());
			}
		}
	}
	
	@Override
	public OMSVGSVGElement getLegendElement(final Series<?, ?> series) {
		OMSVGSVGElement svg = new OMSVGSVGElement();
		// The legend swatch is a unit square in a 0 0 1 1 view box, filled with the pattern or
		// color, or set to "none" when the fill color is invalid.
		OMSVGRectElement rect = new OMSVGRectElement(0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 0.0f);
		svg.appendChild(rect);

		final Pattern pattern = series.getFillPattern();
		final Color color = series.getFillColor();
		final String fill = color.isValid() ?
				(pattern!=null) ? getPatternUrl(pattern, series.getFillColor()) : color.toCssString() :
				"none";
		rect.setAttribute("fill", fill);
		svg.setViewBox(0, 0, 1, 1);
		return svg;
	}

	/**
	 * Helper method to derive a numeric id for any given range, which is used to group bars together.
	 */
	private final static int getRangeId(final Range range) {
		assert range != null;
		// The middle is divided by 0.01 and truncated, so 0.253 and 0.258 both give 25 and share a
		// stack, while 0.265 gives 26.
		return (int)(range.getMiddle() / 0.01);
	}
}
