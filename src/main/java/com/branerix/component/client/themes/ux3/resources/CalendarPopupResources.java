package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.CalendarPopup;

/**
 * Resources for the calendar popup with the ux3 theme
 */
public class CalendarPopupResources implements Theme.Resources<CalendarPopup.DefaultResources> {
    
    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    public CssResource css() {
        return m_bundle.css();
    }
    
    /**
     * Resources for the calendar popup
     */
    public interface ResourceBundle extends ClientBundle, CalendarPopup.Resources {
        /**
         * The icons declared below are mirrored horizontally in right-to-left locales because of
         * flipRtl.
         */
        @Source("css/CalendarPopup.css")
        CssResource css();
        
        /** @return the month year button icon */
        @Source("images/datepicker/icn_monthYearView.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource btn_month_year_enabled();

        /** @return the previous button icon */
        @Source("images/datepicker/icn_prev.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource btn_prev();

        /** @return the next button icon */
        @Source("images/datepicker/icn_next.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource btn_next();
    }

    /**
     * The generated bundle is returned as is, since ResourceBundle extends
     * CalendarPopup.Resources; no wrapper or copy is made.
     */
    public CalendarPopup.Resources images() {
        return m_bundle;
    }
}
