package com.branerix.component.client.widgets;

/**
 * Interface for Widgets that can hand their content on for printing.
 */
public interface IsPrintable {

    String getPrintData();
}
