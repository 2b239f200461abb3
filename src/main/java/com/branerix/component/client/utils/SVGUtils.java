package com.branerix.component.client.utils;

import org.vectomatic.dom.svg.OMSVGLineElement;
import org.vectomatic.dom.svg.OMSVGPolygonElement;
import org.vectomatic.dom.svg.OMSVGPolylineElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGTextElement;
import org.vectomatic.dom.svg.OMText;

/**
 * Utility class for SVG gestion / convenience functions missing in OMSVG.
 */
public class SVGUtils {

    /**
     * Tests if one rectangle contains the other.
     *
     * @param outer Outer rectangle
     * @param inner Rectangle to be tested for containment inside the other
     * @return True, if the inner rectangle lies entirely within the outer one
     */
    public static boolean containsRect(OMSVGRect outer, OMSVGRect inner) {
        // Edges may coincide, so a rectangle counts as containing itself.
        return (inner.getX() >= outer.getX()) && (inner.getMaxX() <= outer.getMaxX()) &&
                (inner.getY() >= outer.getY()) && (inner.getMaxY() <= outer.getMaxY());
    }

    /**
     * Sets the points of a line.
     *
     * @param line The line to be modified
     * @param x1 X1
     * @param y1 Y1
     * @param x2 X2
     * @param y2 Y2
     */
    public static void setLinePoints(OMSVGLineElement line, double x1, double y1, double x2, double y2) {
        // Coordinates are narrowed to float, the type the SVG length value takes.
        line.getX1().getBaseVal().setValue((float) x1);
        line.getY1().getBaseVal().setValue((float) y1);
        line.getX2().getBaseVal().setValue((float) x2);
        line.getY2().getBaseVal().setValue((float) y2);
    }

    public static void setPolylinePoints(OMSVGPolylineElement polyline, double...points) {
        polyline.setAttribute("points", getPointList(points));
    }

    public static void setPolygonPoints(OMSVGPolygonElement polygon, double...points) {
        polygon.setAttribute("points", getPointList(points));
    }

    /**
     * Values pair up as x,y, so the count must be even. For (0, 0, 10, 5) this gives "0.0,0.0
     * 10.0,5.0 " with a trailing space.
     */
    private static String getPointList(double[] points) {
        StringBuilder pointList = new StringBuilder();

        for (int i=0; i<points.length; i+=2) {
            pointList.append(points[i]).append(",").append(points[i+1]).append(" ");
        }

        return pointList.toString();
    }

    public static void setElementText(OMSVGTextElement textElement, String text) {
        // All children are removed, including any tspan elements, so no earlier text survives.
        while (textElement.hasChildNodes()) {
            textElement.removeChild(textElement.getFirstChild());
        }
        // For empty text the element is left with no children at all.
        if (StringUtils.isNotEmpty(text)) {
            OMText textNode = textElement.getOwnerDocument().createTextNode(text);
            textElement.appendChild(textNode);
        }
    }
}
