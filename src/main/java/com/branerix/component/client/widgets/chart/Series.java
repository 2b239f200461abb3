package com.branerix.component.client.widgets.chart;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A series of data.
 *
 * @param <T> The generic type of the x-values.
 * @param <V> The generic type of the y-values.
 */
@SuppressWarnings("all")
public final class Series<T, V extends Number>
{
	/**
	 * Each series has its own bus. Every setter that changes state fires a StateChangeEvent on it.
	 */
	private final SimpleEventBus m_eventBus = new SimpleEventBus();
	private String m_name;
	private String m_description = null;

	private Color m_lineColor = Color.BLACK;
	private LineStyle m_lineStyle = new LineStyle(DashType.SOLID, 1);
	private Marker m_lineMarker = null;
	private double m_lineMarkerSize = 11;

	private Color m_fillColor = Color.NO_COLOR;
	private Pattern m_fillPattern = null;

	/**
	 * The x and y lists are kept the same length, so index i holds one point in both. Every
	 * mutator below changes both lists together.
	 */
	private final List<T> m_xvalues = new ArrayList<T>();
	private final List<V> m_yvalues = new ArrayList<V>();
	/**
	 * A negative group mixes the series into the shared bar group, as setGroup describes.
	 */
	private int m_group = -1;
	private boolean m_showMouseOver = true;

	/**
	 * Initializes a new instance of the {@linkplain Series} class.
	 */
	public Series()
	{
		// The name may not be null, so the default is an empty string.
		this("");
	}

	/**
	 * Initializes a new instance of this class.
	 * @param name The name of the series.
	 */
	public Series(String name)
	{
		setName(name);
	}

	/**
	 * Gets the name of the series. This will be used by the legend of the chart if it exists.
	 * @return The name of this series. {@code null} is never returned.
	 */
	public final String getName()
	{
		return m_name;
	}

	/**
	 * Sets the name of the series. This will be used by the legend of the chart if it exists.
	 * @param name The name of this series. Must not be {@code null}.
	 */
	public void setName(String name)
	{
		assert(name != null);

		// Handlers are notified only when the value actually differs by equals.
		if (!Objects.equals(m_name, name))
		{
			m_name = name;
			onStateChange();
		}
	}

	/**
	 * Gets the description of the series. This will be used by the mouse-over of
	 * the chart if it exists.  If null, the series name will be used.
	 * @return The description of this series.  {@code null} can  be returned.
	 */
	public final String getDescription()
	{
		return m_description;
	}

	/**
	 * Sets the description of the series. This will be used by the mouse-over of
	 * the chart if it exists.  If null, the series name will be used.
	 * @param description The description of this series.
	 */
	public void setDescription(String description)
	{
		if (!Objects.equals(m_description, description))
		{
			m_description = description;
			onStateChange();
		}
	}


	/**
	 * Gets the fill color to use when drawing an area, bar, box plot and pie slice for this series
	 * in the chart.
	 * @return The fill color of this series. This color is never {@code null}.
	 */
	public final Color getFillColor()
	{
		return m_fillColor;
	}

	/**
	 * Sets the fill color to use when drawing an area, bar, box plot and
	 * pie slice for this series in the chart.
	 * @param color The fill color of this series.
	 */
	public void setFillColor(Color color)
	{
		assert(color != null);

		if (!Objects.equals(m_fillColor, color))
		{
			m_fillColor = color;
			onStateChange();
		}
	}

	/**
	 * Gets the fill pattern to use when drawing an area, bar, box plot and pie slice for this series
	 * in the chart.
	 * @return The fill pattern of this series.
	 */
	public final Pattern getFillPattern()
	{
		return m_fillPattern;
	}

	/**
	 * Sets the fill pattern to use when drawing an area, bar, box plot and
	 * pie slice for this series in the chart.
	 * @param pattern The fill pattern of this series. If this is {@code null}
	 * the normal fill color will be used.
	 */
	public void setFillPattern(Pattern pattern)
	{
		// Patterns are compared by identity, so a different but equal pattern still fires an
		// event.
		if (m_fillPattern != pattern)
		{
			m_fillPattern = pattern;
			onStateChange();
		}
	}

	/**
	 * Gets the color of the line that is rendered between the marker for this series in the chart.
	 * @return The color of the line that is rendered between the marker for this series in the chart.
	 */
	public final Color getLineColor()
	{
		return m_lineColor;
	}

	/**
	 * Sets the color of the line that is rendered between the marker for this series in the chart.
	 * @param color The color of the line that is rendered between the marker for this series in the chart.
	 */
	public void setLineColor(Color color)
	{
		assert(color != null);

		if (!Objects.equals(m_lineColor, color))
		{
			m_lineColor = color;
			onStateChange();
		}
	}

	/**
	 * Gets the marker that is rendered at the data points for this series in the chart.
	 * @return The marker that is rendered at the data points for this series in the chart.
	 */
	public final Marker getLineMarker()
	{
		return m_lineMarker;
	}

	/**
	 * Sets the marker that is rendered at the data points for this series in the chart.
	 * @param marker The new marker that is rendered at the data points for this series in the chart.
	 */
	public void setLineMarker(Marker marker)
	{
		// Markers are compared by identity.
		if (m_lineMarker != marker)
		{
			m_lineMarker = marker;
			onStateChange();
		}
	}

	/**
	 * Gets the marker size that is rendered at the data points for this series in the chart.
	 * @return The marker size that is rendered at the data points for this series in the chart.
	 */
	public final double getLineMarkerSize()
	{
		return m_lineMarkerSize;
	}

	/**
	 * Sets the marker size that is rendered at the data points for this series in the chart.
	 * @param size The new marker size that is rendered at the data points for this series in the chart.
	 */
	public void setLineMarkerSize(double size)
	{
		// Bits are compared, so setting NaN over NaN fires nothing, but 0.0 versus -0.0 counts as
		// a change.
		if (Double.doubleToLongBits(m_lineMarkerSize) != Double.doubleToLongBits(size))
		{
			m_lineMarkerSize = size;
			onStateChange();
		}
	}

	/**
	 * Gets the line style of this series.
	 * @return The line style of the series.
	 */
	public final LineStyle getLineStyle()
	{
		return m_lineStyle;
	}

	/**
	 * Sets the line style this series.
	 * @param style The line style of the series.
	 */
	public void setLineStyle(LineStyle style)
	{
		assert(style != null);

		if (!Objects.equals(m_lineStyle, style))
		{
			m_lineStyle = style;
			onStateChange();
		}
	}

	/**
	 * Gets the group of the series.
	 * @return The group number to which this series belongs.
	 */
	public final int getGroup()
	{
		return m_group;
	}

	/**
	 * Sets the group of the series within the bar group. If negative, the series will be mixed into
	 * the (same-)horizontal bar group.
	 * @param group The group number to which this series belongs.
	 */
	public void setGroup(int group)
	{
		if (m_group != group)
		{
			m_group = group;
			onStateChange();
		}
	}

	/**
	 * Sets if when the mouse is over this series, an event should be triggered.
	 * @param showMouseOver If the mouse over is triggered the series.
	 */
	public void setShowMouseOver(boolean showMouseOver)
	{
		if (m_showMouseOver != showMouseOver)
		{
			m_showMouseOver = showMouseOver;
			onStateChange();
		}
	}

	/**
	 * Gets if the series will raise a mouse over event when the mouse is over
	 * it.
	 * @return {@code true} if the series will raise a mouse over event when the
	 *     mouse is over it.
	 */
	public boolean isShowMouseOver()
	{
		return m_showMouseOver;
	}

	/**
	 * Gets an unmodifiable view of the list of x-values within this {@code Series}.
	 *
	 * @return The list of x-values, that is used by this series. This list is a live view and provides
	 *         read-only access to the actual data values of this series.
	 */
	public final List<T> getXValues()
	{
		// The returned list is a read-only view, so it reflects later changes to the series.
		return Collections.unmodifiableList(m_xvalues);
	}

	/**
	 * Gets an unmodifiable view of the list of y-values within this {@code Series}.
	 *
	 * @return The list of y-values, that is used by this series. This list is a live view and provides
	 *         read-only access to the actual data values of this series.
	 */
	public final List<V> getYValues()
	{
		return Collections.unmodifiableList(m_yvalues);
	}

	/**
	 * Adds a new data point at the end of the series.
	 *
	 * @param x The x-value of the new point.
	 * @param y The y-value of the new point.
	 */
	public void addPoint(T x, V y)
	{
		insertPoint(m_xvalues.size(), x, y);
		onStateChange();
	}

	/**
	 * Inserts a point at the given index.
	 *
	 * @param index The index to insert the point into.
	 * @param x The x-value of the new point.
	 * @param y The y-value of the new point.
	 */
	public void insertPoint(int index, T x, V y)
	{
		// An index beyond the size makes the x insert throw before anything changes. Because both
		// lists have the same length, it never fails halfway.
		m_xvalues.add(index, x);
		m_yvalues.add(index, y);
		onStateChange();
	}

	/**
	 * Sets the data point at a given index in the series.
	 *
	 * @param index The index to set the point at.
	 * @param x The new x-value of the point.
	 * @param y The new y-value of the point.
	 */
	public void setPoint(int index, T x, V y)
	{
		m_xvalues.set(index, x);
		m_yvalues.set(index, y);
		onStateChange();
	}

	/**
	 * Removes a given point from the series.
	 *
	 * @param index The index from the point should be removed from the series.
	 */
	public void removePoint(int index)
	{
		// The index is an int, so this removes by position and not by value.
		m_xvalues.remove(index);
		m_yvalues.remove(index);
		onStateChange();
	}

	/**
	 * Clears the points from the series.
	 */
	public void clearPoints()
	{
		// Both lists have the same length, so checking x is enough. An empty series fires no
		// event.
		if (!m_xvalues.isEmpty())
		{
			m_xvalues.clear();
			m_yvalues.clear();
			onStateChange();
		}
	}

	/**
	 * Sets the points for the series. This sets the points of a series in a batched way
	 * and is very similar to calling {@linkplain #clearPoints()} followed by {@linkplain #addPoint(T, V)}
	 * for every point in the lists.
	 *
	 * @param xvalues The x-values of the points.
	 * @param yvalues The y-values of the points.
	 */
	public void setPoints(List<? extends T> xvalues, List<? extends V> yvalues)
	{
		// Any existing points cause one event here and another at the end. An event fires even
		// when both lists are empty.
		clearPoints();

		// The longer list is cut to the shorter. Five x-values and three y-values give three
		// points.
		final int count = Math.min(xvalues.size(), yvalues.size());
		m_xvalues.addAll(xvalues.subList(0, count));
		m_yvalues.addAll(yvalues.subList(0, count));
		onStateChange();
	}

	/**
	 * Adds a state change handler to this series.
	 *
	 * @param handler The handler to add to this series.
	 * @return The handler registration that can later be used to remove the handler.
	 */
	public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
	{
		return m_eventBus.addHandler(StateChangeEvent.getType(), handler);
	}

	/**
	 * This method is called by this series when this series has changed its state. It will raise an
	 * event to indicate this.
	 */
	protected void onStateChange()
	{
		// Handlers run during the call that changed the series.
		m_eventBus.fireEvent(new StateChangeEvent());
	}
}
