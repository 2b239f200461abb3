/*
 * Bundles the ux3 stylesheet and the trigger-button icon for DateInputField into one GWT-generated
 * ClientBundle. css() exposes the stylesheet, and images() returns the same bundle typed as
 * DateInputField.Resources.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.DateInputField;

/**
 * Resources for the date input field with the ux3 theme
 */
public class DateInputFieldResources implements Theme.Resources<DateInputField.DefaultResources> {

    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the date input field
     */
    public interface ResourceBundle extends ClientBundle, DateInputField.Resources {
        /**
         * The stylesheet and the datepicker icon below both resolve relative to this package, and
         * flipRtl mirrors the icon in right-to-left locales.
         */
        @Source("css/DateInputField.css")
        CssResource css();
        
        /** @return the trigger button icon */
        @Source("images/datepicker/icn_datePicker.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource btn_trigger_enabled();
    }

    /**
     * This cast-free return is allowed because ResourceBundle extends DateInputField.Resources.
     */
    public DateInputField.Resources images() {
        return m_bundle;
    }
}
