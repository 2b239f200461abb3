/*
 * Declares a single accessor through which an implementing type exposes its Label widgets as a
 * list.
 */
package com.branerix.component.client.widgets;

import java.util.List;

public interface HasLabels {
    List<Label> getLabels();
}
