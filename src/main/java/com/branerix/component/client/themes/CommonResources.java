package com.branerix.component.client.themes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;

/**
 * Provides common icons for the Theme.
 * @see Theme
 */
public interface CommonResources
{
    /**
     * INSTANCE is created from Default, which adds the ThemedResources marker. Any implementation
     * bound to Default must supply every getter below.
     */
    public static interface Default extends CommonResources, ThemedResources {}

    /**
     * The only instance of this interface, created from the Default type
     * (which is where the actual implementation is bound).
     */
    public static final CommonResources INSTANCE = GWT.create(Default.class);

    public abstract ImageResource icn_required ();
    public abstract ImageResource icn_error ();
    public abstract ImageResource icn_processing ();
}
