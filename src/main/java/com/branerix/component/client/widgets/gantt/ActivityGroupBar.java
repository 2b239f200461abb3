/*
 * Draws a group activity as one bar div plus two marker divs, pinned at 0% and 100% of the
 * widget's width. The bar and marker colors come from the legend map that the constructor is
 * given. The constructor appends all three elements and then calls update, which runs the base
 * update and recolors from the activity's legend. setColor paints the legend pattern onto the bar
 * and a darker shade onto the marker borders.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.shared.Schedule;

import java.util.Map;

public class ActivityGroupBar extends ActivityBar {

	private final static String STYLENAME = "ActivityGroupBar"; 
	
	private final Element m_bar = DOM.createDiv();
	private final Element m_leftMarker = DOM.createDiv();
	private final Element m_rightMarker = DOM.createDiv();
	
	private final Map<String, Schedule.Legend> m_legends;
	
    public ActivityGroupBar(String id, Schedule.Activity activity, int rowHeight, Map<String, Schedule.Legend> legends) {
        super(id, activity, rowHeight);
        
        super.setStylePrimaryName(STYLENAME);
        setNonSelectableStyleNames();
        
        // Must be assigned before update runs at the end of the constructor, because update reads
        // m_legends.
        m_legends = legends;
        
    	// Create the bar
        m_bar.addClassName("Bar");
        getElement().appendChild(m_bar);

        // Create the left marker triangle
        m_leftMarker.addClassName("Marker");
        m_leftMarker.addClassName("Left");
        
        // Create the right marker triangle
        m_rightMarker.addClassName("Marker");
        m_rightMarker.addClassName("Right");

        m_leftMarker.getStyle().setLeft(0, Style.Unit.PCT);
        m_rightMarker.getStyle().setLeft(100, Style.Unit.PCT);
        
        getElement().appendChild(m_leftMarker);
        getElement().appendChild(m_rightMarker);

        // Runs last so that m_bar and both markers are already attached when setColor styles them.
        update();
    }    
    
    @Override
    protected Element getBar() {
    	// The bar div is exposed through this override so the base class works on it rather than
    	// on the outer element.
    	return m_bar;
    }
    
    @Override
    public void update() {
        super.update();
        setColor(getPattern(m_legends, getActivity().getLegend()));
    }
    
	private void setColor(Color color) {
		Pattern.setPatternOnElement(color, m_bar);

		// Markers use the legend color scaled by 0.8, a darker shade than the bar. Only the
		// left/top borders of the left marker and the right/top borders of the right marker are
		// recolored.
		String mkColor = color.multiply(0.8).toCssString();
		m_leftMarker.getStyle().setProperty("borderLeftColor", mkColor);
		m_leftMarker.getStyle().setProperty("borderTopColor", mkColor);
		m_rightMarker.getStyle().setProperty("borderRightColor", mkColor);
		m_rightMarker.getStyle().setProperty("borderTopColor", mkColor);
	}
	
    @Override
    public void setId(String id) {
        getElement().setId(id);
    }

    @Override
    public String getId() {
        return getElement().getId();
    }
}
