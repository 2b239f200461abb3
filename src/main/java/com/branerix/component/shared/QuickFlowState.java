package com.branerix.component.shared;

/**
 * The quick-flow mark of a menu entry: QUICK and ADVANCED show their icon, DISABLED shows it
 * greyed and HIDDEN shows none.
 */
public enum QuickFlowState {
    QUICK,
    ADVANCED,
    DISABLED,
    HIDDEN
}
