package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.CheckedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;

/**
 * This widget represents a Radio Button Input
 */
public class RadioButton extends ButtonBase implements IsRadioControl, HasValue<Boolean>, 
	HasReadOnly, HasColor {

	/**
	 * The style class to apply to the radio button
	 */
	private static final String STYLENAME = "RadioButton";

	/**
	 * Default resources.
	 */
	private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
	
	/**
	 * The theme resources for the widget
	 */
	private final Resources m_resources;
	
	/**
	 * The checked state of the radio button.
	 */
	private boolean m_state;

	/**
	 * Image element used to display the appropriate up/down/disabled image.
	 */
	private final Image m_image = new Image();
	
	/**
	 * Optional associated radio button group
	 */
	private RadioControlGroup m_radioButtonGroup;
	
	/**
	 * Creates the radio button widget
	 */
	public RadioButton() {
		this(DEFAULT_RESOURCES);
	}

	/**
	 * Creates the radio button with the specified resources.
	 * @param resources the radio button theme resources
	 */
	public RadioButton(Resources resources) {
		// configure the theme resources
		m_resources = resources;
		
		// set the style
		addStyleName(STYLENAME);
		
		// update the checked state of the radio button
		addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clicks do nothing while disabled or read-only. A click on a button that is
				// already checked never unchecks it.
				if (isEnabled() && !isReadOnly()) {
					// Inside a group, the group does the selecting rather than this button setting
					// its own value.
					if (m_radioButtonGroup != null)
						m_radioButtonGroup.select(RadioButton.this);
					else
						setValue(true);
				}
			}
		});
		
		// set up the image element (it will be assigned the radio css properties and have
		// different images applied depending on state)
		setImage(m_image);
		// m_state starts false, so the first image is an "off" image. updateImage also writes the
		// initial ARIA checked state.
		updateImage();
		
		// ARIA attributes
		setStaticAria();
	}
	
	/**
	 * Creates the radio button in the specified group
	 * @param group the radio button group
	 */
	public RadioButton(RadioControlGroup group) {
		this();
		// Joins the group after the full construction has run.
		setRadioButtonGroup(group);
	}
	
	/**
	 * Creates the radio button in the specified group with the specified theme resources
	 * @param resources the radio button theme resources
	 * @param group the radio button group
	 */
	public RadioButton(Resources resources, RadioControlGroup group) {
		this(resources);
		setRadioButtonGroup(group);
	}
	
	/**
	 * Gets the optional associated radio button group
	 * @return the radio button group (or null)
	 */
	public RadioControlGroup getRadioButtonGroup() {
		return m_radioButtonGroup;
	}
	
	/**
	 * Sets an optional radio button group
	 * @param group the radio button group to associate
	 */
	public void setRadioButtonGroup(RadioControlGroup group) {
		// Leave the old group before joining the new one, so the button is in at most one group.
		// Passing null only detaches it.
		if (m_radioButtonGroup != null)
			m_radioButtonGroup.remove(this);
		m_radioButtonGroup = group;
		if (m_radioButtonGroup != null)
			m_radioButtonGroup.add(this);
	}

	/**
	 * Updates the image to match the current checked state
	 */
	private void updateImage() {
		// determine the checked state
		ImageResource res = null;
		// Image precedence is disabled, then read-only, then hover, then focus, then the plain
		// enabled image.
		if (m_state != false) {
  			if (!isEnabled()) 
	    		res = m_resources.btnRadioOnDisabled();
	    	else if (isReadOnly()) 
	    		res = m_resources.btnRadioOnReadonly();
	    	else if (isHovering()) 
	    		res = m_resources.btnRadioOnOver();
	    	else if (hasFocus()) 
	    		res = m_resources.btnRadioOnFocus();
	    	else
	    		res = m_resources.btnRadioOnEnabled();
		} else {
	    	if (!isEnabled()) 
	    		res = m_resources.btnRadioOffDisabled();
	    	else if (isReadOnly()) 
	    		res = m_resources.btnRadioOffReadonly();
	    	else if (isHovering()) 
	    		res = m_resources.btnRadioOffOver();
	    	else if (hasFocus()) 
	    		res = m_resources.btnRadioOffFocus();
	    	else 
	    		res = m_resources.btnRadioOffEnabled();
		}

		// Every Resources method this reaches must return a non-null image.
		assert res != null;
		m_image.setUrl(res.getSafeUri());
		
		// update the aria properties of the widget
		updateDynamicAria();
	}
	
	/**
	 * Updates the image depending on the current state of the widget
	 */
	private void updateState() {
		updateImage();
	}
	
	/**
	 * This method is called when the widget state changes
	 */
	@Override
	protected void onStateChanged() {
		// Base state handling runs first, then the image and ARIA are redrawn.
		super.onStateChanged();
		updateState();
	}

	/**
	 * Adds a value change handler
	 * @param handler the value change handler to add
	 */
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Boolean> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	/**
	 * Gets the checked state of the widget
	 * @return the checked state of the widget
	 */
	public Boolean getValue() {
		return m_state;
	}

	/**
	 * Sets the checked state of the widget (fires events)
	 */
	public void setValue(Boolean value) {
		setValue(value, true);
	}

	/**
	 * Sets the checked state of the widget
	 */
	public void setValue(Boolean value, boolean fireEvents) {
		// value is unboxed here, so null throws NullPointerException. An equal value changes
		// nothing and fires nothing.
		if (m_state != value) {
			m_state = value;
			updateState();
			// State and image are updated before the event, so handlers that call getValue see the
			// new value.
			if (fireEvents)
				ValueChangeEvent.fire(this, value);
		}
	}

	/**
	 * Gets the read-only state of the widget
	 * @return <code>false</code> if the radio button is not read-only
	 */
	public boolean isReadOnly() {
		// Read-only is kept as the element's "readOnly" DOM property, not in a field.
		return getElement().getPropertyBoolean("readOnly");
	}

	/**
	 * Sets the read-only state of the widget
	 * @param readonly <code>true</code> if the radio button should be read-only (non-editable)
	 */
	public void setReadOnly(boolean readonly) {
		getElement().setPropertyBoolean("readOnly", readonly);
		setStyleDependentName("readonly", readonly);
		// Redraws the image and ARIA so they show the new read-only state.
		onStateChanged();
	}
	
	/**
	 * Sets the foreground color of the widget
	 * @param color the foreground color of the widget
	 */
	public void setForegroundColor(String color) {
		// Foreground colour goes to the label. Background colour goes to the widget element.
		getLabel().setForegroundColor(color);
	}
	
	/**
	 * Sets the background color of the radio button
	 * @param color the background color of the radio button
	 */
	public void setBackgroundColor(String color) {
		getElement().getStyle().setBackgroundColor(color);
	}
	
	/**
	 * Overloads the onBrowserEvent method to intercept events when the widget
	 * is read-only. Readonly radio buttons ignore click, mouse down/up/over
	 * and focus events
	 */
	@Override
	public void onBrowserEvent(Event event) {
		// Only these event types are dropped while read-only. Key, blur and all other events still
		// reach the base class.
		switch (DOM.eventGetType(event)) {
			case Event.ONCLICK:
			case Event.ONMOUSEDOWN:
			case Event.ONMOUSEUP:
			case Event.ONMOUSEOVER:
			case Event.ONFOCUS:
				// don't process click, mouse and focus events for read-only radio buttons
				if (isReadOnly())
					return;
				break;
		}
		
		// all other events are processed normally
		super.onBrowserEvent(event);
	}

	/**
	 * Sets the radio role on the widget, the "presentation" role on its label
	 * and hides the image from screen readers
	 */
	@Override
	protected void setStaticAria() {
		if (!AccessibilityUtils.getAriaEnabled())
			return;
		
		// set the role for the radio button
		Roles.getRadioRole().set(getElement());
		
		// set to "presentation" so that the screen reader does not explicitly identify it
		Roles.getPresentationRole().set(getLabelElement());
		
		// ensure the image is hidden from screen readers
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				// Deferred, so aria-hidden is set on the image element after the current event
				// loop turn rather than during construction.
				Roles.getPresentationRole().setAriaHiddenState(m_image.getElement(), true);
			}
		});
	}
	
	/**
	 * Updates the ARIA attributes of the widget
	 */
	public void updateDynamicAria() {
		// Runs on every image update, so ARIA follows each change of state.
		if (!AccessibilityUtils.getAriaEnabled())
			return;
		
		// the checked state
		Roles.getRadioRole().setAriaCheckedState(getElement(), 
			m_state ? CheckedValue.TRUE : CheckedValue.FALSE);
		
		// the disabled state
		Roles.getRadioRole().setAriaDisabledState(getElement(), isReadOnly());
	}
	
	/**
	 * Resources for the radio button
	 */
	public interface DefaultResources extends Resources, ThemedResources {
	}
	
	/**
	 * Every combination of on/off and state needs an image; DefaultResources supplies them for the
	 * no-argument constructor.
	 */
	public interface Resources {
		ImageResource btnRadioOffDisabled();
		ImageResource btnRadioOffEnabled();
		ImageResource btnRadioOffOver();
		ImageResource btnRadioOffReadonly();
		ImageResource btnRadioOnDisabled();
		ImageResource btnRadioOnEnabled();
		ImageResource btnRadioOnOver();
		ImageResource btnRadioOnPress();
		ImageResource btnRadioOnReadonly();
		ImageResource btnRadioOnFocus();
		ImageResource btnRadioOffFocus();
	}
}
