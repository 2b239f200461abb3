/*
 * Holds the ux3 dialog window stylesheet and five dialog icons in one generated ClientBundle. Only
 * css() is public, and the bundle field is private, so the icons are reached through
 * ResourceBundle rather than through this class.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;

/**
 * Resources for the dialog window with the ux3 theme
 */
public class DialogWindowResources implements Theme.VoidResources {
    
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the dialog window
     */
    public interface ResourceBundle extends ClientBundle {
        @Source("css/DialogWindow.css")
        CssResource css();
        
        /**
         * The generic, error, warning and confirmation icons set flipRtl, so they are mirrored
         * horizontally in right-to-left locales.
         */
        @Source("images/dialogbox/icn_generic.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icn_generic();
        
        @Source("images/dialogbox/icn_error.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icn_error();
        
        @Source("images/dialogbox/icn_warning.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icn_warning();
        
        @Source("images/dialogbox/icn_confirmation.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icn_confirmation();
        
        /**
         * Unlike the four icons above, information has no ImageOptions, so it keeps the same
         * orientation in right-to-left layouts.
         */
        @Source("images/dialogbox/icn_information.png")
        ImageResource icn_information();
    }
}
