package com.branerix.component.client.widgets.chart;

/**
 * Base class for all axes that contain a discrete set of categories.
 *
 * @param <T> The data value type.
 */
abstract class AbstractCategoryAxis<T> extends Axis<T>{
   /**
    * Base class for renderers of axes that contain a discrete set of categories.
    *
    * @param <T> The type of value that this axis contains. For example, if
    * this axis contains a list of season names, this type parameter would be
    * {@link String}.
    * @param <A> The type of {@link AbstractCategoryAxis} that this
    * renderer renders.
    */
   public static abstract class Renderer<T, A extends AbstractCategoryAxis<T>> extends AxisRenderer<T, A>{
      /**
       * Initializes this renderer.
       */
      protected Renderer(final A axis){
         super(axis);
      }
   }

   /**
    * Distance between each 2 categories, as percentage of the default distance
    * between them.
    */
   private double m_categorySeparation = 1.5;

   /**
    * Distance between each 2 stacks within a category, as percentage of the
    * default distance between them.
    */
   private double m_stackSeparation = 0;

   /**
    * Sets the distance between each 2 categories, as percentage of the default
    * distance between them.
    */
   public void setCategorySeparation(final double distanceFactor){
      // There is no equality check, so every call fires a state change. Any value is stored as
      // given, and the renderer treats negative values as 0 when it lays out bars.
      m_categorySeparation = distanceFactor;
      onStateChange();
   }

   /**
    * Returns the distance between each 2 categories, as percentage of the default
    * distance between them.
    */
   public double getCategorySeparation(){
      return m_categorySeparation;
   }

   /**
    * Sets the distance between stacks in the same category, as percentage of the
    * default distance between them.
    */
   public void setStackSeparation(final double distanceFactor){
      // The value is stored unclamped; the renderer limits it to -1..1. At -1 all stacks in a
      // category overlap fully, and at 0 they touch with no gap.
      m_stackSeparation = distanceFactor;
      onStateChange();
   }

   /**
    * Returns the distance between stacks in the same category, as percentage of the
    * default distance between them.
    */
   public double getStackSeparation(){
      return m_stackSeparation;
   }
}
