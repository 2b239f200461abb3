/*
 * Draws an XY chart with a domain axis, two numeric value axes and any number of pluggable series
 * renderers, all as SVG groups. Series are registered with a value-axis type and an optional
 * renderer, kept in two maps that fall back to defaults when a series has no entry. A refresh
 * empties the drawing, sizes the axes in two passes from their margins, and derives a padded draw
 * area that also sets the clip rectangle. It then draws the axes and hands each batch of series,
 * grouped by renderer and axis type, to its renderer. A renderer must be added to the chart before
 * a series can be mapped to it, and any change to an axis rebuilds the axis group and redraws.
 */
package com.branerix.component.client.widgets.chart;

import com.google.gwt.event.shared.HandlerRegistration;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vectomatic.dom.svg.OMSVGClipPathElement;
import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGRectElement;
import org.vectomatic.dom.svg.OMSVGSVGElement;
import org.vectomatic.dom.svg.OMSVGTransform;
import org.vectomatic.dom.svg.OMSVGTransformList;

public class XYChart<T> extends Chart<T> {

	/**
	 * Serves both as the key under which XYRenderer registers its clip path definition and as the
	 * SVG attribute name each series renderer sets to point at it.
	 */
	private static final String DEFS_ID_CLIPAREA = "clip-path";

	/**
	 * Base for series drawing: each instance is an SVG group inside the chart's renderer group,
	 * filled by render and emptied before every redraw.
	 */
	public static abstract class Renderer<T> extends OMSVGGElement {

		private XYChart<T> m_chart;
		private boolean m_transposed = false;

		protected final String getPatternUrl(Pattern p, Color c) {
			return m_chart.getPatternProvider().getPatternUrl(p, c);
		}

		private void clear() {
			while (hasChildNodes()) {
				removeChild(getFirstChild());
			}
		}

		/**
		 * Called from insertRenderer; it links the group to the chart's clip-area definition so
		 * drawing outside the plot is clipped, then drops any leftover children.
		 */
		private final void setChart(XYChart<T> chart) {
			assert (chart != null);
			m_chart = chart;
			// Add clip path to area
			setAttribute(DEFS_ID_CLIPAREA, m_chart.getRenderer().getDefinitionUrl(DEFS_ID_CLIPAREA));
			clear();
		}

		protected final XYChart<T> getChart() {
			return m_chart;
		}

		/**
		 * Collects the distinct x values of every given series into a HashSet, so duplicates
		 * collapse and order is lost; the result is a read-only view.
		 */
		public Collection<T> getXValues(List<Series<? extends T, ?>> series) {
			Set<T> values = new HashSet<T>();
			for (Series<? extends T, ?> s : series) {
				values.addAll(s.getXValues());
			}
			return Collections.unmodifiableCollection(values);
		}

		/**
		 * The cast to Number is unchecked, so y values are assumed to be numeric; like the x
		 * values they are deduplicated and returned read-only.
		 */
		@SuppressWarnings("unchecked")
		public Collection<Number> getYValues(List<Series<? extends T, ?>> series, AxisRenderer<? super T, ?> primaryAxis) {
			Set<Number> values = new HashSet<Number>();
			for (Series<? extends T, ?> s : series) {
				values.addAll((Collection<? extends Number>) s.getYValues());
			}
			return Collections.unmodifiableCollection(values);
		}

		/**
		 * Called by refresh once per batch, with the clipped draw area, the domain axis renderer
		 * and the value axis renderer chosen by the batch's axis type.
		 */
		public abstract void render(OMSVGRect drawArea, AxisRenderer<? super T, ?> xAxis, AxisRenderer<? super Number, ?> yAxis,
				List<Series<? extends T, ?>> series);

		public abstract OMSVGSVGElement getLegendElement(Series<?, ?> series);

		/**
		 * Kept in step by the chart in insertRenderer and setTransposed.
		 */
		public void setTransposed(boolean transposed) {
			m_transposed = transposed;
		}

		protected final boolean isTransposed() {
			return m_transposed;
		}
	}

	public enum ValueAxisType {
		PRIMARY, SECONDARY
	}

	/**
	 * Groups series for one render call. Equality compares the renderer by reference, so two
	 * distinct renderer objects always form separate batches even with the same axis type.
	 */
	private static final class RenderBatchKey<T> {

		private final Renderer<T>	m_renderer;

		private final ValueAxisType	m_axisType;

		public RenderBatchKey(Renderer<T> renderer, ValueAxisType axisType) {
			assert (renderer != null);
			assert (axisType != null);
			m_renderer = renderer;
			m_axisType = axisType;
		}

		public final Renderer<T> getRenderer() {
			return m_renderer;
		}

		public final ValueAxisType getAxisType() {
			return m_axisType;
		}

		@Override
		public int hashCode() {
			return m_axisType.hashCode() * 31 + m_renderer.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RenderBatchKey)) {
				return false;
			}
			RenderBatchKey<?> other = (RenderBatchKey<?>) obj;
			return m_axisType == other.m_axisType && m_renderer == other.m_renderer;
		}
	}

	/**
	 * Root SVG group of the chart. Its three child groups are appended gridlines, then renderers,
	 * then axes, so axes paint over series and series over gridlines.
	 */
	private final class XYRenderer extends Chart.Renderer<T>
	{
		private final OMSVGGElement m_gridlineContainer;
		private final OMSVGGElement m_rendererContainer;
		private final OMSVGGElement m_axisContainer;
		private final OMSVGRectElement m_clipRect;
		private final OMSVGClipPathElement m_clipPath;

		public XYRenderer() {
			m_gridlineContainer = new OMSVGGElement();
			m_rendererContainer = new OMSVGGElement();
			m_axisContainer = new OMSVGGElement();
			// Create a rect clip element inside a clip path
			m_clipRect = new OMSVGRectElement();
			m_clipPath = new OMSVGClipPathElement();
			m_clipPath.appendChild(m_clipRect);
			
			m_gridlineContainer.setClassNameBaseVal("Gridlines");
			m_rendererContainer.setClassNameBaseVal("Renderers");
			m_axisContainer.setClassNameBaseVal("Axes");

			appendChild(m_gridlineContainer);
			appendChild(m_rendererContainer);
			appendChild(m_axisContainer);
		}

		@Override
		public void onResize(int width, int height) {
			super.onResize(width, height);
			refresh();
		}

		/**
		 * Also registers the clip path, which the clip-path attribute set in Renderer.setChart
		 * refers to.
		 */
		@Override
		public void setAttached(boolean attached) {
			m_primaryAxis.setAttached(attached);
			m_secondaryAxis.setAttached(attached);
			m_tertiaryAxis.setAttached(attached);
			super.setDefinition(DEFS_ID_CLIPAREA, m_clipPath);
		}

		/**
		 * Rebuilds the axis group from the current renderers of all three axis states, so an axis
		 * whose renderer became null drops out, then redraws.
		 */
		public void onAxisChanged(Axis<?> axis) {
			clearContainer(m_axisContainer);
			appendAxisRenderer(m_primaryAxis);
			appendAxisRenderer(m_secondaryAxis);
			appendAxisRenderer(m_tertiaryAxis);
			refresh();
		}

		public void appendAxisRenderer(AxisState<?, ?> axis) {
			AxisRenderer<?, ?> renderer = axis.getRenderer();
			if (renderer != null) {
				m_axisContainer.appendChild(renderer);
			}
		}

		public void onDataChanged() {
			refresh();
		}

		/**
		 * Appending in list order makes later renderers paint above earlier ones.
		 */
		public void onRenderersChanged() {
			// Rebuild the renderer container.
			clearContainer(m_rendererContainer);
			for (Renderer<T> renderer : m_renderers) {
				m_rendererContainer.appendChild(renderer);
			}
		}

		private Collection<T> getXValues() {
			List<Series<? extends T, ?>> series = getData();
			Set<T> values = new HashSet<T>();
			for (XYChart.Renderer<T> renderer : m_renderers) {
				values.addAll(renderer.getXValues(series));
			}
			return Collections.unmodifiableSet(values);
		}

		/**
		 * Series without an axis mapping count as PRIMARY through getSeriesAxis. Every renderer
		 * receives the whole filtered list, not only the series mapped to it.
		 */
		private Collection<Number> getYValues(ValueAxisType axis) {
			// Filter the list of series by axis.
			List<Series<? extends T, ?>> series = new ArrayList<Series<? extends T, ?>>();
			for (Series<? extends T, ?> s : getData()) {
				if (getSeriesAxis(s) == axis) {
					series.add(s);
				}
			}
			// Add values from Y axis only
			Set<Number> values = new HashSet<Number>();
			for (XYChart.Renderer<T> renderer : m_renderers) {
				values.addAll(renderer.getYValues(series, m_primaryAxis.getRenderer()));
			}
			return Collections.unmodifiableSet(values);
		}

		/**
		 * Empties gridlines and every series renderer first, because axes and series are redrawn
		 * from scratch below.
		 */
		private void refresh() {
			clearContainer(m_gridlineContainer);
			for (XYChart.Renderer<T> renderer : m_renderers) {
				renderer.clear();
			}

			// Update axes to receive the new dimensions
			double paddingLeft = 0;
			double paddingRight = 0;
			double paddingTop = 0;
			double paddingBottom = 0;
			double primaryOrigin = 0.0;
			final double secondaryOrigin;

			// If only primary and secondary axes, compute origin positions
			if (m_tertiaryAxis.getRenderer() == null && m_secondaryAxis.getRenderer() != null && m_primaryAxis.getRenderer() != null) {
				primaryOrigin = Math.min(1, Math.max(0, m_secondaryAxis.getRenderer().getOriginPosition()));
				secondaryOrigin = Math.min(1, Math.max(0, m_primaryAxis.getRenderer().getOriginPosition()));
			}
			else {
				secondaryOrigin = 0.0;
			}

			List<Series<? extends T, ?>> series = getData();
			Collection<T> xValues = getXValues();
			if (m_transposed) {
				// Using margins of the primary axis to constrain secondary and tertiary axis ranges...
				AxisRenderer.Margins primaryMargins = updateAxis(m_primaryAxis, getHeight(), series, xValues);
				AxisRenderer.Margins secondaryMargins = updateAxis(m_secondaryAxis, getWidth() - primaryMargins.getLeft(), series,
						getYValues(ValueAxisType.PRIMARY));
				AxisRenderer.Margins tertiaryMargins = updateAxis(m_tertiaryAxis, getWidth() - primaryMargins.getLeft(), series, getYValues(ValueAxisType.SECONDARY));
				// Update primary axis ranges to collaborate with secondary and tertiary ranges
				primaryMargins = updateAxis(m_primaryAxis, getHeight() - (secondaryMargins.getBottom() + tertiaryMargins.getTop()), series,
						xValues);

				// Compute each padding, where left depends on secondary axis to keep bars on primary axis consistent, and
				// bottom takes on the maximum of the primary/secondary modified by their origins so that they line up.
				paddingBottom = Math.max(0, secondaryMargins.getBottom() - secondaryOrigin * getHeight() / (1 - secondaryOrigin));
				paddingBottom = Math.max(paddingBottom, primaryMargins.getBottom());

				paddingLeft = Math.max(0, primaryMargins.getLeft() - primaryOrigin * getWidth() / (1 - primaryOrigin));
				paddingLeft = Math.max(paddingLeft, Math.max(secondaryMargins.getLeft(), tertiaryMargins.getLeft()));
				paddingTop = Math.max(primaryMargins.getTop(), tertiaryMargins.getTop());
				paddingRight = Math.max(secondaryMargins.getRight(), tertiaryMargins.getRight());
			}
			else {
				// Using margins of the primary axis to constrain secondary and tertiary axis ranges...
				AxisRenderer.Margins primaryMargins = updateAxis(m_primaryAxis, getWidth(), series, xValues);
				AxisRenderer.Margins secondaryMargins = updateAxis(m_secondaryAxis, getHeight() - primaryMargins.getBottom(), series,
						getYValues(ValueAxisType.PRIMARY));
				AxisRenderer.Margins tertiaryMargins = updateAxis(m_tertiaryAxis, getHeight() - primaryMargins.getBottom(), series, getYValues(ValueAxisType.SECONDARY));
				// Update primary axis ranges to collaborate with secondary and tertiary ranges
				primaryMargins = updateAxis(m_primaryAxis, getWidth() - (secondaryMargins.getLeft() + tertiaryMargins.getRight()), series,
						xValues);

				// Compute each padding, where left depends on secondary axis to keep bars on primary axis consistent, and
				// bottom takes on the maximum of the primary/secondary modified by their origins so that they line up.
				paddingLeft = Math.max(0, secondaryMargins.getLeft() - secondaryOrigin * getWidth() / (1 - secondaryOrigin));
				paddingLeft = Math.max(paddingLeft, primaryMargins.getLeft());
				paddingBottom = Math.max(0, primaryMargins.getBottom() - primaryOrigin * getHeight() / (1 - primaryOrigin));
				paddingBottom = Math.max(paddingBottom, Math.max(secondaryMargins.getBottom(), tertiaryMargins.getBottom()));
				paddingRight = Math.max(primaryMargins.getRight(), tertiaryMargins.getRight());
				paddingTop = Math.max(secondaryMargins.getTop(), tertiaryMargins.getTop());
			}

			// The draw area is the full size minus the four paddings; series renderers and the
			// clip rectangle both use it.
			final OMSVGRect drawArea = getSVGElement().createSVGRect((float)paddingLeft, (float)paddingTop,
					(float)(getWidth() - (paddingLeft + paddingRight)), (float)(getHeight() - (paddingTop + paddingBottom)));

			// Render using the new padding values
			m_clipRect.getX().getBaseVal().setValue(drawArea.getX());
			m_clipRect.getY().getBaseVal().setValue(drawArea.getY());
			m_clipRect.getWidth().getBaseVal().setValue(drawArea.getWidth());
			m_clipRect.getHeight().getBaseVal().setValue(drawArea.getHeight());

			// Render axes (after bounds updated, so ticks have correct spacing)
			renderAxis(drawArea, primaryOrigin, m_primaryAxis);
			renderAxis(drawArea, secondaryOrigin, m_secondaryAxis);
			renderAxis(drawArea, 0, m_tertiaryAxis);

			// Render series ... Collect batches of series with the same renderer and axis
			AxisRenderer<? super T, ?> primaryAxisRenderer = m_primaryAxis.getRenderer();
			// Without a domain axis renderer no series are drawn at all.
			if (primaryAxisRenderer != null) {
				// Construct a map of batch keys to renderer series lists.
				Map<RenderBatchKey<T>, List<Series<? extends T, ?>>> batches = new HashMap<RenderBatchKey<T>, List<Series<? extends T, ?>>>();
				// Series with no renderer are skipped. Batches live in a HashMap, so the order in
				// which batches are rendered is not defined.
				for (Series<? extends T, ?> series1 : getData()) {
					Renderer<T> renderer = getSeriesRenderer(series1);
					if (renderer == null) {
						// No renderer for listed series. Odd.
						continue;
					}
					assert (m_renderers.contains(renderer));

					ValueAxisType axisType = getSeriesAxis(series1);
					RenderBatchKey<T> key = new RenderBatchKey<T>(renderer, axisType);

					// Update batches
					List<Series<? extends T, ?>> list = batches.get(key);
					if (list == null) {
						list = new ArrayList<Series<? extends T, ?>>();
						batches.put(key, list);
					}
					list.add(series1);
				}
				for (final Map.Entry<RenderBatchKey<T>, List<Series<? extends T, ?>>> entry : batches.entrySet()) {
					RenderBatchKey<T> key = entry.getKey();
					final AxisRenderer<? super Number, ?> valueAxisRenderer;
					final AxisState<Number, NumericalAxis> state;
					// Select axis for series
					switch (entry.getKey().getAxisType())
					{
						case SECONDARY:
							state = m_tertiaryAxis;
							break;
						default:
							state = m_secondaryAxis;
					}
					valueAxisRenderer = state.getRenderer();
					if (valueAxisRenderer != null) {
						key.getRenderer().render(drawArea, primaryAxisRenderer, valueAxisRenderer, entry.getValue());
					}
				}
			}
		}

		/**
		 * A missing renderer yields zero margins, so an absent axis takes up no space in the
		 * padding maths.
		 */
		public <V> AxisRenderer.Margins updateAxis(AxisState<V, ?> axis, double length, List<Series<? extends T, ?>> series, Collection<V> data) {
			AxisRenderer<? super V, ?> renderer = axis.getRenderer();
			if (renderer != null) {
				return renderer.update(length, Collections.unmodifiableList(series), data);
			}
			return new AxisRenderer.Margins(0, 0, 0, 0);
		}

		public void renderAxis(OMSVGRect drawArea, double position, AxisState<?, ?> axis) {
			AxisRenderer<?, ?> renderer = axis.getRenderer();
			if (renderer != null) {
				renderer.render(drawArea, m_gridlineContainer, position);
			}
		}

		private void clearContainer(OMSVGGElement element) {
			while (element.hasChildNodes()) {
				element.removeChild(element.getFirstChild());
			}
		}

		/**
		 * Appends translate(width, 0) and then scale(-1, 1), mirroring the content so x maps to
		 * width - x: with width 400, x = 10 lands at 390.
		 */
		@Override
		protected void setRendererRTL(int width) {
			OMSVGSVGElement svg = this.getOwnerSVGElement();

			// Move the content back into place using SVG transform
			OMSVGTransformList transforms = this.getTransform().getBaseVal();
			OMSVGTransform trans = svg.createSVGTransform();
			trans.setTranslate(width, 0);
			transforms.appendItem(trans);
			OMSVGTransform scale = svg.createSVGTransform();
			scale.setScale(-1, 1);
			transforms.appendItem(scale);
		}
	}

	/**
	 * Holds one axis slot: the axis, the renderer it created, the placement and attached flag to
	 * apply to that renderer, and the change-listener registration.
	 */
	private final class AxisState<V, A extends Axis<? super V>> {

		private A											m_axis     = null;

		private AxisRenderer<? super V, ?>					m_renderer = null;

		private HandlerRegistration							m_reg      = null;

		private Axis.Placement								m_placement;

		private boolean										m_attached;

		/**
		 * Ignores the event, which lets setAxis call it directly with null to force a rebuild.
		 */
		private final StateChangeEvent.Handler				m_changeHandler	= new StateChangeEvent.Handler()
			{
				@Override
				public void onStateChange(StateChangeEvent event) {
					XYChart.this.m_renderer.onAxisChanged(m_axis);
				}
			};

		public AxisState(Axis.Placement placement)
		{
			m_placement = placement;
		}

		public void setAttached(boolean attached)
		{
			m_attached = attached;
			if (m_renderer != null)
			{
				m_renderer.setAttached(attached);
			}
		}

		/**
		 * Setting the same reference does nothing. Otherwise the old listener is removed, a fresh
		 * renderer gets the stored placement and attached flag, and the chart is rebuilt at once;
		 * passing null leaves no renderer, so the axis vanishes.
		 */
		public void setAxis(A axis)
		{
			if (m_axis != axis)
			{
				// Deregister from any changes in the axis
				if (m_reg != null)
				{
					m_reg.removeHandler();
				}
				// Update against renderer in chart
				m_axis = axis;
				m_renderer = null;
				m_reg = null;
				if (m_axis != null)
				{
					// Create axis rendererer...
					m_renderer = m_axis.createRenderer(XYChart.this);
					m_renderer.setPlacement(m_placement);
					m_renderer.setAttached(m_attached);
					// Add listener for changes to the axis and immediately update
					m_reg = m_axis.addStateChangeHandler(m_changeHandler);
				}
				m_changeHandler.onStateChange(null);
			}
		}

		/**
		 * Stored as well as applied, so a renderer created later by setAxis gets it too.
		 */
		public void setPlacement(Axis.Placement placement) {
			m_placement = placement;
			if (m_renderer != null)
			{
				m_renderer.setPlacement(placement);
			}
		}

		public AxisRenderer<? super V, ?> getRenderer()
		{
			return m_renderer;
		}

		public A getAxis()
		{
			return m_axis;
		}
	}

	/**
	 * Domain axis, set through setDomainAxis.
	 */
	private final AxisState<T, Axis<? super T>>				m_primaryAxis	= new AxisState<T, Axis<? super T>>(Axis.Placement.BOTTOM);

	/**
	 * Backs ValueAxisType.PRIMARY.
	 */
	private final AxisState<Number, NumericalAxis>	m_secondaryAxis	= new AxisState<Number, NumericalAxis>(Axis.Placement.LEFT);

	/**
	 * Backs ValueAxisType.SECONDARY.
	 */
	private final AxisState<Number, NumericalAxis>	m_tertiaryAxis	= new AxisState<Number, NumericalAxis>(Axis.Placement.RIGHT);

	/**
	 * List order is paint order, and index 0 is the fallback renderer for unmapped series.
	 */
	private final List<Renderer<T>>							m_renderers		= new ArrayList<Renderer<T>>();

	/**
	 * A series with no entry is treated as PRIMARY.
	 */
	private final Map<Series<? extends T, ?>, ValueAxisType>	m_axisMapping	= new HashMap<Series<? extends T, ?>, ValueAxisType>();

	/**
	 * A series with no entry falls back to the first renderer.
	 */
	private final Map<Series<? extends T, ?>, Renderer<T>>	m_rendererMapping = new HashMap<Series<? extends T, ?>, Renderer<T>>();

	private final XYRenderer									m_renderer;

	private boolean											m_transposed = false;

	public XYChart()
	{
		// Field initialisers have already built the axis states and maps, which the XYRenderer
		// reads.
		m_renderer = new XYRenderer();
		super.setRenderer(m_renderer);
	}

	public XYChart(Renderer<T> renderer)
	{
		this();
		addRenderer(renderer);
	}

	/**
	 * Moves axes to suit the orientation: transposed puts the domain axis on the left, the primary
	 * value axis at the bottom and the secondary one at the top.
	 */
	public void setTransposed(boolean transposed)
	{
		if (m_transposed != transposed) {
			m_transposed = transposed;
			m_primaryAxis.setPlacement(m_transposed ? Axis.Placement.LEFT : Axis.Placement.BOTTOM);
			m_secondaryAxis.setPlacement(m_transposed ? Axis.Placement.BOTTOM : Axis.Placement.LEFT);
			m_tertiaryAxis.setPlacement(m_transposed ? Axis.Placement.TOP : Axis.Placement.RIGHT);
			
			for (Renderer<T> renderer : m_renderers) {
				renderer.setTransposed(m_transposed);
			}
			refresh();
		}
	}

	public void addRenderer(Renderer<T> renderer)
	{
		insertRenderer(m_renderers.size(), renderer);
	}

	/**
	 * A renderer already present throws IllegalArgumentException; the index goes straight to
	 * List.add, so out-of-range values throw there.
	 */
	public void insertRenderer(int index, Renderer<T> renderer)
	{
		if (m_renderers.contains(renderer))
		{
			throw new IllegalArgumentException("Renderer already exists in chart");
		}
		m_renderers.add(index, renderer);
		renderer.setChart(this);
		renderer.setTransposed(m_transposed);
		m_renderer.onRenderersChanged();
	}

	/**
	 * Matching series are gathered first and removed afterwards, because removing from a HashMap
	 * while iterating its entry set would throw. Those series then fall back to the first
	 * remaining renderer; their axis mappings stay.
	 */
	public boolean removeRenderer(Renderer<T> renderer)
	{
		if (m_renderers.remove(renderer))
		{
			// Remove any mappings with series.
			List<Series<? extends T, ?>> series = new ArrayList<Series<? extends T, ?>>();
			for (Map.Entry<Series<? extends T, ?>, Renderer<T>> entry : m_rendererMapping.entrySet())
			{
				if (entry.getValue() == renderer)
				{
					series.add(entry.getKey());
				}
			}
			for (Series<? extends T, ?> s : series)
			{
				m_rendererMapping.remove(s);
			}
			m_renderer.onRenderersChanged();
			return true;
		}
		return false;
	}

	public int getRendererCount()
	{
		return m_renderers.size();
	}

	public Renderer<T> getRenderer(int index)
	{
		return m_renderers.get(index);
	}

	@Override
	public void clear()
	{
		// Drops both mapping tables too, so no stale series stay referenced.
		super.clear();
		m_axisMapping.clear();
		m_rendererMapping.clear();
	}

	@Override
	public void addSeries(Series<? extends T, ?> series)
	{
		addSeries(series, ValueAxisType.PRIMARY);
	}

	public void addSeries(Series<? extends T, ?> series, Renderer<T> renderer)
	{
		addSeries(series, ValueAxisType.PRIMARY, renderer);
	}

	public void addSeries(Series<? extends T, ?> series, ValueAxisType axis)
	{
		super.addSeries(series);
		m_axisMapping.put(series, axis);
	}

	/**
	 * The renderer check comes before super.addSeries, so a rejected call leaves the chart
	 * untouched.
	 */
	public void addSeries(Series<? extends T, ?> series, ValueAxisType axis, Renderer<T> renderer)
	{
		if (!m_renderers.contains(renderer))
		{
			throw new RuntimeException("Renderer must have been added to the chart");
		}
		super.addSeries(series);
		m_axisMapping.put(series, axis);
		m_rendererMapping.put(series, renderer);
	}

	@Override
	public void insertSeries(int index, Series<? extends T, ?> series)
	{
		insertSeries(index, series, ValueAxisType.PRIMARY);
	}

	public void insertSeries(int index, Series<? extends T, ?> series, Renderer<T> renderer)
	{
		insertSeries(index, series, ValueAxisType.PRIMARY, renderer);
	}

	public void insertSeries(int index, Series<? extends T, ?> series, ValueAxisType axis)
	{
		super.insertSeries(index, series);
		m_axisMapping.put(series, axis);
	}

	/**
	 * Same check-before-insert order as addSeries.
	 */
	public void insertSeries(int index, Series<? extends T, ?> series, ValueAxisType axis, Renderer<T> renderer)
	{
		if (!m_renderers.contains(renderer))
		{
			throw new RuntimeException("Renderer must have been added to the chart");
		}
		super.insertSeries(index, series);
		m_axisMapping.put(series, axis);
		m_rendererMapping.put(series, renderer);
	}

	@Override
	public void removeSeries(Series<?, ?> series)
	{
		// Both mappings are removed so a removed series leaves no leftover entries.
		super.removeSeries(series);
		m_axisMapping.remove(series);
		m_rendererMapping.remove(series);
	}

	public void setDomainAxis(Axis<? super T> axis)
	{
		m_primaryAxis.setAxis(axis);
	}

	public Axis<? super T> getDomainAxis()
	{
		return m_primaryAxis.getAxis();
	}

	/**
	 * PRIMARY maps to the secondary axis state and SECONDARY to the tertiary one.
	 */
	public void setValueAxis(ValueAxisType type, NumericalAxis axis)
	{
		assert (type != null);
		switch (type)
		{
			case PRIMARY:
				m_secondaryAxis.setAxis(axis);
				break;
			case SECONDARY:
				m_tertiaryAxis.setAxis(axis);
				break;
			default:
				assert (false);
		}
	}

	/**
	 * Uses the same mapping as setValueAxis.
	 */
	public NumericalAxis getValueAxis(ValueAxisType type)
	{
		assert (type != null);
		switch (type)
		{
			case PRIMARY:
				return m_secondaryAxis.getAxis();
			case SECONDARY:
				return m_tertiaryAxis.getAxis();
		}
		return null;
	}

	@Override
	protected void onDataChanged()
	{
		super.onDataChanged();
		m_renderer.onDataChanged();
	}

	public ValueAxisType getSeriesAxis(Series<?, ?> series)
	{
		// Check for axis mapping, if any, otherwise return default/primary
		ValueAxisType type = m_axisMapping.get(series);
		if (type == null)
		{
			type = ValueAxisType.PRIMARY;
		}
		return type;
	}

	/**
	 * Returns null only when the series has no mapping and the chart has no renderers.
	 */
	public Renderer<T> getSeriesRenderer(Series<?, ?> series)
	{
		Renderer<T> renderer = m_rendererMapping.get(series);
		if (renderer == null && !m_renderers.isEmpty())
		{
			// If series is not explicity mapped to the renderer, and if there is at least one renderer,
			// then default to the first renderer.
			renderer = m_renderers.get(0);
		}
		return renderer;
	}

	protected XYRenderer getRenderer()
	{
		return m_renderer;
	}

	/**
	 * The legend entry comes from whichever renderer draws the series, including the
	 * first-renderer fallback; null when no renderer exists.
	 */
	@Override
	OMSVGSVGElement getLegendElement(Series<?, ?> series)
	{
		final Renderer<T> renderer = getSeriesRenderer(series);
		if (renderer != null)
		{
			return renderer.getLegendElement(series);
		}
		return null;
	}
}
