package com.branerix.gwtui.shared;

import java.io.Serializable;

/**
 * The screen customizations that a client asks the backend to save.
 */
@SuppressWarnings("serial")
public class SaveCustomizationsInfo implements Serializable {
}
