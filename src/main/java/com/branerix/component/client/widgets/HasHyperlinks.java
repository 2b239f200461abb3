package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can open a text that is a URI as a link.
 */
public interface HasHyperlinks {

    boolean getHyperlinksEnabled();

    void setHyperlinksEnabled(boolean enabled);
}
