/*
 * Draws each series as a filled area between its points and the baseline of the draw area, with an
 * optional outline along the points. Both axis renderers map each point to fractions of the draw
 * area. A point that either axis cannot place ends the current region, so one path can hold
 * several closed regions. The fill path is appended before the outline so the outline paints above
 * it, and only the fill is passed to attachHandlers.
 */
package com.branerix.component.client.widgets.chart.renderer;

import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.chart.AxisRenderer;
import com.branerix.component.client.widgets.chart.DashType;
import com.branerix.component.client.widgets.chart.Pattern;
import com.branerix.component.client.widgets.chart.Series;
import com.branerix.component.client.widgets.chart.XYChart;

import java.util.List;

import org.vectomatic.dom.svg.OMSVGPathElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGRectElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;

public class AreaChartRenderer<T> extends XYChart.Renderer<T> {

	@Override
	public void render(final OMSVGRect drawArea, final AxisRenderer<? super T,?> primaryAxis,
							   final AxisRenderer<? super Number,?> secondaryAxis, 
							   final List<Series<? extends T, ?>> series) {
		for (Series<? extends T,?> s : series)
			renderSeries(drawArea, primaryAxis, secondaryAxis, s);
	}
	
	private void renderSeries(final OMSVGRect drawArea, final AxisRenderer<? super T,?> primaryAxis,
									  final AxisRenderer<? super Number,?> secondaryAxis,
									  final Series<? extends T,?> series) {
		final List<? extends T> xvalues = series.getXValues();
		final List<? extends Number> yvalues = (List<? extends Number>) series.getYValues();
		// Values past the end of the shorter list are ignored.
		final int count = Math.min(xvalues.size(), yvalues.size());

		StringBuilder areaCommands = new StringBuilder();
		StringBuilder lineCommands = new StringBuilder();
		// True while a region is open: each valid point after the first extends it, and the first
		// valid point after a gap opens a new one.
		boolean m_drawing = false;
		// Holds the last point's coordinate along the primary direction (x normally, y when
		// transposed), used to drop the region back to the baseline when it closes.
		double lastx = 0.0;
		for (int i=0; i<count; ++i) {
			final Range rx = primaryAxis.getValueRange(series, i, xvalues.get(i));
			final Range ry = secondaryAxis.getValueRange(series, i, yvalues.get(i));
			if (rx!=null && ry!=null) {
				final double px = rx.getMiddle();	// TODO: Allow spline interpolation between points
				final double py = ry.getMiddle();
				// When transposed, the primary axis runs up the left side measured from maxY, so
				// the baseline is the left edge and the area grows rightwards.
				if ( isTransposed() ) {
					final double y = drawArea.getMaxY() - px * drawArea.getHeight();
					final double x = drawArea.getX() + py * drawArea.getWidth();
					if ( !m_drawing ) {
						areaCommands.append('M').append(drawArea.getX()).append(' ').append(y);
						lineCommands.append('M').append(x).append(' ').append(y);
					} else
						lineCommands.append('L').append(x).append(' ').append(y);

					areaCommands.append('L').append(x).append(' ').append(y);
					lastx = y;
				} else {
					final double x = drawArea.getX() + px * drawArea.getWidth();
					final double y = drawArea.getMaxY() - py * drawArea.getHeight();
					if ( !m_drawing ) {
						// A new region starts on the baseline under the point, while the outline
						// starts at the point itself; for a draw area at x=10, width 200, maxY
						// 120, height 100, middles 0.25 and 0.5 give area "M60.0 120.0L60.0 70.0"
						// and line "M60.0 70.0".
						areaCommands.append('M').append(x).append(' ').append(drawArea.getMaxY());
						lineCommands.append('M').append(x).append(' ').append(y);
					} else {
						lineCommands.append('L').append(x).append(' ').append(y);
					}
					areaCommands.append('L').append(x).append(' ').append(y);
					lastx = x;
				}

				// Now drawing
				m_drawing = true;
			} else {
				// A gap closes the open region by dropping to the baseline under the last point
				// and ending with Z; the outline just stops, because the next valid point begins a
				// fresh M.
				if ( m_drawing ) {
					// Complete drawing
					if ( isTransposed() )
						areaCommands.append('L').append(drawArea.getX()).append(' ').append(lastx);
					else
						areaCommands.append('L').append(lastx).append(' ').append(drawArea.getMaxY());
					areaCommands.append('Z');
				}
				// Not drawing
				m_drawing = false;
			}
		}

		// Close off the polygon
		if ( m_drawing ) {
			// A region still open after the last point gets the same baseline drop and Z as at a
			// gap.
			if ( isTransposed() )
				areaCommands.append('L').append(drawArea.getX()).append(' ').append(lastx);
			else
				areaCommands.append('L').append(lastx).append(' ').append(drawArea.getMaxY());
			areaCommands.append('Z');
		}

		final Color fillColor = series.getFillColor();
		// An invalid fill color means no fill path and no handlers, though the outline can still
		// be drawn.
		if (fillColor.isValid()) {
			OMSVGPathElement area = new OMSVGPathElement();
			area.setAttribute("d", areaCommands.toString());
			final Pattern pattern = series.getFillPattern();
			final String fillValue, brighterFillValue;
			// With a pattern, both values come from getPatternUrl, one for the normal color and
			// one for the brighter color; the triple passed to attachHandlers lists the attribute,
			// the brighter value and the normal value.
			if (pattern!=null) {
				fillValue = getPatternUrl(pattern, fillColor);
				brighterFillValue = getPatternUrl(pattern, fillColor.brighter());
			} else {
				fillValue = fillColor.toCssString();
				brighterFillValue = fillColor.brighter().toCssString();
			}
			area.setAttribute("fill", fillValue);
			area.setAttribute("stroke", "none");
			appendChild(area);
			getChart().attachHandlers(series, area, null, null, area, new String[][] { {"fill", brighterFillValue, fillValue} });
		}
	
		// We need to do the line after
		Color lineColor = series.getLineColor();
		DashType dashType = series.getLineStyle().getDashType();
		// The outline is skipped when the dash type is NONE or the line color is invalid.
		if (dashType!=DashType.NONE && lineColor.isValid()) {
			final OMSVGPathElement line = new OMSVGPathElement();
			line.setAttribute("d", lineCommands.toString());
			line.setAttribute("stroke", lineColor.toCssString());
			line.setAttribute("stroke-dasharray", dashType.getPattern());
			line.setAttribute("stroke-width", String.valueOf(series.getLineStyle().getWidth()));
			line.setAttribute("fill", "none");
			appendChild(line);
		}
	}

	@Override
	public OMSVGSVGElement getLegendElement(final Series<?, ?> series) {
		OMSVGSVGElement svg = new OMSVGSVGElement();
		// The legend swatch is a unit square in a 0 0 1 1 view box, filled like the area, or set
		// to "none" when the fill color is invalid.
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
}
