package com.branerix.component.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ThemedResources;

/**
 * An animated image shown while content is loading.
 */
public class LoadingIndicator extends Image
{
    private static final String STYLENAME = "LoadingIndicator";

    public static interface Resources
    {
	ImageResource img_loadingIndicator();
    }

    public static interface DefaultResources extends Resources, ThemedResources
    {
    }

    private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

    public LoadingIndicator()
    {
	// The image goes in by its URL, so an animated image keeps its animation.
	super(DEFAULT_RESOURCES.img_loadingIndicator().getSafeUri());
	setStylePrimaryName(STYLENAME);
    }
}
