package com.branerix.component.client.widgets;

import com.google.gwt.user.client.ui.ValueBoxBase;

/**
 * Interface for Widgets whose text can be aligned.
 */
public interface HasTextAlignment {

    void setTextAlignment(ValueBoxBase.TextAlignment alignment);
}
