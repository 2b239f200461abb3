package com.branerix.component.client.widgets.windows;

// Marker interface
public interface IHomeWindow
{
}
