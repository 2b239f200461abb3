package com.branerix.component.client.utils;

import com.google.gwt.user.client.ui.HasText;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.HasAccelerator;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives the items of a menu distinct accelerators taken from their texts.
 */
public class AcceleratorSupplier {

    private AcceleratorSupplier() {
    }

    /**
     * In item order, each item with a text gets the first letter or digit of its text that no
     * earlier item has; an item without a free one gets none. Items without a text, such as
     * separators, are left as they are. For "Open", "Options" and "Print" this gives O, P and R.
     */
    public static void setAccelerators(HasAccelerator[] items) {
        Set<Accelerator> used = new HashSet<Accelerator>();
        for (HasAccelerator item : items) {
            String text = item instanceof HasText ? ((HasText) item).getText() : null;
            if (text == null || text.isEmpty()) {
                continue;
            }
            Accelerator accelerator = null;
            for (int i = 0; i < text.length() && accelerator == null; i++) {
                char c = text.charAt(i);
                if (Character.isLetterOrDigit(c) && !used.contains(new Accelerator(c))) {
                    accelerator = new Accelerator(c);
                    used.add(accelerator);
                }
            }
            item.setAccelerator(accelerator);
        }
    }
}
