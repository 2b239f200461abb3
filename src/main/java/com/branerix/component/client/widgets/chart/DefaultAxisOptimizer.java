/*
 * Computes rounded axis limits and a tick distance for a numerical axis, choosing a linear or a
 * logarithmic strategy from the axis type. optimize turns the axis length in pixels into a tick
 * budget. The linear path scales the smallest fitting candidate from the distance table by a power
 * of ten and widens whichever limits the axis leaves unset to whole multiples of that distance.
 * The logarithmic path snaps both limits outward to powers of ten and spaces ticks by whole
 * decades. The text ruler is not used.
 */
package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.TextRuler;

/**
 * Default optimizer that picks rounded axis limits and tick distances.
 */
public class DefaultAxisOptimizer implements NumericalAxis.Optimizer {

    private static final double MIN_TICK_DISTANCE = 50.0;

    /** Candidate tick distances, relative to the power-of-ten unit. */
    private static final double[] BEAUTIFUL_DISTANCES = new double[] {
        0.05, 0.10, 0.15,  0.20, 0.25, 0.30, 0.35, 0.40, 0.45, 0.50, 0.55,  0.60, 0.65, 0.70, 0.75, 0.80, 0.85, 0.90, 0.95,  1.00
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public Result optimize(NumericalAxis axis, Range data, double axisLength, TextRuler ruler) {
        // One tick per 50 pixels, never fewer than one; for example a length of 230 gives
        // floor(4.6) = 4 ticks, and a length of 30 gives 0, which is raised to 1.
        int maxTickCount = Math.max(1, (int) Math.floor(axisLength / MIN_TICK_DISTANCE));
        switch (axis.getType()) {
            case LOGARITHMIC:
                return beautifyLogarithmicRange(axis, data, maxTickCount);
            // default sits above LINEAR, so any other type falls through to the linear strategy.
            default:
            case LINEAR:
                return beautifyLinearRange(axis, data, maxTickCount);
        }
    }

    private static Result beautifyLinearRange(NumericalAxis axis, Range data, int maxTickCount) {
        assert maxTickCount > 0;
        Double axisMin = axis.getMinimum();
        Double axisMax = axis.getMaximum();
        // A limit set on the axis wins over the data range; only the unset side follows the data.
        double min = axisMin != null ? axisMin.doubleValue() : data.getMin();
        double max = axisMax != null ? axisMax.doubleValue() : data.getMax();
        double range = (max - min);
        assert range >= 0.0;
        double tickDistance;
        // A near-zero range skips the rounding and keeps the limits as they are, which also keeps
        // log10 away from zero or negative values.
        if (range > 1e-7) {
            double minTickDistance = range / maxTickCount;
            // unit is the smallest power of ten at or above the minimum tick distance, so the
            // ratio passed on lies in (0.1, 1]; for example range 230 with 4 ticks gives 57.5,
            // unit 100, ratio 0.575, candidate 0.60 and a tick distance of 60.
            double unit = Math.pow(10.0, Math.ceil(Math.log10(minTickDistance)));
            // A range to fit exists only when both limits are fixed, because then the limits
            // cannot move and the tick distance has to divide the range.
            Double rangeToFit = (axisMin != null) & (axisMax != null) ? Double.valueOf(range) : null;
            boolean doubleLimit = (axisMin != null) && (axisMax != null);
            tickDistance = unit * beautifyLinearTickDistance(minTickDistance / unit, rangeToFit, unit, doubleLimit);
            assert (tickDistance >= minTickDistance);
            if (axisMin == null && axisMax == null) {
                // With both limits free, they move outward to tick multiples; data 3..233 with
                // distance 60 becomes 0..240.
                min = Math.floor(min / tickDistance) * tickDistance;
                max = Math.ceil(max / tickDistance) * tickDistance;
            } else if (axisMax == null) {
                // With only the minimum fixed, the maximum is pushed out to a whole number of
                // ticks; min 3, range 230 and distance 60 give ceil(3.83) = 4 ticks, so max
                // becomes 243.
                max = min + Math.ceil(range / tickDistance) * tickDistance;
            } else if (axisMin == null) {
                min = max - Math.ceil(range / tickDistance) * tickDistance;
            }
        } else {
            tickDistance = 1.0;
        }
        return new Result(min, max, tickDistance);
    }

    /**
     * Scans the candidates in ascending order and returns the first one at or above the requested
     * ratio that passes the divisibility check.
     */
    private static double beautifyLinearTickDistance(double minTickDistance, Double rangeToFit, double unit, boolean doubleLimit) {
        assert minTickDistance >= 0.0 && minTickDistance <= 1.0;

        for (int i = 0; i < BEAUTIFUL_DISTANCES.length; ++i) {
            double dst = BEAUTIFUL_DISTANCES[i];
            if (minTickDistance <= dst) {
                if (!doubleLimit) {
                    if (rangeToFit == null || Math.abs(rangeToFit.doubleValue() % dst) < 1e-8) {
                        return dst;
                    }
                } else {
                    // With both limits fixed, the real distance (candidate times unit) must divide
                    // the range within 1e-8; range 70 with ratio 0.175 and unit 100 rejects 20, 25
                    // and 30 and returns 0.35, which is 35.
                    if (Math.abs(rangeToFit.doubleValue() % (dst * unit)) < 1e-8) {
                        return dst;
                    }
                }
            }
        }
        // If no candidate fits, the ratio itself is returned, so the tick count still stays within
        // the budget.
        return minTickDistance;
    }

    private static Result beautifyLogarithmicRange(NumericalAxis axis, Range data, int maxTickCount) {
        Double axisMin = axis.getMinimum();
        Double axisMax = axis.getMaximum();

        // Non-positive explicit limits are ignored in favour of the data, since a logarithm needs
        // positive values.
        double min = (axisMin != null && axisMin.doubleValue() > 0.0) ? axisMin.doubleValue() : data.getMin();
        double max = (axisMax != null && axisMax.doubleValue() > 0.0) ? axisMax.doubleValue() : data.getMax();

        double r = (max - min);
        assert r >= 0.0;
        
        // Limits widen outward to whole decades; min 3 and max 4500 give exponents 0 and 4, that
        // is 1..10000.
        int logMax = (int) Math.ceil(Math.log10(max));
        int logMin = (int) Math.floor(Math.log10(min));

        final double tickDistance;
        if (r > 1e-7 && maxTickCount > 0) {
            int logTickCount = logMax - logMin;
            // Ceiling division of the decade count by the tick budget, then raised until it
            // divides the count evenly so that the last tick lands on the maximum; 5 decades with
            // 2 ticks tries 3 and 4, then takes 5.
            int logTickDistance = Math.max(1, (logTickCount + maxTickCount - 1) / maxTickCount);
            while (logTickCount % logTickDistance != 0) {
                logTickDistance++;
            }
            // The result is a multiplicative step of 10^n between ticks, not a difference.
            tickDistance = Math.pow(10.0, logTickDistance);
        } else {
            tickDistance = 10.0;
        }

        return new Result(Math.pow(10.0, logMin), Math.pow(10.0, logMax), tickDistance);
    }

}
