package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.math.LineSegment;
import com.branerix.component.client.math.Point;
import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.SVGUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGRect;

/**
 * Base class for renderers of axes that contain a set of categories. This
 * renderer evenly spaces out the categories along the axis.
 *
 * @param <T> The data type stored in the categories along the axis.
 * @param <A> The axis type. Must be derived from {@link AbstractCategoryAxis}.
 */
abstract class AbstractCategoryAxisRenderer<T, A extends AbstractCategoryAxis<T>> extends AbstractCategoryAxis.Renderer<T, A>{
   /** The line along the axis. */
   private final OMSVGLineElement m_line = new OMSVGLineElement();

   /** The labels along this axis. */
   private final AxisLabelRenderer m_labels = new AxisLabelRenderer();

   /** The axis tick marks. */
   private final TickRenderer m_ticks = new TickRenderer();

   /** Keeps track of what stack each series is assigned to. */
   private final HashMap<Series<?, ?>, Integer> m_stackIndex = new HashMap<>();

   /** Total stack count. */
   private int m_stackCount = 0;

   /**
    * Creates a new axis renderer.
    */
   public AbstractCategoryAxisRenderer(final A axis){
      super(axis);

      // Append order sets SVG painting order, so labels draw over ticks, and ticks draw over the
      // axis line.
      appendChild(m_line);
      appendChild(m_ticks);
      appendChild(m_labels);
   }

   @Override
   public void setAttached(final boolean attached){
      m_labels.setAttached(attached);
   }

   @Override
   public void setPlacement(final Axis.Placement placement){
      super.setPlacement(placement);
      // Ticks and labels keep their own copy of the placement, so it has to be forwarded whenever
      // it changes.
      m_ticks.setPlacement(placement);
      m_labels.setAxisPlacement(placement);
   }

   /**
    * Returns the total amount of categories.
    */
   protected abstract int getCategoryCount();

   /**
    * Returns the index of the category with the specified value, or -1 if there is none.
    */
   protected abstract int getCategoryIndex(Series<?, ?> series, int valueIndex, T value);

   /**
    * Returns an iterator for the categories.
    */
   protected abstract Iterator<T> getCategoryIterator();

   @Override
   public Range getValueRange(final Series<?, ?> series, final int valueIndex, final T value){
      if (value == null) { return null; }

      final int categoryIndex = getCategoryIndex(series, valueIndex, value);
      final int categoryCount = getCategoryCount();

      // An unknown value or an empty axis places nothing, which also keeps categoryCount from
      // being used as a zero divisor below.
      if (categoryIndex == -1 || categoryCount ==  0) { return null; }

      // Get start position of this category
      final double p = (double) categoryIndex / (double) categoryCount;

      // Divide each category in evenly spaced stacks, and put current series in a stack
      final Integer stackOfs = m_stackIndex.get(series);
      // Stacks come from the last update(); a series not seen there falls back to the first stack.
      final int ofs = stackOfs != null ? stackOfs.intValue() : 0;

      final double categorySeparation = Math.max(0, ((AbstractCategoryAxis<?>)getAxis()).getCategorySeparation());
      final double stackSeparation = Math.max(-1, Math.min(1, ((AbstractCategoryAxis<?>)getAxis()).getStackSeparation()));

      // Calculate bar width & position
      final double categorySpace = 1.0 / categoryCount;
      // The stack count is 0 before the first update(), and using at least one stack keeps the
      // divisor positive.
      final double stackCount = Math.max(1, m_stackCount);
      // Each category holds the stacks, the gaps between them, and categorySeparation stack widths
      // of padding split across both sides. For example, 4 categories, separation 1.5, 2 stacks
      // and stack separation 0 give 0.25 / 3.5 ≈ 0.0714 per stack.
      final double spacePerStack = categorySpace / (categorySeparation + stackCount + ((stackCount - 1) * stackSeparation));

      // Continuing the example, category 1, stack 1 starts at 0.25 + 0.0714 × (0.75 + 1) = 0.375,
      // so its range is 0.375 to about 0.446.
      final double left = p + (spacePerStack * ((categorySeparation / 2) + ofs * (1 + stackSeparation)));

      return new Range(left, left + spacePerStack);
   }

   @Override
   public double getOriginPosition(){
      // The origin is always at the start of the axis.
      return 0;
   }

   @Override
   public AxisRenderer.Margins update(final double length, final List<Series<?, ?>> series, final Collection<? extends T> data){
      final A axis = getAxis();

      // Set line properties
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

      {
         // Recalculate stacks based on series group
         m_stackIndex.clear();
         // A TreeMap keeps groups sorted by number, so stack order follows group order, not series
         // order. Series that share a group share one stack.
         final TreeMap<Integer, List<Series<?, ?>>> groups = new TreeMap<>();

         // Collect all series that have a group set
         for (final Series<?, ?> s : series) {
            final int group = s.getGroup();
            if (group >= 0) {
               List<Series<?, ?>> list = groups.get(group);
               if (list == null) {
                  list = new ArrayList<>();
                  groups.put(group, list);
               }
               list.add(s);
            }
         }

         // For all series without a group set, assign them a free stack
         int group = 0;
         for (final Series<?, ?> s : series) {
            if (s.getGroup() < 0) {
               // Ungrouped series take the lowest free group numbers, in series order. With
               // explicit groups 0 and 2, two ungrouped series get 1 and 3.
               while (groups.containsKey(group)) {
                  group++;
               }
               groups.put(group, Arrays.asList(s));
            }
         }

         // Now recalculate stacks, each group represents one stack
         int stack = 0;
         for (final List<Series<?, ?>> list : groups.values()) {
            for (final Series<?, ?> s : list) {
               m_stackIndex.put(s, stack);
            }
            stack++;
         }

         // getValueRange depends on this count and on m_stackIndex, so update() must run before
         // values are placed.
         m_stackCount = stack;
      }

      // Layout labels
      m_labels.clear();

      // Iterate over all categories
      final Iterator<T> cat = getCategoryIterator();
      final int categoryCount = getCategoryCount();
      if (cat != null && categoryCount > 0) {
         int i = 0;
         while (cat.hasNext()) {
            final T value = cat.next();
            if (value != null) {
               // Labels sit at category centres; 4 categories give 0.125, 0.375, 0.625 and 0.875.
               // The index still advances for null values, so later labels keep their slots.
               final double p = ((double) i + 0.5) / (double) categoryCount;
               m_labels.addLabel(p, axis.format(value));
            }
            ++i;
         }
      }

      // Return label margins
      return m_labels.calculateMargins(length);
   }

   @Override
   public void render(final OMSVGRect graphArea, final OMSVGGElement gridlineContainer, final double position){
      // Get start and end point of line
      final LineSegment line = getAxisLine(graphArea, position);

      // Setup axis line
      final A axis = getAxis();
      if (setLineStyle(m_line, axis.getLineColor(), axis.getLineStyle())) {
         final Point from = line.getFrom();
         final Point to = line.getTo();
         SVGUtils.setLinePoints(m_line, from.getX(), from.getY(), to.getX(), to.getY());
      }

      // Place ticks
      m_ticks.clear();

      final int categoryCount = getCategoryCount();
      // Ticks and gridlines go only on boundaries between categories, not at the ends. 4
      // categories give 0.25, 0.5 and 0.75, and fewer than 2 give none.
      for (int i = 1; i < categoryCount; ++i) {
         final double p = (double) i / (double) categoryCount;
         final Point point = line.getPosition(p);
         m_ticks.addTick(point.getX(), point.getY());

         renderGridline(graphArea, p, gridlineContainer);
      }

      // Layout labels along the line
      m_labels.render(line);
   }
}
