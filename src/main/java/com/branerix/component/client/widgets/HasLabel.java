package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that show their text in a {@link Label}.
 */
public interface HasLabel {

    Label getLabel();
}
