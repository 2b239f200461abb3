/*
 * Provides a focusable color chooser made of a swatch div, a clickable div and a text field, all
 * placed inside one div. The value is a non-null Color. Changing it updates the swatch style and
 * background and the text, then fires ValueChangeEvent. Clicking the clickable div, pressing
 * Alt+Down or pressing Enter opens a ColorPickerPopup, and the color picked there goes back
 * through setColor. The child elements are appended straight to the DOM, so ColorField passes
 * attach and detach on to them itself. Its own m_enabled flag gates the picker, the focus style
 * and the hover styles.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.widgets.colorpicker.ColorPickerListener;
import com.branerix.component.client.widgets.windows.ColorPickerPopup;

public class ColorField extends FocusWidget implements HasId, 
									HasColor, HasTooltip,
									HasValue<Color> {

	private static final String STYLENAME = "ColorField";
	
	/**
	 * Overrides onAttach and onDetach only to make them public, so ColorField can attach and
	 * detach children whose elements it appended by hand.
	 */
	private static class MyWidget extends Widget {
		public MyWidget() {
			setElement(Document.get().createDivElement());
		}
		
		@Override
		public void onAttach() {
			super.onAttach();
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
		}
	}
	
	/**
	 * Text field with the same public attach and detach hooks as MyWidget.
	 */
	private static class MyText extends TextOutputField {
		public MyText() {}
		
		@Override
		public void onAttach() {
			super.onAttach();
		}
		
		@Override
		public void onDetach() {
			super.onDetach();
		}
	}
	
	private MyWidget m_colorDiv;
	private MyWidget m_editableDiv;
	private MyText m_text;
	
	/**
	 * Enabled state is kept here, not on the element; isEnabled and setEnabled are overridden to
	 * use it.
	 */
	private boolean m_enabled = true;
	/**
	 * Only mirrored as the "swatchonly" dependent style name.
	 */
	private boolean m_swatchOnly = false;
	/**
	 * Null only until the constructor calls setColor(Color.NO_COLOR); after that it holds the last
	 * value set.
	 */
	private Color m_color = null;
	
	
	/**
	 * Creates a new widget object.
	 */
	public ColorField() {
		super(DOM.createDiv());
		
		// Runs before the child widgets exist, which is why setEnabled checks m_editableDiv for
		// null.
		setEnabled(true);
		
		m_colorDiv = new MyWidget();
		m_colorDiv.setStyleName("ColorDiv");
		getElement().appendChild(m_colorDiv.getElement());
		
		m_editableDiv = new MyWidget();
		m_editableDiv.setStyleName("EditableDiv");
		getElement().appendChild(m_editableDiv.getElement());
		
		setStyleName(STYLENAME);
		
		m_text = new MyText();
		getElement().appendChild(m_text.getElement());
		
		// m_color is still null here, so NO_COLOR counts as a change and the swatch and text are
		// rendered. No value-change handler can be registered yet, so the event reaches none.
		setColor(Color.NO_COLOR);
		
		// Only the clickable div opens the picker on a click; clicks on the swatch or the text do
		// not.
		m_editableDiv.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				showColorPicker();
			}}, ClickEvent.getType());
		
		// Register keyboard eventlisteners
		addKeyDownHandler(new KeyDownHandler() {
			@Override
			public void onKeyDown(KeyDownEvent event) {
				// Alt+Down
                if(event.isAltKeyDown() && !event.isControlKeyDown() && !event.isMetaKeyDown() && !event.isShiftKeyDown() &&
               		 event.getNativeKeyCode() == 40) {
            		showColorPicker();
            		}
                
                // Enter (key code 13) opens the picker whatever modifiers are held.
                if (event.getNativeKeyCode() == 13) {
                	showColorPicker();
                }}});
		
		addFocusHandler(new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				// The focus style is added only while enabled, but blur always clears it.
				if (m_enabled)
					setStyleDependentName("focus", true);
			}
		});
		addBlurHandler(new BlurHandler(){
			@Override
			public void onBlur(BlurEvent event) {
				setStyleDependentName("focus", false);
			}});
		m_editableDiv.addDomHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// Hover is applied to both divs together so they highlight as one control.
				if (m_enabled) { 
					m_editableDiv.setStyleDependentName("hover", true);
					m_colorDiv.setStyleDependentName("hover", true);
				}}}, MouseOverEvent.getType());
		m_editableDiv.addDomHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				if (m_enabled) {
					m_editableDiv.setStyleDependentName("hover", false);
					m_colorDiv.setStyleDependentName("hover", false);
				}}}, MouseOutEvent.getType());
	}
	
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Color> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}
	
	public void setTooltip(String text) {
		Tooltip.setTooltip(this, text);
	}

	public void setId(String id) {
		if (id != null) {
			getElement().setId(id);
		}
	}

	public String getId() {
		return getElement().getId();
	}
	
	public void setForegroundColor(String color) {
		m_text.setForegroundColor(color);
	}

	public void setBackgroundColor(String color) {
		m_text.setBackgroundColor(color);
	}

	public boolean isEnabled() {
		return m_enabled;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
		setStyleDependentName("disabled", !enabled);
		// Hover is cleared on disable because the mouse-out handler ignores events while disabled
		// and would otherwise leave it stuck.
		if (!enabled && m_editableDiv != null) {
			m_editableDiv.setStyleDependentName("hover", false);
			m_colorDiv.setStyleDependentName("hover", false);
		}
	}
	
	@Override
	public void onAttach() {
		// Children are attached after this widget and detached after it in onDetach, using the
		// same order as the base call.
		super.onAttach();
		m_colorDiv.onAttach();
		m_editableDiv.onAttach();
		m_text.onAttach();
	}
	
	@Override
	protected void onDetach() {
		super.onDetach();
		m_colorDiv.onDetach();
		m_editableDiv.onDetach();
		m_text.onDetach();
	}
	
	/**
	 * Set the displayed color
	 * @param color a color object
	 */
	public void setColor(Color color) {
		setValue(color);
	}
	
	/**
	 * Get the currently selected/displayed color.
	 * @return the color
	 */
	public Color getColor() {
		return getValue();
	}

	public Color getValue() {
		return m_color;
	}
	
	public void setValue(Color value) {
		setValue(value, true);
	}

	public void setValue(Color value, boolean fireEvent) {
		// Precondition: value must not be null.
		assert (value != null);
		// Equal colors return early with no event, so setting the same color twice fires only
		// once.
		if (value.equals(m_color)) {
			return; // Not dirty
		}
		m_color = value;
		
		// The "transparantswatch" style is set exactly when the value is NO_COLOR, and
		// "explicitborder" when the color reports isVeryLight.
		m_colorDiv.setStyleDependentName("transparantswatch", 
										 m_color.equals(Color.NO_COLOR));
		
		m_colorDiv.setStyleDependentName("explicitborder",
				 						 m_color.isVeryLight());
		
		m_colorDiv.getElement().getStyle().setBackgroundColor(m_color.toCssString());
		m_text.setText(m_color.toString());
		
		if (fireEvent) {
			// Fired after the swatch and text are updated.
			ValueChangeEvent.fire(this, value);
		}
	}
	
	/**
	 * Show the color picker-popup
	 */
	public void showColorPicker() {
		if (isEnabled()) {
    		ColorPickerPopup colorPickerPopup = new ColorPickerPopup(true, getColor());
    		// The popup id comes from the field id; for example "bg" gives "bg-colorpicker".
    		colorPickerPopup.setId(getId() + "-colorpicker");
    		colorPickerPopup.addListener(new ColorPickerListener() {
				@Override
				public void colorPicked(Color color) {
					// A null pick keeps the current color, but focus still returns to the field.
					if (color != null) {
						ColorField.this.setColor(color);
					}
					ColorField.this.setFocus(true);
				}});
    		colorPickerPopup.showRelativeTo(this);
		}
	}

	
	/**
	 * Show the swatch only without the textual presentation of the color (#404040).
	 */
	public void setSwatchOnly(boolean swatchOnly) {
		// Only the style changes; the value and any events are not affected.
		this.m_swatchOnly = swatchOnly;
		setStyleDependentName("swatchonly", swatchOnly);
	}
	
	public boolean isSwatchOnly() {
		return m_swatchOnly;
	}
}
