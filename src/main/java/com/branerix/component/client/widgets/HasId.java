package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that carry an id, usually the id of their element.
 */
public interface HasId {

    void setId(String id);

    String getId();
}
