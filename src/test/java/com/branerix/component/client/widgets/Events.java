package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;

/**
 * What a user does to the page in the widget tests: events dispatched on elements, as the browser
 * would, and look-ups of the elements a widget shows.
 */
public final class Events {

    private Events() {
    }

    public static void click(Element element) {
        element.dispatchEvent(Document.get().createClickEvent(1, 0, 0, 0, 0, false, false, false, false));
    }

    public static void key(Element element, int keyCode) {
        key(element, keyCode, false, false);
    }

    public static void key(Element element, int keyCode, boolean ctrl, boolean alt) {
        element.dispatchEvent(Document.get().createKeyDownEvent(ctrl, alt, false, false, keyCode));
    }

    public static void type(Element input, String text) {
        input.setPropertyString("value", text);
        input.dispatchEvent(Document.get().createChangeEvent());
    }

    public static Element byId(String id) {
        return Document.get().getElementById(id);
    }

    /**
     * @return the first element below the root (the root included) whose class names hold the
     *         class, or null
     */
    public static Element find(Element root, String className) {
        NodeList<Element> all = root.getElementsByTagName("*");
        if (root.hasClassName(className)) {
            return root;
        }
        for (int i = 0; i < all.getLength(); i++) {
            if (all.getItem(i).hasClassName(className)) {
                return all.getItem(i);
            }
        }
        return null;
    }

    public static Element input(Element root) {
        return root.getElementsByTagName("input").getItem(0);
    }
}
