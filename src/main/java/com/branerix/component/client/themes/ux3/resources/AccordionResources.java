/*
 * Gives the accordion its ux3 stylesheet. GWT.create builds the ResourceBundle implementation at
 * compile time, and css() returns that bundle's one CssResource.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources for the accordion with the ux3 theme
 */
public class AccordionResources implements Theme.VoidResources {
    
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the accordion
     */
    public interface ResourceBundle extends ClientBundle {
        /**
         * The path is resolved against this interface's package, and a missing file fails the GWT
         * compile rather than failing at run time.
         */
        @Source("css/Accordion.css")
        CssResource css();
    }
}
