package com.branerix.component.client.widgets.gantt;

/**
 * Where an activity stands in the selection when it changes: alone (single), first, middle or
 * last of several, or taken out of the selection (deselected).
 */
public enum Multiplicity {
    single, multi_first, multi_middle, multi_last, deselected
}
