/*
 * Draws each series as a polyline through its points, plus a wider transparent copy of that path
 * for hover handling and an optional marker at each point. Both axis renderers map each point to
 * fractions of the draw area. A point that either axis cannot place breaks the line into separate
 * subpaths. Markers are placed in a second pass over the same points, each with a transparent
 * circle on top that carries the handlers for enlarging the marker. Nothing, markers included, is
 * drawn for a series whose dash type is NONE or whose line color is invalid.
 */
package com.branerix.component.client.widgets.chart.renderer;

import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.chart.AxisRenderer;
import com.branerix.component.client.widgets.chart.DashType;
import com.branerix.component.client.widgets.chart.Marker;
import com.branerix.component.client.widgets.chart.Series;
import com.branerix.component.client.widgets.chart.XYChart;

import java.util.List;

import org.vectomatic.dom.svg.OMSVGCircleElement;
import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGPathElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGSVGElement;

// TODO: Add custom renderer (e.g. candlestick, hilo)

public class LineChartRenderer<T> extends XYChart.Renderer<T> {

	@Override
	public void render(final OMSVGRect drawArea, final AxisRenderer<? super T, ?> primaryAxis,
					   final AxisRenderer<? super Number, ?> secondaryAxis, 
			           final List<Series<? extends T, ?>> series) {
		for (Series<? extends T, ?> s : series)
			renderSeries(drawArea, primaryAxis, secondaryAxis, s);
	}
	
	private void renderSeries(final OMSVGRect drawArea, final AxisRenderer<? super T,?> primaryAxis, 
			                  final AxisRenderer<? super Number,?> secondaryAxis, 
			                  final Series<? extends T,?> series) {
		// Negative sizes count as zero, and a half size of 0.00001 or less turns markers off for
		// this series.
		final double markerSize = Math.max(0, series.getLineMarkerSize());
		final double markerHalfSize = markerSize / 2.0;
		final Marker marker = (markerHalfSize > 0.00001) ? series.getLineMarker() : null;
		final Color color = series.getLineColor();
		final DashType dashType = series.getLineStyle().getDashType();

		if (dashType!=DashType.NONE && color.isValid()) {
			final String cssColor = color.toCssString();
			final List<? extends T> xvalues = series.getXValues();
			final List<? extends Number> yvalues = (List<? extends Number>) series.getYValues();
			// Values past the end of the shorter list are ignored by both passes.
			final int count = Math.min(xvalues.size(), yvalues.size());

			// In order to render multiple lines, we track current drawing state
			boolean drawing = false;
			// Draw the line
			StringBuffer commands = new StringBuffer();
			for (int i=0; i<count; ++i) {
				final Range rx = primaryAxis.getValueRange(series, i, xvalues.get(i));
				final Range ry = secondaryAxis.getValueRange(series, i, yvalues.get(i));
				if (rx!=null && ry!=null) {
					final double px = rx.getMiddle();	// TODO: Allow spline interpolation between points
					final double py = ry.getMiddle();
					final double y, x;
					// Transposed charts put the primary axis vertically, measured up from maxY,
					// and the secondary axis horizontally from the left edge.
					if ( isTransposed() ) {
						y = drawArea.getMaxY() - px * drawArea.getHeight();
						x = drawArea.getX() + py * drawArea.getWidth();
					} else {
						x = drawArea.getX() + px * drawArea.getWidth();
						y = drawArea.getMaxY() - py * drawArea.getHeight();
					}
					final String command = x + " " + y;
					// The first point, and the first point after a gap, emit M to start a new
					// subpath, so points on either side of a gap stay unjoined; with x=10, width
					// 200, maxY 120, height 100, middles 0.25 and 0.5 give "M60.0 70.0".
					commands.append((drawing) ? 'L' : 'M').append(command);
					drawing = true;
				} else
					drawing = false;
			}

			// The existing path
			OMSVGPathElement line = new OMSVGPathElement();
			line.setAttribute("d", commands.toString());
			line.setAttribute("stroke", cssColor);
			line.setAttribute("stroke-dasharray", dashType.getPattern());
			line.setAttribute("stroke-width", String.valueOf(series.getLineStyle().getWidth()));
			line.setAttribute("fill", "none");
			appendChild(line);

			// A wider, transparent sibling that receives the pointer events
			OMSVGPathElement line2 = new OMSVGPathElement();
			line2.setAttribute("d", commands.toString());
			// The hit path is 10 wide, or the line width when that is larger.
			double w = Math.max(10, series.getLineStyle().getWidth());
			line2.setAttribute("stroke", "transparent");
			line2.setAttribute("stroke-width", String.valueOf(w));
			line2.setAttribute("fill", "none");
			appendChild(line2);
			
			// Attach handlers to this line instead
			getChart().attachHandlers(series, line2, null, null, line, new String[][] { {"stroke-width", String.valueOf(series.getLineStyle().getWidth()*2), String.valueOf(series.getLineStyle().getWidth())} });

			// Draw the markers outside of the path
			for (int i=0; i<count; ++i) {
				final T xval = xvalues.get(i);
				final Number yval = yvalues.get(i);
				final Range rx = primaryAxis.getValueRange(series, i, xval);
				final Range ry = secondaryAxis.getValueRange(series, i, yval);
				if (rx!=null && ry!=null) {
					final double px = rx.getMiddle();
					final double py = ry.getMiddle();
					assert xval!=null;
					assert yval!=null;
					final double y, x;
					if ( isTransposed() ) {
						y = drawArea.getMaxY() - px * drawArea.getHeight();
						x = drawArea.getX() + py * drawArea.getWidth();
					} else {
						x = drawArea.getX() + px * drawArea.getWidth();
						y = drawArea.getMaxY() - py * drawArea.getHeight();
					}
					if (marker!=null) {
						// When createMarker returns null, that point gets no marker, no hit circle
						// and no handlers.
						OMSVGSVGElement elem = marker.createMarker(cssColor);
						if (elem!=null) {
							// The offsets centre the marker's square on the point.
							elem.setAttribute("x", String.valueOf(x-markerHalfSize));
							elem.setAttribute("y", String.valueOf(y-markerHalfSize));
							elem.setAttribute("width", String.valueOf(markerSize));
							elem.setAttribute("height", String.valueOf(markerSize));
							appendChild(elem);
							// Add another shape over the top of the marker
							final float r = Math.max(6.0f, (float)markerHalfSize);
							OMSVGCircleElement circle = new OMSVGCircleElement((float)x, (float)y, r);
							circle.setAttribute("stroke", "none");
							circle.setAttribute("fill", "transparent");
							// The handler triples double the marker's size and shift it by a full
							// size so it stays centred: with size 8 at x=100 the marker sits at
							// x=96 with width 8, and when enlarged at x=92 with width 16.
							appendChild(circle);
							// User hovers over shape so change the marker
							getChart().attachHandlers(series, circle, xval, yval, elem, 
									                  new String [] {"x", String.valueOf(x-markerSize), String.valueOf(x-markerHalfSize)},
									                  new String [] {"y", String.valueOf(y-markerSize), String.valueOf(y-markerHalfSize)},
									                  new String [] {"width", String.valueOf(markerSize*2.0), String.valueOf(markerSize)},
									                  new String [] {"height", String.valueOf(markerSize*2.0), String.valueOf(markerSize)});
						}
					}
				}
			}
		}
	}

	@Override
	public OMSVGSVGElement getLegendElement(final Series<?, ?> series) {
		OMSVGSVGElement svg = new OMSVGSVGElement();

		// The legend shows the marker whenever the series has one, whatever its marker size.
		Marker marker = series.getLineMarker();
		DashType dashType = series.getLineStyle().getDashType();
		Color color = series.getLineColor();
		if (dashType!=DashType.NONE && color.isValid()) {
			final String cssColor = color.toCssString();
			// The 2 by 1 view box holds a line across the full width at mid height, with the
			// marker square from 0.5 to 1.5 centred on it; when the line is off, the legend stays
			// empty.
			OMSVGLineElement line = new OMSVGLineElement(0, 0.5f, 2, 0.5f);
			line.setAttribute("stroke", cssColor);
			line.setAttribute("stroke-dasharray", dashType.getPattern());
			line.setAttribute("stroke-width", "0.15");
			svg.appendChild(line);
			if (marker!=null) {
				OMSVGSVGElement elem = marker.createMarker(cssColor);
				if (elem!=null) {
					elem.setAttribute("x", "0.5");
					elem.setAttribute("y", "0");
					elem.setAttribute("width", "1");
					elem.setAttribute("height", "1");
					svg.appendChild(elem);
				}
			}
		}
		svg.setViewBox(0, 0, 2, 1);
		return svg;
	}
}
