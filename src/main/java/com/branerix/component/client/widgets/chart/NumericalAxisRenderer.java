package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.math.LineSegment;
import com.branerix.component.client.math.Point;
import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Consumer;
import com.branerix.component.client.utils.SVGUtils;

import java.util.Collection;
import java.util.List;

import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGRect;

/**
 * The {@linkplain Renderer} for a {@linkplain NumericalAxis}.
 *
 */
class NumericalAxisRenderer extends NumericalAxis.Renderer<NumericalAxis>
{
	private final AxisLabelRenderer m_labels = new AxisLabelRenderer();
	private final TickRenderer m_ticks = new TickRenderer();
	private final OMSVGLineElement m_line = new OMSVGLineElement();

	/**
	 * Starts at 1..2 so positions are defined before the first update, even on a logarithmic axis,
	 * where log10 needs a positive minimum.
	 */
	private Range m_range = new Range(1, 2);
	private double m_tickDistance = 1;

	/**
	 * Initializes a new instance of this class.
	 */
	public NumericalAxisRenderer(NumericalAxis axis)
	{
		super(axis);

		// Later children paint over earlier ones, so the ticks cover the axis line and the labels
		// cover both.
		appendChild(m_line);
		appendChild(m_ticks);
		appendChild(m_labels); // the labels are on top
	}

	@Override
	public void setAttached(boolean attached)
	{
		m_labels.setAttached(attached);
	}

	@Override
	public void setPlacement(Axis.Placement placement)
	{
		super.setPlacement(placement);

		m_ticks.setPlacement(placement);
		m_labels.setAxisPlacement(placement);
	}

	@Override
	public Range getValueRange(Series<?, ?> series, int index, Number value)
	{
		if (value == null)
			return null;

		double pos = getValuePosition(value);
		return new Range(pos, pos);
	}

	/**
	 * Returns the fraction of the axis range at which the value sits. Linear range 0..200, value
	 * 50 gives 0.25. Log range 1..1000, value 10 gives 1/3. Values outside the range give results
	 * below 0 or above 1.
	 */
	private double getValuePosition(Number value)
	{
		double v, r;
		switch (getAxis().getType())
		{
			case LOGARITHMIC:
				double logMin = Math.log10(m_range.getMin());
				v = Math.log10(value.doubleValue()) - logMin;
				r = Math.log10(m_range.getMax()) - logMin;
				break;

			default:
				v = value.doubleValue() - m_range.getMin();
				r = m_range.getMax() - m_range.getMin();
				break;
		}

		// A range narrower than 1e-8 would divide by almost zero, so every value maps to the start
		// of the axis.
		if (r < 1e-8)
			return 0;

		return v / r;
	}

	@Override
	public double getOriginPosition()
	{
		return getValuePosition(0.0);
	}

	@Override
	public AxisRenderer.Margins update(final double length, List<Series<?, ?>> series, Collection<? extends Number> data)
	{
		final NumericalAxis axis = getAxis();

		// updates the current chart style
		m_ticks.setTickStyle(axis.getTickStyle());
		m_ticks.setTickSize(axis.getTickSize());
		m_ticks.setColor(axis.getLineColor());

		m_labels.setLabelColor(axis.getLabelColor());
		m_labels.setLabelAngle(axis.getLabelAngle());
		m_labels.setLabelDistance(axis.getLabelDistance());
		m_labels.setTitle(axis.getTitle());
		m_labels.setTitleAngle(axis.getTitleAngle());
		m_labels.setTitleDistance(axis.getTitleDistance());
		m_labels.setTitlePosition(axis.getTitlePosition());

		// calculates the range of the axis
		optimizeAxis(data, length);

		// calculates the margins the labels in this axis require
		m_labels.clear();
		final double multiplier = getAxis().getMultiplier();

		// Ticks read m_range and m_tickDistance, so optimizeAxis must run before this. The label
		// text is divided by the multiplier, but the position is not. With a multiplier of 1000,
		// tick 5000 is labelled 5.
		forEachTick(new Consumer<Double>()
			{
				@Override
				public void accept(Double v)
				{
					m_labels.addLabel(getValuePosition(v), axis.format(v / multiplier));
				}
			});

		return m_labels.calculateMargins(length);
	}

	@Override
	public void render(final OMSVGRect graphArea, final OMSVGGElement gridlineContainer, double position)
	{
		// calculate the section of the graph area where the axis line reaches into
		// then render the actual axis line
		final LineSegment line = getAxisLine(graphArea, position);
		final NumericalAxis axis = getAxis();
		if (setLineStyle(m_line, axis.getLineColor(), axis.getLineStyle()))
		{
			Point from = line.getFrom();
			Point to = line.getTo();
			SVGUtils.setLinePoints(m_line, from.getX(), from.getY(), to.getX(), to.getY());
		}

		// add the ticks & labels
		m_ticks.clear();

		forEachTick(new Consumer<Double>()
			{
				@Override
				public void accept(Double v)
				{
					double p = getValuePosition(v);
					Point point = line.getPosition(p);
					m_ticks.addTick(point.getX(), point.getY());

					// add the gridlines
					renderGridline(graphArea, p, gridlineContainer);
				}
			});

		m_labels.render(line);
	}

	private void forEachTick(Consumer<Double> consumer)
	{
		// The 1% slack keeps the last tick despite rounding. On 0..0.3 with step 0.1, the third
		// value is 0.30000000000000004.
		double max = m_range.getMax() + m_tickDistance / 100;

		switch (getAxis().getType())
		{
			case LINEAR:
				for (double v = m_range.getMin(); v <= max; v += m_tickDistance)
					consumer.accept(v);
				break;

			case LOGARITHMIC:
				// On a log axis the tick distance is a ratio. 1..1000 with ratio 10 gives 1, 10,
				// 100, 1000.
				for (double v = m_range.getMin(); v <= max; v *= m_tickDistance)
				{
					consumer.accept(v);

					// a ratio of 1 or below never reaches the maximum, so only the first tick is drawn
					if (m_tickDistance <= 1)
						break;
				}
				break;
		}
	}

	private void optimizeAxis(Collection<? extends Number> data, double axisLength)
	{
		final NumericalAxis axis = getAxis();

		// On a log axis, bounds of zero or less are dropped, so the data decides that end.
		Double axisMin = sanitizeValue(axis.getMinimum());
		Double axisMax = sanitizeValue(axis.getMaximum());
		Double axisTickDistance = axis.getTickDistance();
		Range dataRange = getDataRange(data);

		if (dataRange == null)
		{
			// there is no valid data, we will find the range on the axis min and max and the axis type
			if (axisMin == null && axisMax == null)
			{
				switch (axis.getType())
				{
					case LOGARITHMIC:
						dataRange = new Range(1, 1);
						break;

					default:
						dataRange = new Range(0, 0);
						break;
				}
			}
			else
			{
				if (axisMax != null)
				{
					// With only one bound set, the range collapses to that point, and the maximum
					// wins.
					dataRange = new Range(axisMax, axisMax);
				}
				else
				{
					dataRange = new Range(axisMin, axisMin);
				}
			}
		}

		Range displayRange = dataRange;
		// Without an optimizer result, the step is the whole span, so ticks fall only at the ends.
		double tickDistance = dataRange.getMax() - dataRange.getMin();

		NumericalAxis.Optimizer optimizer = axis.getOptimizer();
		if (optimizer != null)
		{
			NumericalAxis.Optimizer.Result r
					= optimizer.optimize(axis, dataRange, axisLength, m_labels.getTextRuler());
			if (r != null)
			{
				// we have an optimizer, that calculated the axis range and tick distance
				displayRange = new Range(r.getMinimum(), r.getMaximum());
				tickDistance = r.getTickDistance();
			}
		}

		// update the axis range
		m_range = new Range(axisMin != null ? axisMin : displayRange.getMin(),
			axisMax != null ? axisMax : displayRange.getMax());
		assert (m_range.getMax() >= m_range.getMin());

		// update the tick distance
		if (axisTickDistance != null && axisTickDistance > 0)
			m_tickDistance = axisTickDistance;
		else
			m_tickDistance = tickDistance;

		// fix this in case of really small numbers
		if (m_tickDistance < 1e-7)
		{
			m_tickDistance = m_range.getMax() - m_range.getMin();
			if (m_tickDistance < 1e-7)
				m_tickDistance = 1;
		}
	}

	private <T extends Number> T sanitizeValue(T value)
	{
		// remove the value for a logarithmic axis if it is <= 0
		switch (getAxis().getType())
		{
			case LOGARITHMIC:
				if (value != null && value.doubleValue() <= 0)
					return null;
				break;
		}

		return value;
	}

	/**
	 * Nulls are skipped, and on a log axis so are values of zero or less. Returns null when
	 * nothing is left.
	 */
	private Range getDataRange(Collection<? extends Number> data)
	{
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		boolean empty = true;

		for (Number n : data)
		{
			Number d = sanitizeValue(n);
			if (d != null)
			{
				double val = d.doubleValue();
				min = Math.min(min, val);
				max = Math.max(max, val);
				empty = false;
			}
		}

		return empty ? null : new Range(min, max);
	}
}
