package com.branerix.component.shared;

/**
 * How a control or menu entry is shown. UNCHANGED is only an argument: it asks to keep the
 * current state and is never a state itself.
 */
public enum VisualState {
    ENABLED,
    DISABLED,
    HIDDEN,
    READONLY,
    UNCHANGED
}
