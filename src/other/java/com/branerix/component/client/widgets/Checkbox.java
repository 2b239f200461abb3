/*
 * Implements a three-state checkbox (UNSELECTED, SELECTED, PARTIAL) on top of ButtonBase, shown as
 * one image picked from a Resources set. Every state change goes through updateState, which picks
 * the icon from the state plus the read-only, enabled and focus flags, and mirrors the state into
 * the ARIA checked attribute. Clicks toggle the value through setValue. setReadOnly and the
 * onStateChanged override call updateState so the icon stays in step with those flags.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ThemedResources;

public class Checkbox extends ButtonBase implements HasReadOnly, HasColor,
		HasValue<Checkbox.State>, HasText, HasTooltip {

	/**
	 * The checkbox state.
	 */
	public static enum State {
		UNSELECTED, SELECTED, PARTIAL
	};

	private static final String STYLENAME = "Checkbox";

	public static interface DefaultResources extends Checkbox.Resources,
		ThemedResources  {
	};

	public static interface Resources {

		ImageResource icnOnEnabled();

		ImageResource icnOnDisabled();

		ImageResource icnOnReadOnly();

		ImageResource icnOnOver();

		ImageResource icnPartialEnabled();

		ImageResource icnPartialDisabled();

		ImageResource icnPartialReadOnly();

		ImageResource icnOffEnabled();

		ImageResource icnOffDisabled();

		ImageResource icnOffReadOnly();

		ImageResource icnOffFocus();

		ImageResource icnOnFocus();

		ImageResource icnPartialFocus();
	}

	/**
	 * Created once with GWT.create and shared by every checkbox built with the no-argument
	 * constructor.
	 */
	private static final Resources DEFAULT_RESOURCES = (Resources) GWT.create(DefaultResources.class);

	private final Resources m_resources;
	/**
	 * Changed only by setValue; the click handler also goes through setValue.
	 */
	private State m_state = State.UNSELECTED;

	/**
	 * The icon now shown, compared by reference in updateImage so the DOM is touched only when the
	 * chosen icon differs.
	 */
	private ImageResource m_currentResource = null;
	/**
	 * A single Image is reused; only its URL is swapped when the icon changes.
	 */
	private Image m_image = new Image();

	/**
	 * Create checkbox with default resources.
	 */
	public Checkbox() {
		this(DEFAULT_RESOURCES);
	}

	/**
	 * Create checkbox with custom resources.
	 * @param resources the image resources
	 */
	public Checkbox(Resources resources) {
		m_resources = resources;
		addStyleName(STYLENAME);

		addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				// Clicks are ignored while disabled or read-only.
				if (isEnabled() && !isReadOnly()) {
					switch (m_state) {
						// PARTIAL goes to SELECTED just like UNSELECTED, so a click never produces
						// PARTIAL; only a direct setValue can set it.
						case UNSELECTED: // Fall through
						case PARTIAL: {
							setValue(State.SELECTED, true);
							break;
						}
						case SELECTED: {
							setValue(State.UNSELECTED, true);
							break;
						}
					}
				}
			}
		});

		// Renders the initial UNSELECTED icon and sets aria-checked to false before the checkbox
		// role is applied.
		updateState();

		Roles.getCheckboxRole().set(getElement());
	}

	/**
	 * Create checkbox with text.
	 * @param label the label text
	 */
	public Checkbox(String label) {
		this();
		setText(label);
	}

	private void updateImage() {
		ImageResource imgres = null;
		// Within each state the checks run read-only, then disabled, then focus; e.g. a SELECTED
		// box that is both read-only and disabled shows icnOnReadOnly.
		switch (m_state) {
			case UNSELECTED: {
				if (isReadOnly()) {
					imgres = m_resources.icnOffReadOnly();
				} else if (!isEnabled()) {
					imgres = m_resources.icnOffDisabled();
				} else if (hasFocus()) {
					imgres = m_resources.icnOffFocus();
				} else {
					imgres = m_resources.icnOffEnabled();
				}
				break;
			}
			case PARTIAL: {
				if (isReadOnly()) {
					imgres = m_resources.icnPartialReadOnly();
				} else if (!isEnabled()) {
					imgres = m_resources.icnPartialDisabled();
				} else if (hasFocus()) {
					imgres = m_resources.icnPartialFocus();
				} else {
					imgres = m_resources.icnPartialEnabled();
				}
				break;
			}
			case SELECTED: {
				if (isReadOnly()) {
					imgres = m_resources.icnOnReadOnly();
				} else if (!isEnabled()) {
					imgres = m_resources.icnOnDisabled();
				} else if (hasFocus()) {
					imgres = m_resources.icnOnFocus();
				} else {
					imgres = m_resources.icnOnEnabled();
				}
				break;
			}
		}
		
		// When the flags resolve to the same resource as last time, nothing is changed.
		if (m_currentResource != imgres) {
			// A resource method that returns null removes the image instead of setting a URL.
			if (imgres == null) {
				setImage(null);
			} else {
				m_image.setUrl(imgres.getSafeUri());
				setImage(m_image);
			}
			
			m_currentResource = imgres;
		}
	}

	private void updateState() {
		updateImage();

		// Update ARIA state
		CheckedValue value = CheckedValue.FALSE;
		// FALSE is kept for UNSELECTED, PARTIAL maps to MIXED and SELECTED maps to TRUE.
		switch (m_state) {
			case PARTIAL: {
				value = CheckedValue.MIXED;
				break;
			}
			case SELECTED: {
				value = CheckedValue.TRUE;
				break;
			}
		}
		Roles.getCheckboxRole().setAriaCheckedState(getElement(), value);
	}

	@Override
	protected void onStateChanged() {
		super.onStateChanged();
		// Runs after the base class handles the change, so the icon reflects the new flags.
		updateState();
	}

	public HandlerRegistration addValueChangeHandler(
			final ValueChangeHandler<State> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	/**
	 * Gets the checkbox state.
	 * @return the checkbox state.
	 */
	public State getValue() {
		return m_state;
	}

	/**
	 * Sets the checkbox state, and fires a value change event if the new state 
	 * is different from the current state.
	 * @param value the new checkbox state.
	 */
	public void setValue(State value) {
		setValue(value, true);
	}

	/**
	 * Sets the checkbox state, and fires a value change event if the new state 
	 * is different from the current state.
	 * @param value the new checkbox state.
	 * @param fireEvents <code>true</code> to fire a value change event, <code>false</code> 
	 * to prevent firing of the event.
	 */
	public void setValue(State value, boolean fireEvents) {
		// Setting the current value again does nothing and fires no event.
		if (m_state != value) {
			m_state = value;
			updateState();
			if (fireEvents) {
				// Fired after the icon and ARIA state are updated, so handlers that call getValue
				// see the new state.
				ValueChangeEvent.fire(this, value);
			}
		}
	}

	public boolean isReadOnly() {
		// The flag is stored as a DOM property on the element, not in a Java field.
		return getElement().getPropertyBoolean("readOnly");
	}

	public void setReadOnly(boolean readonly) {
		getElement().setPropertyBoolean("readOnly", readonly);
		// Read-only is reported to assistive technology as aria-disabled.
		Roles.getCheckboxRole().setAriaDisabledState(getElement(), readonly);
		setStyleDependentName("readonly", readonly);
		// Refreshes the icon so the read-only variant shows at once.
		onStateChanged();
	}

	public void setForegroundColor(String color) {
		getElement().getStyle().setColor(color);
	}

	public void setBackgroundColor(String color) {
		getElement().getStyle().setBackgroundColor(color);
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		// Runs after super.setText, so any "TextButton" style name present at that point is
		// removed.
		removeStyleName("TextButton");
	}

	public void setText(HasText text) {
		setText(text.getText());
	}

	@Override
	public void setTooltip(String text) {
		Tooltip.setTooltip(this, text);
	}
}
