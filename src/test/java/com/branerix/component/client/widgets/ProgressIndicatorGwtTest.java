/*
 * Checks the DOM of ProgressIndicator. Its first child element is a label whose text reads "N%
 * completed" and whose id is the widget id plus "-label". The first child of the label's next
 * sibling is a bar whose CSS width is the percentage.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.RootPanel;

public class ProgressIndicatorGwtTest extends GWTTestCase {

    @Override
    public String getModuleName() {
        return "com.branerix.component.Component";
    }

    public void testProgressShowsTextAndBarWidth() {
        ProgressIndicator indicator = new ProgressIndicator();
        RootPanel.get().add(indicator);
        indicator.setId("upload");
        Element label = indicator.getElement().getFirstChildElement();
        assertEquals("0% completed", label.getInnerText());
        indicator.setProgress(40);

        assertEquals("upload-label", label.getId());
        assertEquals("40% completed", label.getInnerText());
        Element bar = label.getNextSiblingElement().getFirstChildElement();
        assertEquals("40%", bar.getStyle().getWidth());
    }
}
