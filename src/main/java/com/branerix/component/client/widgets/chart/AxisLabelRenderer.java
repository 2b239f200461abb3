/*
 * Lays out and draws an axis's tick labels and title as SVG text, in two child groups: one for
 * labels and one for the title. Callers set placement, angles, distances and colour, and queue
 * labels with addLabel as fractions along the axis. calculateMargins then works out the room
 * labels and title need around the graph and records the label band height, which render later
 * reads to push the title beyond the labels. render clears both groups and places each text with a
 * translate to its point on the axis line, followed by a matrix from getLabelTransform or
 * getTitleTransform. When the rulers cannot measure, labels get no extra matrix, the title is
 * skipped and margins come out as zero.
 */
package com.branerix.component.client.widgets.chart;

import com.google.gwt.i18n.client.LocaleInfo;
import com.branerix.component.client.math.BoundingBox;
import com.branerix.component.client.math.Line;
import com.branerix.component.client.math.LineSegment;
import com.branerix.component.client.math.Matrix;
import com.branerix.component.client.math.Point;
import com.branerix.component.client.math.Polygon;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.SVGTextRuler;
import com.branerix.component.client.utils.SVGUtils;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.utils.TextRuler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vectomatic.dom.svg.OMSVGElement;
import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGTextElement;

class AxisLabelRenderer extends OMSVGGElement
{
    /**
     * One queued label: its fraction along the axis line passed to render (0 to 1, rounded to four
     * decimals by addLabel) and its text.
     */
    private static final class LabelInfo
    {
        private final double m_position;
        private final String m_text;
        
        public LabelInfo(double position, String text)
        {
            m_position = position;
            m_text = text;
        }
        
        public final double getPosition() { return m_position; }
        public final String getText() { return m_text; }
    }
    
    private static final String STYLENAME = "AxisLabels";
    
    /**
     * Labels are kept in insertion order, and only clear empties this list, so render and
     * calculateMargins walk the same set until then.
     */
    private final List<LabelInfo> m_labels = new ArrayList<LabelInfo>();
    private final OMSVGGElement m_labelContainer = new OMSVGGElement();
    private final OMSVGGElement m_titleContainer = new OMSVGGElement();
    
    /**
     * The label ruler and the title ruler measure text separately; reset re-appends each one to
     * its own group after clearing, so each ruler stays a child of that group across renders.
     */
    private final SVGTextRuler m_labelRuler = new SVGTextRuler();
    private final SVGTextRuler m_titleRuler = new SVGTextRuler();
    
    private Axis.Placement m_axisPlacement = Axis.Placement.BOTTOM;
    private String m_title = "";
    
	private double m_titleAngle = 0;
	private double m_titleDistance = 0;
	private Axis.TitlePosition m_titlePosition = Axis.TitlePosition.HIDDEN;

    private double m_labelAngle = 0;    
    private double m_labelDistance = 0;
    private Color m_labelColor = Color.BLACK;
    
    /**
     * Largest extent of any label away from the axis. calculateMargins computes it and render
     * reads it to place the title, so it keeps its previous value (0 at first) until
     * calculateMargins runs with measuring rulers.
     */
    private double m_labelHeight = 0;
    
    public AxisLabelRenderer()
    {
        setClassNameBaseVal(STYLENAME);
        
        m_labelContainer.setClassNameBaseVal("Labels");
        appendChild(m_labelContainer);
        
        m_titleContainer.setClassNameBaseVal("Title");
        appendChild(m_titleContainer);
        
        clear();
    }
    
    public void setTitle(String title)
    {
        m_title = title;
    }
    
    public void setTitleAngle(double angle)
    {
        m_titleAngle = normalizeAngle(angle);
    }
    
    public void setTitleDistance(double distance)
    {
        m_titleDistance = Math.max(0, distance);
    }
    
    public void setTitlePosition(Axis.TitlePosition position)
    {
        m_titlePosition = position;
    }    

    public void setLabelColor(Color color)
    {        
        m_labelColor = color;
    }
    
    public void setLabelAngle(double angle)
    {
        // normalizeAngle maps any radian value into [-π, π), the range that getLabelTransform's
        // angle cases are built on.
        m_labelAngle = normalizeAngle(angle);
    }
    
    public void setLabelDistance(double distance)
    {
        // A negative distance is clamped to 0, so labels are never pulled across the axis line.
        m_labelDistance = Math.max(0, distance);
    }
    
    public void setAxisPlacement(Axis.Placement placement)
    {
        assert(placement != null);
        m_axisPlacement = placement;
    }
    
    public void setAttached(boolean attached)
    {
    	m_labelRuler.setAttached(attached);
    	m_titleRuler.setAttached(attached);
    }
    
    public TextRuler getTextRuler()
    {
        return m_labelRuler;
    }
    
    /**
     * Resets the labels
     */
    public void clear()
    {
        m_labels.clear();
    }
    
    public void addLabel(double position, String text)
    {
        // round the position so equivalent positions compare equal (despite rounding errors)
        position = (double)Math.round(position * 10000) / 10000;
        // The check runs after rounding, so 1.00000004 becomes 1.0 and passes, and 0.333333 is
        // stored as 0.3333.
        assert(position >= 0 && position <= 1);
        assert(text != null);
        
        m_labels.add(new LabelInfo(position, text));
    }
    
    public void render(LineSegment line)
    {
        assert(line != null);
        
        // Each reset empties a group and puts its ruler back, so repeated renders replace old text
        // instead of piling it up.
        reset(m_labelContainer, m_labelRuler);
        reset(m_titleContainer, m_titleRuler);
                
        // render labels
        if (m_labelColor.isValid())
        {
        	// The fill is set on the group, so every label text inherits the colour; an invalid
        	// colour skips drawing the labels altogether.
        	m_labelContainer.getStyle().setSVGProperty("fill", m_labelColor.toCssString());
        	
            for (LabelInfo label : m_labels)
            {
                Point p = line.getPosition(label.getPosition());
                String text = label.getText();
                
                // The translate moves the origin to the label's point on the axis. The matrix then
                // shifts the text so its chosen anchor sits there, rotates it and pushes it
                // m_labelDistance away from the axis.
                String transform = "translate(" + p.getX() + " " + p.getY() + ") " + getSVGTransform(getLabelTransform(text));
                OMSVGTextElement elem = new OMSVGTextElement();
                elem.setAttribute("transform", transform);
                SVGUtils.setElementText(elem, text);
                m_labelContainer.appendChild(elem);
            }
        }
        
        // render title
        if (m_titleRuler.canMeasure() && (m_titlePosition != Axis.TitlePosition.HIDDEN))
        {
            // The title is measured unrotated, then its box goes through the same
            // centre-and-rotate matrix used to draw it, which gives the rotated extent used for
            // the offsets below.
            BoundingBox bounds = m_titleRuler.measureText(m_title);
            Matrix transform = getTitleTransform(bounds);
            bounds = bounds.transform(transform);
            
            // This is the distance from the axis to the inner edge of the title: the label band
            // from calculateMargins plus the title gap. Adding half the rotated title size then
            // centres the title beyond it; for example, label height 12, distance 4 and title
            // height 10 on a BOTTOM axis put the title's centre 21 below the axis.
            double m_axisOffset = m_labelHeight + m_titleDistance;
        			
            double x = 0, y = 0;
            
            // length is the title's extent along the axis (its width for horizontal axes, its
            // height for vertical ones) and keeps START and END titles within the segment.
            double length;
            switch (m_axisPlacement)
            {
            case RIGHT:
                x += m_axisOffset + (bounds.getWidth() / 2);
                length = bounds.getHeight();
                break;
                
            case TOP:
                y -= m_axisOffset + (bounds.getHeight() / 2);
                length = bounds.getWidth();
                break;
                
            case BOTTOM:
                y += m_axisOffset + (bounds.getHeight() / 2);
                length = bounds.getWidth();
                break;
                
            // Any other placement puts the title on the negative x side of the axis, mirroring
            // RIGHT.
            default:
                x -= m_axisOffset + (bounds.getWidth() / 2);
                length = bounds.getHeight();
            }
            
            Point dir = line.getDirection();
            
            Point anchor;
            switch (m_titlePosition)
            {
            // START and END move the title centre in from that endpoint by half its along-axis
            // length, stepping along line.getDirection(). Every other position centres the title
            // at the segment midpoint.
            case START:
                anchor = line.getFrom().add(dir.multiply(length / 2));
                break;
                
            case END:
                anchor = line.getTo().subtract(dir.multiply(length / 2));
                break;
                
            default:
                anchor = line.getPosition(0.5);
            }
            
            x += anchor.getX();
            y += anchor.getY();
            
            OMSVGTextElement elem = new OMSVGTextElement();
            elem.setAttribute("transform", "translate(" + x + " " + y + ") " + getSVGTransform(transform));
            SVGUtils.setElementText(elem, m_title);
            m_titleContainer.appendChild(elem);
        }
    }
    
    private Matrix getLabelTransform(String text)
    {
        assert(text != null);
        
        // Without a measuring ruler the label gets an identity matrix, so its text origin sits
        // directly on the axis point.
        if (!m_labelRuler.canMeasure())
        {
        	return Matrix.identity();
        }
        
        return getLabelTransform(m_labelRuler.measureText(text));
    }
    
    private boolean isRTL()
    {
    	return LocaleInfo.getCurrentLocale().isRTL();
    }
    
    /**
     * Picks an anchor point on the label's unrotated bounding box, based on the angle and the
     * placement. It then builds a product of: a translate by minus the anchor, a rotation, a shift
     * of m_labelDistance away from the axis, and an x mirror in right-to-left locales. The cases
     * cover 0, ±π and ±π/2 within 1e-6, plus the four open quadrants between them, which together
     * span normalizeAngle's range.
     */
    private Matrix getLabelTransform(BoundingBox bounds)
    {
        double px, py;
        
        double eps = 1e-6d;
        // Horizontal text: a BOTTOM axis anchors at the top centre (minY, since SVG y grows
        // downward), so the label hangs below the line. TOP uses the bottom centre, and side axes
        // use the vertical middle of the edge nearer the axis.
        if (Math.abs(m_labelAngle) < eps)
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getCenterY();
                break;
                    
            case TOP:
                px = bounds.getCenterX();
                py = bounds.getMaxY();
                break;
                
            case BOTTOM:
                px = bounds.getCenterX();
                py = bounds.getMinY();
                break;
                
            default:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getCenterY();
            }
        }
        else if (Math.abs(m_labelAngle % Math.PI) < eps)
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getCenterY();
                break;
                    
            case TOP:
                px = bounds.getCenterX();
                py = bounds.getMinY();
                break;
                
            case BOTTOM:
                px = bounds.getCenterX();
                py = bounds.getMaxY();
                break;
                
            default:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getCenterY();
            }
        }
        else if (Math.abs(m_labelAngle - (Math.PI/2)) < eps)
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = bounds.getCenterX();
                py = bounds.getMaxY();
                break;
                    
            case TOP:
                px = bounds.getMaxX();
                py = bounds.getCenterY();
                break;
                
            case BOTTOM:
                px = bounds.getMinX();
                py = bounds.getCenterY();
                break;
                
            default:
                px = bounds.getCenterX();
                py = bounds.getMinY();
            }
        }
        else if (Math.abs(m_labelAngle + (Math.PI/2)) < eps)
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = bounds.getCenterX();
                py = bounds.getMinY();
                break;
                    
            case TOP:
                px = bounds.getMinX();
                py = bounds.getCenterY();
                break;
                
            case BOTTOM:
                px = bounds.getMaxX();
                py = bounds.getCenterY();
                break;
                
            default:
                px = bounds.getCenterX();
                py = bounds.getMaxY();
            }
        }
        else if ((m_labelAngle > 0) && (m_labelAngle < Math.PI/2))
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getMaxY();
                break;
                    
            case TOP:
                px = bounds.getMaxX();
                py = bounds.getMaxY();
                break;
                
            case BOTTOM:
                px = bounds.getMinX();
                py = bounds.getMinY();
                break;
                
            default:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getMinY();
            }
        }
        else if ((m_labelAngle > Math.PI/2) && (m_labelAngle < Math.PI))
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getMaxY();
                break;
                    
            case TOP:
                px = bounds.getMaxX();
                py = bounds.getMinY();
                break;
                
            case BOTTOM:
                px = bounds.getMinX();
                py = bounds.getMaxY();
                break;
                
            default:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getMinY();
            }
        }
        else if ((m_labelAngle > -Math.PI/2) && (m_labelAngle < 0))
        {
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getMinY();
                break;
                    
            case TOP:
                px = bounds.getMinX();
                py = bounds.getMaxY();
                break;
                
            case BOTTOM:
                px = bounds.getMaxX();
                py = bounds.getMinY();
                break;
                
            default:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getMaxY();
            }
        }
        else
        {
            // Only the open interval (-π, -π/2) remains once normalizeAngle has run and the
            // earlier cases have failed.
            assert((m_labelAngle > -Math.PI) && (m_labelAngle < -Math.PI/2));
            
            switch (m_axisPlacement)
            {
            case RIGHT:
                px = isRTL() ? bounds.getMinX() : bounds.getMaxX();
                py = bounds.getMinY();
                break;
                    
            case TOP:
                px = bounds.getMinX();
                py = bounds.getMinY();
                break;
                
            case BOTTOM:
                px = bounds.getMaxX();
                py = bounds.getMaxY();
                break;
                
            default:
                px = isRTL() ? bounds.getMaxX() : bounds.getMinX();
                py = bounds.getMaxY();
            }
        }
        
        // This offset pushes the label outward by m_labelDistance: down for BOTTOM, up for TOP and
        // sideways for the other placements, with the sideways sign flipped in right-to-left
        // locales.
        double tx, ty;
        switch (m_axisPlacement)
        {
        case RIGHT:
            tx = isRTL() ? -m_labelDistance : m_labelDistance;
            ty = 0;
            break;
                
        case TOP:
            tx = 0;
            ty = -m_labelDistance;
            break;
                
        case BOTTOM:
            tx = 0;
            ty = m_labelDistance;
            break;
                
        default:
            tx = isRTL() ? m_labelDistance : -m_labelDistance;
            ty = 0;
        }
        
        // In right-to-left locales x is mirrored, so the side-axis anchor and offset choices above
        // swap min and max X under isRTL.
        int scaleValue = isRTL() ? -1 : 1;
        return Matrix.translation(-px, -py).multiply(Matrix.rotation(m_labelAngle)).multiply(Matrix.translation(tx, ty)).multiply(Matrix.scale(scaleValue, 1));
    }
	
	/**
	 * Centres the title box on the origin and rotates it by m_titleAngle, mirroring x in
	 * right-to-left locales; render supplies the translate to the final spot.
	 */
	private Matrix getTitleTransform(BoundingBox bounds)
	{
	    int scaleValue = isRTL() ? -1 : 1;
        return Matrix.translation(-bounds.getCenterX(), -bounds.getCenterY()).multiply(Matrix.rotation(m_titleAngle)).multiply(Matrix.scale(scaleValue, 1));
	}
	
	/**
	 * Returns the margins (left, top, right, bottom) the labels and title need for an axis of the
	 * given length, and stores the label band height that render uses. Each label limits the pair
	 * (left margin pL, right margin pR): on the shrunk axis of length − pL − pR, the label at
	 * fraction x needs wL of room before it and wR after it. The allowed pairs start as the
	 * triangle pL, pR ≥ 0, pL + pR ≤ length, each label cuts it, and the vertex with the smallest
	 * sum wins.
	 */
	public AxisRenderer.Margins calculateMargins(double length)
	{	    
        if (m_labelRuler.canMeasure() && m_titleRuler.canMeasure())
        {
        	// calculate the search space for the axis intersection
            Polygon searchSpace = new Polygon(Arrays.asList(
            		new Point(0, 0),
            		new Point(length, 0),
            		new Point(0, length)));
            
            double max_height = 0;
            
        	if (m_labelColor.isValid())
            {
	            // calculate the space required to render the labels
	            for (LabelInfo label : m_labels)
	            {
	                BoundingBox bounds = m_labelRuler.measureText(label.getText());
	                bounds = bounds.transform(getLabelTransform(bounds));
	                
	                // wL and wR are how far the transformed box reaches before and after its
	                // anchor along the axis, and h is how far it reaches away from the axis. Side
	                // axes read y for the along-axis extents because their lines run vertically.
	                double wL, wR, h;
	                switch (m_axisPlacement)
	                {
	                case RIGHT:
	                    wL = bounds.getMaxY();
	                    wR = -bounds.getMinY();
	                    h = bounds.getMaxX();
	                    break;
	                    
	                case TOP:
	                    wL = -bounds.getMinX();
	                    wR = bounds.getMaxX();
	                    h = -bounds.getMinY();
	                    break;
	                    
	                case BOTTOM:
	                    wL = -bounds.getMinX();            
	                    wR = bounds.getMaxX();
	                    h = bounds.getMaxY();
	                    break;
	                    
	                default:
	                    wL = bounds.getMaxY();
	                    wR = -bounds.getMinY();
	                    h = -bounds.getMinX();
	                }
	                
	                // remove the label box from the search space
	                
	                if (searchSpace != null)
	                {
                		wL = Math.max(0, wL);
                		wR = Math.max(0, wR);
	    
		                // A label at least as wide as the whole axis cannot fit under any margins,
		                // so it adds no limit, though its height still counts.
		                if ((wL + wR) < length)
		                {
		                	// same as axis line but offset by the bounding box
		                	
		                	double x = label.getPosition();
			                // Along direction (x, 1−x) the expression pL(1−x) − x·pR stays
			                // constant, so each bound line holds the label's offset from one end
			                // fixed. For example, x = 0 and wL = 20 on length 100 gives the line
			                // through (20, 80) with direction (0, 1), which is pL = 20.
			                Point dir = new Point(x, 1-x).normalize();
			                
		                	Line upper_bound = new Line(new Point(wL, length - wL), dir);
		                	// Each intersect keeps one side of the line, and the boolean chooses
		                	// which side. An empty result is null, which stops further cutting and
		                	// leaves both margins at 0.
		                	searchSpace = searchSpace.intersect(upper_bound, false);
		                	if (searchSpace != null)
		                	{
		                		Line lower_bound = new Line(new Point(length - wR, wR), dir);
		                		searchSpace = searchSpace.intersect(lower_bound, true);
		                	}
		                }
	                }
	                
	                max_height = Math.max(max_height, h);
	            }
            }
            
            // The value is stored before the title gap is added, so render gets only the label
            // band.
            m_labelHeight = max_height;
            
            double pL = 0;
            double pR = 0;
	        if (searchSpace != null)
            {
            	// Both start at MAX_VALUE, and their sum overflows to infinity, so the first
            	// finite vertex always compares smaller.
            	pL = Double.MAX_VALUE;
            	pR = Double.MAX_VALUE;
            
            	for (Point p : searchSpace.getPoints())
            	{                    	
                    // choose the point that gives the minimum left&right sum
                    if ((p.getX() + p.getY()) < (pL + pR))
                    {
                    	pL = p.getX();
                    	pR = p.getY();
                    }
            	}
            }

            double titleWidth = 0;
            double titleHeight = 0;
            
            // The title counts only when it is shown and non-empty, and its gap is added to the
            // band here rather than to m_labelHeight.
            if ((m_titlePosition != Axis.TitlePosition.HIDDEN) && StringUtils.isNotEmpty(m_title))
            {
                BoundingBox bounds = m_titleRuler.measureText(m_title);
                bounds = bounds.transform(getTitleTransform(bounds));
                
                titleWidth = bounds.getWidth();
                titleHeight = bounds.getHeight();
                
                max_height += m_titleDistance;
            }
	        
            // The axis line for side placements runs from bottom to top, so pL becomes the bottom
            // margin and pR the top; the label band plus title width goes on the axis's own side.
            switch (m_axisPlacement)
            {
            case RIGHT:
            	return new AxisRenderer.Margins(0, pR, titleWidth + max_height, pL);
                
            case TOP:
            	return new AxisRenderer.Margins(pL, max_height + titleHeight, pR, 0);
                
            case BOTTOM:
            	return new AxisRenderer.Margins(pL, 0, pR, max_height + titleHeight);
                
            default:
                return new AxisRenderer.Margins(titleWidth + max_height, pR, 0, pL);  
            }
        }
        
        // Without measuring rulers no space is reserved, and m_labelHeight keeps its previous
        // value.
        return new AxisRenderer.Margins(0, 0, 0, 0);
	}
    
    /**
     * Maps any angle in radians into [-π, π): for example π gives -π, 3π/2 gives -π/2 and -3π/2
     * gives π/2. Adding 3π after the first remainder makes the value positive, since Java's %
     * keeps the sign of the dividend.
     */
    private static double normalizeAngle(double angle)
    {
        double t = Math.PI;
        return (((angle % (2*t)) + (3*t)) % (2*t)) - t;
    }
	
	/**
	 * Removes every child of the container, then appends the given elements back.
	 */
	private static void reset(OMSVGGElement container, OMSVGElement ... elements)
	{
        while (container.hasChildNodes())
        {
	        container.removeChild(container.getFirstChild());
        }
        
        for (OMSVGElement element : elements)
        {
        	container.appendChild(element);
        }
	}
    
    /**
     * Writes the matrix as an SVG matrix(a b c d e f) transform string with space-separated
     * values.
     */
    private static String getSVGTransform(Matrix m)
    {        
		assert(m != null);
		return "matrix(" + m.getA() + " " + m.getB() + " " + m.getC() + " " + m.getD() + " " + m.getE() + " " + m.getF() + ")";
    }
}
