/*
 * Gathers the ux3 stylesheet and four image-field icons into one GWT-generated ClientBundle. css()
 * exposes the stylesheet, and images() returns the bundle as ImageField.Resources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.ImageField;

/**
 * Resources for the image field with the ux3 theme
 */
public class ImageFieldResources implements Theme.Resources<ImageField.DefaultResources> {
    
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the image field
     */
    public interface ResourceBundle extends ClientBundle, ImageField.Resources {
        @Source("css/ImageField.css")
        CssResource css();

        /**
         * The browse and delete icons come from the image folder and are mirrored in right-to-left
         * locales.
         */
        @Source("images/image/icn_browse.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnBrowse();
        
        @Source("images/image/icn_delete.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnDelete();
        
        /**
         * The processing icon is a GIF taken from the shared core folder, so it is the only icon
         * here that does not sit with the other image-field files.
         */
        @Source("images/core/icn_processing.gif")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnProcessing();
        
        @Source("images/image/icn_missing.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnMissing();
    }

    /**
     * The bundle can be returned directly because ResourceBundle extends ImageField.Resources.
     */
    public ImageField.Resources images() {
        return m_bundle;
    }
}
