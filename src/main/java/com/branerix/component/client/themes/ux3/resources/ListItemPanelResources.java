/*
 * Provides the ux3 list item panel stylesheet plus selected and unselected marks in a
 * GWT-generated ClientBundle. Only css() is exposed, so the two images are read through
 * ResourceBundle.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources for the listitem panel with the ux3 theme
 */
public class ListItemPanelResources implements Theme.VoidResources {
    
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the listitem panel
     */
    public interface ResourceBundle extends ClientBundle {
        /**
         * The selected and unselected marks reuse checkbox PNGs that CheckboxResources also names,
         * so editing those files changes both widgets. Both marks are mirrored in right-to-left
         * locales.
         */
        @Source("css/ListItemPanel.css")
        CssResource css();

        /** @return selected */
        @Source("images/checkbox/checkbox_selected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource selected();
        
        /** @return unselected */
        @Source("images/checkbox/checkbox_unselected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource unselected();
    }
}
