package com.branerix.component.client.widgets;

/**
 * Marks Widgets whose height follows the space their container gives them.
 */
public interface HasFlexibleHeight {
}
