package com.branerix.component.client.widgets.chart;

import com.branerix.component.client.widgets.chart.marker.CircleMarker;
import com.branerix.component.client.widgets.chart.marker.CrossMarker;
import com.branerix.component.client.widgets.chart.marker.DiamondMarker;
import com.branerix.component.client.widgets.chart.marker.PlusMarker;
import com.branerix.component.client.widgets.chart.marker.SquareMarker;
import com.branerix.component.client.widgets.chart.marker.TriangleMarker;

import org.vectomatic.dom.svg.OMSVGSVGElement;

/**
 * Shape drawn at the data points of a series.
 */
public interface Marker {

    /** No marker. */
    public static final Marker NONE = null;
    
    /**
     * Shared constants. A series using NONE holds null, so callers must check for it before
     * calling createMarker.
     */
    public static final Marker SQUARE = new SquareMarker();
    
    public static final Marker DIAMOND = new DiamondMarker();
    
    public static final Marker TRIANGLE = new TriangleMarker();
    
    public static final Marker CIRCLE = new CircleMarker();
    
    public static final Marker CROSS = new CrossMarker();
    
    public static final Marker PLUS = new PlusMarker();
    
    /**
     * Creates the SVG element for this marker.
     * 
     * @param className	The style class name.
     * 
     * @return	The marker element.
     */
    OMSVGSVGElement createMarker(String className);
}
