package com.branerix.component.client.widgets.chart;

import com.google.gwt.i18n.client.NumberFormat;
import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.TextRuler;

import java.util.Objects;

/**
 * This class creates numerical axes, for plotting numbers, as opposed to categories or dates.
 * Axes can either be logarithmic or linear.
 * 
 */
public class NumericalAxis extends Axis<Number> {

    /**
     * Enum for defining the type of axes.
     * 
     */
    public enum Type {
        /**
         * Linear axes.
         */
        LINEAR, 
        /**
         * Logarithmic axes.
         */        
        LOGARITHMIC;
    }

    /**
     * Interface for auto optimizing axis parameters.
     * 
     */
    public static interface Optimizer {

        /**
         * Represents the optimum values found for the axis parameters.
         * 
         */
        public static final class Result {
    
            private final double m_minimum;
            private final double m_maximum;
            private final double m_tickDistance;
    
            /**
             * Holds the limits and tick distance as computed. For logarithmic axes the default
             * optimizer returns powers of ten.
             */
            public Result(double min, double max, double tickDistance) {
                m_minimum = min;
                m_maximum = max;
                m_tickDistance = tickDistance;
            }
    
            public double getMinimum() {
                return m_minimum;
            }
    
            public double getMaximum() {
                return m_maximum;
            }
    
            public double getTickDistance() {
                return m_tickDistance;
            }
        }

        /**
         * This method optimizes certain attributes of the axis.
         * 
         * @param a_axis	The axis to be optimized.
         * @param a_data	The range of the data that will be placed on the axis.
         * @param a_length	The length of the axis line in pixels.
         * @param a_ruler	The ruler for measuring text.
         * 
         * @return	The optimum value of each parameter.
         */
        Result optimize(NumericalAxis a_axis, Range a_data, double a_length, TextRuler a_ruler);
    }

    /**
     * Renderer for the plotted axis lines.
     * 
     * @param <A>	The Type of axis.
     */
    public static abstract class Renderer<A extends NumericalAxis> extends AxisRenderer<Number, A> {

        /**
         * Constructor for the renderer.
         * 
         * @param axis	The axis object from which the data will be retrieved.
         */
        protected Renderer(A axis) {
            super(axis);
        }
    }

    /** The type of axes. */
    private Type m_type = Type.LINEAR;
    
    /** The minimum value on the axis. */
    private Double m_min = null;
    
    /** The maximum value on the axis. */
    private Double m_max = null;
    
    /** The distance between each tick on the axis. */
    private Double m_tickDistance = null;
    
    /** The multiplier. */
    private double m_multiplier = 1.0;
              
    /** The number format used for the axis labels. */
    private NumberFormat m_format = null;
    
    /**
     * Each axis gets its own default optimizer.
     */
    private Optimizer m_optimizer = new DefaultAxisOptimizer();

    /** Formatter delegating to the number format. */
    private final Axis.Formatter<Number> m_formatter = new Axis.Formatter<Number>() {

        /**
         * {@inheritDoc}
         */
        @Override
        public String format(Number value) {
            // This formatter is installed only while m_format is non-null, see setNumberFormat.
            assert m_format != null;
            return m_format.format(value);
        }
    };

    /**
     * The constructor for the NumericalAxis,
     * this type of chart will be a linear axis with decimal formatting.
     */
    public NumericalAxis() {
        // Goes through the setter so the formatter is installed on the base axis. m_format starts
        // null, so the change check passes.
        setNumberFormat(NumberFormat.getDecimalFormat());
    }
    
    /**
     * This method sets the axis type.
     * 
     * @param type The new internal type for the axis.
     */
    public void setType(Type type) {
        // The type must not be null.
        assert type != null;
        // Only a real change notifies, avoiding needless redraws.
        if (!m_type.equals(type)) {
            m_type = type;
            onStateChange();
        }
    }
    
    /**
     * This method gets the axis type.
     * 
     * @return	The value indicating which type of axis is being used.
     */
    public final Type getType() {
        return m_type;
    }

    /**
     * This method sets the minimum value on the axis.
     * 
     * @param min The new minimum value.
     */
    public void setMinimum(Double min) {
        // Objects.equals handles null on either side. A null limit makes the default optimizer
        // take that end from the data.
        if (!Objects.equals(m_min, min)) {
            m_min = min;
            onStateChange();
        }
    }
    
    /**
     * This method gets the minimum value on the axis.
     * 
     * @return	The current minimum value on the axis.
     */
    public final Double getMinimum() {
        return m_min;
    }

    /**
     * This method sets the maximum on the axis.
     * 
     * @param max The new maximum value.
     */
    public void setMaximum(Double max) {
        if (!Objects.equals(m_max, max)) {
            m_max = max;
            onStateChange();
        }
    }

    /**
     * This method gets the maximum on the axis.
     * 
     * @return	The current maximum value on the axis.
     */
    public final Double getMaximum() {
        return m_max;
    }

    /**
     * This method sets the distance between each tick on the axis.
     * 
     * @param distance The new tick distance.
     */
    public void setTickDistance(Double distance) {
        // Objects.equals handles null on either side.
        if (!Objects.equals(m_tickDistance, distance)) {
            m_tickDistance = distance;
            onStateChange();
        }
    }

    /**
     * This method gets the distance between each tick on the axis.
     * 
     * @return	The distance between two ticks next to each other.
     */
    public final Double getTickDistance() {
        return m_tickDistance;
    }

    /**
     * This method sets the axis multiplier.
     * 
     * @param multiplier	The new multiplier.
     */
    public void setMultiplier(double multiplier) {
        // Notifies on every call, even when the value is unchanged.
        if (multiplier <= 0.0) {
            throw new IllegalArgumentException("Chart axis multiplier must be a non-zero positive value");
        }
        m_multiplier = multiplier;
        onStateChange();
    }
    
    /**
     * This method gets the axis multiplier.
     * 
     * @return	The current multiplier.
     */
    public final double getMultiplier() {
        return m_multiplier;
    }
      
    /**
     * This method sets the formatting options to be used on the axis.
     * 
     * @param format The new format to be used.
     */
    public void setNumberFormat(NumberFormat format) {
        if (!Objects.equals(m_format, format)) {
            m_format = format;
            // A null format removes the formatter from the base axis.
            super.setFormatter(m_format != null ? m_formatter : null); 
            onStateChange();
        }
    }
    
    /**
     * This method gets the formatting options to be used on the axis.
     * 
     * @return	The numbering format for the axis.
     */
    public final NumberFormat getNumberFormat() {
        return m_format;
    }
    
    /**
     * This method sets the optimiser object to be used to optimise the chart parameters.
     * 
     * @param optimizer	The new optimizer.
     */
    public void setOptimizer(Optimizer optimizer) {
        // Identity comparison, so an equal but distinct optimizer still counts as a change.
        if (m_optimizer != optimizer) {
            m_optimizer = optimizer;
            onStateChange();
        }
    }

    /**
     * This method gets the optimiser object to be used to optimise the chart parameters.
     * 
     * @return		The current optimizer.
     */
    public final Optimizer getOptimizer() {
        return m_optimizer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Renderer<?> createRenderer(Chart<?> chart) {
        return new NumericalAxisRenderer(this);
    }
}
