/*
 * Base class for SVG axis renderers. It holds the axis being drawn and its placement (bottom by
 * default), and supplies geometry and line styling shared by subclasses. getAxisLine turns a 0–1
 * position across the graph area into the axis segment, renderGridline draws one gridline at a
 * fraction of the area, and setLineStyle applies or suppresses stroke attributes. Subclasses
 * implement update, which returns the Margins the axis needs, plus render, value-range lookup and
 * origin position.
 */
package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.math.LineSegment;
import com.branerix.component.client.math.Point;
import com.branerix.component.client.math.Range;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.SVGUtils;

import java.util.Collection;
import java.util.List;

import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGRect;

public abstract class AxisRenderer<T, A extends Axis<T>> extends OMSVGGElement
{
	private final A m_axis;
    private Axis.Placement m_placement = Axis.Placement.BOTTOM;
    
	protected AxisRenderer(A axis)
	{
		m_axis = axis;
	}
	
	protected final A getAxis() { return m_axis; }
    
    /**
     * Space to reserve on each side of the graph area, given in left, top, right, bottom order.
     */
    public static final class Margins
    {
        private final double m_left;
        private final double m_top;
        private final double m_right;
        private final double m_bottom;
        
        public Margins(double left, double top, double right, double bottom)
        {
            m_left = left;
            m_top = top;
            m_right = right;
            m_bottom = bottom;
        }
        
        public final double getLeft() { return m_left; }
        public final double getTop() { return m_top; }
        public final double getRight() { return m_right; }
        public final double getBottom() { return m_bottom; }
    }
    
	/**
	 * position places the axis across the area, measured from the edge that matches the placement:
	 * from the right for RIGHT, from the top for TOP, from the bottom for BOTTOM and from the left
	 * otherwise. For example, x 10, width 200 and position 0.25 give x 60 in the default case and
	 * x 160 for RIGHT. Vertical segments run from the bottom edge up, and horizontal ones run left
	 * to right.
	 */
	protected final LineSegment getAxisLine(OMSVGRect graphArea, double position)
	{
        switch (m_placement)
        {
        case RIGHT:
            {
                double x = graphArea.getMaxX() - (position * graphArea.getWidth());
                return new LineSegment(new Point(x, graphArea.getMaxY()), new Point(x, graphArea.getY()));
            }

        case TOP:
            {
                double y = graphArea.getY() + (position * graphArea.getHeight());
                return new LineSegment(new Point(graphArea.getX(), y), new Point(graphArea.getMaxX(), y));
            }

        case BOTTOM:
            {
                double y = graphArea.getMaxY() - (position * graphArea.getHeight());
                return new LineSegment(new Point(graphArea.getX(), y), new Point(graphArea.getMaxX(), y));
            }

        default:
            {
                double x = graphArea.getX() + (position * graphArea.getWidth());
                return new LineSegment(new Point(x, graphArea.getMaxY()), new Point(x, graphArea.getY()));                    	
            }
        }		
	}
	
	/**
	 * Horizontal axes get vertical gridlines at position across the width from the left; all other
	 * placements get horizontal ones at position up from the bottom. Nothing is drawn for an
	 * invalid colour or a null dash type.
	 */
	protected void renderGridline(OMSVGRect graphArea, double position, OMSVGGElement gridlineContainer)
	{
        Color color = m_axis.getGridLineColor();
        LineStyle lineStyle = m_axis.getGridLineStyle();
        if (color.isValid() && (lineStyle.getDashType() != null))
        {
        	OMSVGLineElement line = new OMSVGLineElement();
        	
            switch (m_placement)
            {
            case TOP:
            case BOTTOM:
                double x = graphArea.getX() + position * graphArea.getWidth();
                SVGUtils.setLinePoints(line, x, graphArea.getY(), x, graphArea.getMaxY());
                break;

            default:
                double y = graphArea.getMaxY() - position * graphArea.getHeight();
                SVGUtils.setLinePoints(line, graphArea.getX(), y, graphArea.getMaxX(), y);
                break;
            }
            
            setLineStyle(line, color, lineStyle);
            gridlineContainer.appendChild(line);
        }
	}
	
	/**
	 * Returns true after setting the stroke, dash pattern and width. A NONE dash or an invalid
	 * colour instead sets the stroke to none and returns false, so the line element exists but
	 * draws nothing.
	 */
	protected static boolean setLineStyle(OMSVGLineElement line, Color color, LineStyle style)
	{
		assert(color != null);
		assert(style != null);
		
		DashType dashType = style.getDashType();
		
		if (dashType != DashType.NONE && color.isValid())
		{
			line.setAttribute("stroke", color.toCssString());
			line.setAttribute("stroke-dasharray", dashType.getPattern());
			line.setAttribute("stroke-width", String.valueOf(style.getWidth()));
			
			return true;
		}
		

		line.setAttribute("stroke", "none");
		
		return false;
	}
    
    public void setPlacement(Axis.Placement placement)
    {
        m_placement = placement;
    }
    
    public final Axis.Placement getPlacement()
    {
        return m_placement;
    }
    
    public void setAttached(boolean attached)
    {
    	// default: do nothing
    }
    
    public abstract Margins update(
		double length,
		List<Series<?, ?>> series,
		Collection<? extends T> data);
    
    public abstract void render(OMSVGRect graphArea, OMSVGGElement gridlineContainer, double position);
    
    public abstract Range getValueRange(Series<?, ?> series, int index, T value);
    
    public abstract double getOriginPosition();
}
