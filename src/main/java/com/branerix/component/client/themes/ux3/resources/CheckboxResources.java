/*
 * Maps each checkbox state to a ux3 image, plus a stylesheet, through one generated ClientBundle.
 * images() returns that bundle as Checkbox.Resources, so the widget reads its icons through that
 * interface. The checked, partial and unchecked marks each have enabled, disabled, read-only and
 * focus accessors, and only the checked mark also has a hover image.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.Checkbox;

/**
 * Resources for the checkbox with the ux3 theme
 */
public class CheckboxResources implements Theme.Resources<Checkbox.DefaultResources> {

    /**
     * GWT generates this instance when the object is built, and both css() and images() read from
     * it.
     */
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the checkbox
     */
    public interface ResourceBundle extends ClientBundle, Checkbox.Resources {
        @Source("css/Checkbox.css")
        CssResource css();

        @Source("images/checkbox/checkbox_selected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOnEnabled();

        @Source("images/checkbox/checkbox_selected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOnDisabled();

        @Source("images/checkbox/checkbox_selected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOnReadOnly();

        @Source("images/checkbox/checkbox_selected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOnOver();

        /**
         * Partial enabled, disabled and read-only likewise share one file.
         */
        @Source("images/checkbox/checkbox_partial.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnPartialEnabled();

        @Source("images/checkbox/checkbox_partial.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnPartialDisabled();

        @Source("images/checkbox/checkbox_partial.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnPartialReadOnly();

        /**
         * Each focus state reads its own -focus file, one for each of the three marks.
         */
        @Source("images/checkbox/checkbox_partial-focus.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnPartialFocus();

        @Source("images/checkbox/checkbox_unselected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOffEnabled();

        @Source("images/checkbox/checkbox_unselected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOffDisabled();

        @Source("images/checkbox/checkbox_unselected.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOffReadOnly();

        @Source("images/checkbox/checkbox_unselected-focus.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOffFocus();

        @Source("images/checkbox/checkbox_selected-focus.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource icnOnFocus();
    }

    /**
     * Returning the bundle itself works because ResourceBundle extends Checkbox.Resources, so the
     * generated class implements each image accessor.
     */
    public Checkbox.Resources images() {
        return m_bundle;
    }
}
