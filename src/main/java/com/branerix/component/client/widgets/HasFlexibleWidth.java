package com.branerix.component.client.widgets;

/**
 * Marks Widgets whose width follows the space their container gives them.
 */
public interface HasFlexibleWidth {
}
