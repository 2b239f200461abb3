package com.branerix.component.client.widgets;

/**
 * Marks Widgets whose value is one of a fixed set of values.
 */
public interface IsEnumeration {
}
