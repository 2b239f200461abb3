package com.branerix.component.client.utils;

import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;

import java.util.HashMap;
import java.util.Iterator;

/**
 * General utilities for handling widgets.
 */
public class WidgetUtils {

    /**
     * Replaces each run of semicolons, commas and whitespace within
     * the ID by a single underscore.
     *
     * @param id The ID to sanitize
     * @return The sanitized ID, or the input itself if it is <code>null</code> or empty.
     */
    public static String sanitizeId(String id) {
        // Example: "a, b;c" becomes "a_b_c".
        if (!StringUtils.isEmpty(id)) {
            id = id.replaceAll("[;,\\s]+", "_");
        }

        return id;
    }

    /**
     * Iterates over the DOM of a widget and sets Ids on the elements if they have none.
     *
     * @param root The root widget on which ID creation shall be started
     */
    public static void createIds(Widget root) {
        // The root itself never receives an ID. If it has none, child IDs carry no prefix.
        String rootId = root.getElement().getId();
        if (root instanceof HasWidgets) {
            HasWidgets hasWidgets = (HasWidgets) root;
            Iterator<Widget> childWidgets = hasWidgets.iterator();
            HashMap<String, Integer> indexMap = new HashMap<String, Integer>();

            while (childWidgets.hasNext()) {
                Widget childWidget = childWidgets.next();
                // Children that already have an ID keep it and do not advance the counter.
                if (childWidget.getElement().getId().isEmpty()) {
                    String id = rootId;
                    String typeName = childWidget.getClass().getName();
                    // Only the part after the last dot is kept, so a nested class keeps its
                    // "Outer$Inner" form.
                    typeName = typeName.substring(typeName.lastIndexOf('.') + 1);
                    if (id.length() > 0) {
                        id += "-";
                    }
                    id += typeName;

                    // Numbering is per simple class name among siblings: a root "panel" with two
                    // Label children gives "panel-Label1" and "panel-Label2".
                    if (!indexMap.containsKey(typeName)) {
                        indexMap.put(typeName, 1);
                    }

                    int index = indexMap.get(typeName);
                    id += index;
                    index++;
                    indexMap.put(typeName, index);

                    if (childWidget instanceof HasId) {
                        ((HasId) childWidget).setId(id);
                    } else {
                        childWidget.getElement().setId(id);
                    }
                }
                // This runs after the ID is set, so this child's ID becomes the prefix for its own
                // children.
                createIds(childWidget);
            }
        }
    }

}
