/*
 * Shows a color as a swatch div beside its text and opens a ColorPickerPopup to change it, holding
 * the value in m_color. Every change, whether from setColor, setPattern, setShape or a pick in the
 * popup, goes through setValue(Color, boolean). That method restyles the swatch, rewrites the text
 * and can fire a ValueChangeEvent, and setColor then refreshes the ARIA label. A click on the
 * editable div, or Enter or Alt+Down on the field, calls showColorPicker, which does nothing while
 * disabled. The three child widgets are appended straight to this widget's element, so onAttach
 * and onDetach pass attachment on to them by hand.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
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
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ux3.UX3;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.Pattern;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.colorpicker.ColorPicker;
import com.branerix.component.client.widgets.colorpicker.ColorPickerListener;
import com.branerix.component.client.widgets.windows.ColorPickerPopup;

import java.util.Objects;

public class ColorField extends FocusWidget implements HasId, HasColor, HasTooltip, HasValue<Color>, HasFontSize
{
    private static final String STYLENAME = "ColorField";

    /**
     * A bare div widget whose attach hooks are overridden only to make them public. The enclosing
     * ColorField can then call them on a child it put into the DOM itself rather than through a
     * panel.
     */
    private static class MyWidget extends Widget
    {
        public MyWidget()
        {
            setElement(Document.get().createDivElement());
        }

        @Override
        public void onAttach()
        {
            super.onAttach();
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
        }
    }

    /**
     * Serves the same purpose as MyWidget: it exposes the attach hooks of TextOutputField so
     * ColorField can drive them.
     */
    private static class MyText extends TextOutputField
    {
        public MyText()
        {
            super();
        }

        @Override
        public void onAttach()
        {
            super.onAttach();
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
        }
    }

    /**
     * The swatch, whose dependent style names carry transparency, the light-color border and
     * hover, and whose element receives the pattern from Pattern.setPatternOnElement.
     */
    private MyWidget m_colorDiv;
    /**
     * The clickable area that opens the picker, shows hover and carries the button role and the
     * ARIA label.
     */
    private MyWidget m_editableDiv;
    private MyText m_text;
    private boolean m_enabled = true;
    private boolean m_swatchOnly = false;
    private Color m_color;
    /**
     * Kept so that showColorPicker can hand the same size to each popup it opens.
     */
    private String m_fontSize = "";
    private ColorPicker.PickerType m_pickerType = ColorPicker.PickerType.color;
    /**
     * Passed unchanged to every popup this field opens.
     */
    private final boolean m_hasExtraColors;

    /**
     * Honored only when the picker type is color; every other type opens the popup without the
     * transparent choice.
     */
    private boolean m_showTransparent = true;

    public ColorField(ColorPicker.PickerType a_type, boolean hasExtraColors)
    {
        super(DOM.createDiv());
        // Runs before the child divs exist, which is why setEnabled checks m_editableDiv for null
        // before touching the children.
        setEnabled(true);
        m_hasExtraColors = hasExtraColors;
        m_colorDiv = new MyWidget();
        m_colorDiv.setStyleName("ColorDiv");
        getElement().appendChild(m_colorDiv.getElement());
        m_editableDiv = new MyWidget();
        m_editableDiv.setStyleName("EditableDiv");
        getElement().appendChild(m_editableDiv.getElement());
        setStyleName(STYLENAME);
        m_text = new MyText();
        getElement().appendChild(m_text.getElement());
        // m_color starts null, so this call always stores NO_COLOR and fires a change event. It
        // must come before updateDynamicAria, which reads getColor().
        setColor(Color.NO_COLOR);
        setStaticAria();
        updateDynamicAria();
      

        m_pickerType = a_type;

        // Pattern and shape pickers replace the NO_COLOR default with a theme gray and switch to
        // swatch-only styling, each through setColor, so each fires another change event.
        if (m_pickerType == ColorPicker.PickerType.pattern)
        {
            setColor(Color.parse(UX3.Colors.getGraphite()));
            setSwatchOnly(true);
        }

        if (m_pickerType == ColorPicker.PickerType.shape)
        {
            setColor(Color.parse(UX3.Colors.getLightGray()));
            setSwatchOnly(true);
        }

        if (m_pickerType == ColorPicker.PickerType.shape)
        {
            setStyleDependentName("shape", true);
        }

        m_editableDiv.addDomHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                showColorPicker();
            }
        }, ClickEvent.getType());

        addKeyDownHandler(new KeyDownHandler()
        {
            @Override
            public void onKeyDown(KeyDownEvent event)
            {
                // Alt + Down arrow
                if (event.isAltKeyDown() && !event.isControlKeyDown() && !event.isMetaKeyDown()
                        && !event.isShiftKeyDown() && event.getNativeKeyCode() == 40)
                {
                    showColorPicker();
                }
                // Enter
                if (event.getNativeKeyCode() == 13)
                {
                    showColorPicker();
                }
            }
        });

        // Focus styling is added only while enabled, but blur always removes it, so a field
        // disabled while focused loses the style on its next blur.
        addFocusHandler(new FocusHandler()
        {
            @Override
            public void onFocus(FocusEvent event)
            {
                if (m_enabled)
                {
                    setStyleDependentName("focus", true);
                }
            }
        });

        addBlurHandler(new BlurHandler()
        {
            @Override
            public void onBlur(BlurEvent event)
            {
                setStyleDependentName("focus", false);
            }
        });

        // Hover is applied to both the editable div and the swatch so that they highlight
        // together.
        m_editableDiv.addDomHandler(new MouseOverHandler()
        {
            @Override
            public void onMouseOver(MouseOverEvent event)
            {
                if (m_enabled)
                {
                    m_editableDiv.setStyleDependentName("hover", true);
                    m_colorDiv.setStyleDependentName("hover", true);
                }
            }
        }, MouseOverEvent.getType());

        m_editableDiv.addDomHandler(new MouseOutHandler()
        {
            @Override
            public void onMouseOut(MouseOutEvent event)
            {
                if (m_enabled)
                {
                    m_editableDiv.setStyleDependentName("hover", false);
                    m_colorDiv.setStyleDependentName("hover", false);
                }
            }
        }, MouseOutEvent.getType());

    }

    public ColorField()
    {
        this(ColorPicker.PickerType.color, false);
    }

    public ColorField(ColorPicker.PickerType type)
    {
        this(type, false);
    }

    public ColorField(boolean showExtraColors)
    {
        this(ColorPicker.PickerType.color, showExtraColors);
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Color> handler)
    {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    @Override
    public void setTooltip(String text)
    {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setId(String id)
    {
        if (id != null)
        {
            getElement().setId(id);
        }
    }

    @Override
    public String getId()
    {
        return getElement().getId();
    }

    @Override
    public void setForegroundColor(String color)
    {
        m_text.setForegroundColor(color);
    }

    @Override
    public void setBackgroundColor(String color)
    {
        m_text.setBackgroundColor(color);
    }

    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Disabling also strips hover from both children, because the mouse-out handler ignores events
     * while disabled and would otherwise leave the hover style on.
     */
    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
        setStyleDependentName("disabled",!enabled);
        if (!enabled && m_editableDiv != null)
        {
            m_editableDiv.setStyleDependentName("hover", false);
            m_colorDiv.setStyleDependentName("hover", false);
        }
    }

    /**
     * The children were appended to the DOM directly, so they get their attach and detach calls
     * here, after the parent's. Without these calls, DOM handlers such as the click and hover
     * handlers on m_editableDiv would not take effect.
     */
    @Override
    public void onAttach()
    {
        super.onAttach();
        m_colorDiv.onAttach();
        m_editableDiv.onAttach();
        m_text.onAttach();
    }

    @Override
    protected void onDetach()
    {
        super.onDetach();
        m_colorDiv.onDetach();
        m_editableDiv.onDetach();
        m_text.onDetach();
    }

    public void setOpacity(double value)
    {
        m_colorDiv.getElement().getStyle().setOpacity(value);
    }
    
    /**
     * Returns the swatch's inline opacity as the CSS string, not as the double given to
     * setOpacity.
     */
    public String getOpacity()
    {
        return m_colorDiv.getElement().getStyle().getOpacity();
    }

    /**
     * Builds a new Pattern from the current RGB and keeps the current shape, or uses -1 when the
     * value is a plain Color. For example, a plain Color followed by setPattern(3) becomes
     * Pattern(r, g, b, 3) with shape -1. The call goes through setColor, so it can fire a change
     * event and refreshes the ARIA label.
     */
    public void setPattern(int a_pattern)
    {
        int shape = (m_color instanceof Pattern) ? ((Pattern)m_color).getShape(): -1;
        final Pattern pattern = new Pattern(m_color.getRed(), m_color.getGreen(), m_color.getBlue(), a_pattern);
        pattern.setShape(shape);
        setColor(pattern);
    }

    /**
     * -1 means no pattern, the same value setShape puts in when the color was plain.
     */
    public int getPattern()
    {
        if (m_color instanceof Pattern)
        {
            return ((Pattern)m_color).getPattern();
        }
        return -1;
    }

    /**
     * Mirrors setPattern: it keeps the current pattern index, or -1 for a plain Color, and
     * replaces only the shape.
     */
    public void setShape(int a_shape)
    {
        int p = (m_color instanceof Pattern) ? ((Pattern)m_color).getPattern() : -1;
        Pattern pattern = new Pattern(m_color.getRed(), m_color.getGreen(), m_color.getBlue(), p);
        pattern.setShape(a_shape);
        setColor(pattern);
    }

    public int getShape()
    {
        if (m_color instanceof Pattern)
        {
            return ((Pattern)m_color).getShape();
        }
        return -1;
    }

    /**
     * setValue alone leaves the ARIA label as it was; this wrapper adds the label refresh.
     */
    public void setColor(Color a_color)
    {
        setValue(a_color);
        updateDynamicAria();
    }
    
    public Color getColor()
    {
        return getValue();
    }

    @Override
    public Color getValue()
    {
        return m_color;
    }

    @Override
    public void setValue(Color value)
    {
        setValue(value, true);
    }

    /**
     * An update runs when the values differ by equals, or when exactly one of them is a Pattern.
     * Switching between a plain Color and a Pattern of the same RGB therefore still redraws and
     * fires. Otherwise equal values return without any change or event. The assert rejects null,
     * and every step after it dereferences the value.
     */
    @Override
    public void setValue(Color value, boolean fireEvent)
    {
        assert (value != null);

        boolean changeValue = false;
        if (value instanceof Pattern && !(m_color instanceof Pattern))
        {
            changeValue = true;
        }
        if (m_color instanceof Pattern && !(value instanceof Pattern))
        {
            changeValue = true;
        }

        if (!Objects.equals(value, m_color) || changeValue)
        {
            m_color = value;
            // The flags are recomputed on each change, so the transparent style set for NO_COLOR
            // and the border for very light colors are cleared when they no longer apply.
            m_colorDiv.setStyleDependentName("transparantswatch", m_color.equals(Color.NO_COLOR));
            m_colorDiv.setStyleDependentName("explicitborder", m_color.isVeryLight());
            Pattern.setPatternOnElement(m_color, m_colorDiv.getElement());
            m_text.setText(m_color.toString());
            if(fireEvent)
                ValueChangeEvent.fire(this, value);
        }
    }

    /**
     * Builds a new popup on each call, seeded with the current color. Only the color type may
     * offer the transparent choice, and only when m_showTransparent is set. The popup id is this
     * field's id plus "-colorpicker".
     */
    public void showColorPicker()
    {
        if (isEnabled())
        {
            ColorPickerPopup colorPickerPopup = null;
            if (m_pickerType == ColorPicker.PickerType.color)
                colorPickerPopup = new ColorPickerPopup(m_showTransparent, getColor(), m_pickerType, m_hasExtraColors);
            else
                colorPickerPopup = new ColorPickerPopup(false, getColor(), m_pickerType, m_hasExtraColors);
            
            colorPickerPopup.setId(getId() + "-colorpicker");
            colorPickerPopup.setFontSize(m_fontSize);
            colorPickerPopup.addListener(new ColorPickerListener()
            {
                @Override
                public void colorPicked(Color a_color)
                {
                    // A null pick leaves the value unchanged, but focus returns to the field
                    // either way.
                    if (a_color != null)
                    {
                        setColor(a_color);
                    }
                    setFocus(true);
                }
            });
            colorPickerPopup.showRelative(getElement());
        }
    }

    /**
     * Changes only the flag and a style name; the text is still written by setValue.
     */
    public void setSwatchOnly(boolean swatchOnly)
    {
        m_swatchOnly = swatchOnly;
        setStyleDependentName("swatchonly", swatchOnly);
    }

    public boolean isSwatchOnly()
    {
        return m_swatchOnly;
    }

    /**
     * Read at the next showColorPicker; a popup that is already open is unaffected.
     */
    public void setShowTransparency(boolean showTransparent)
    {
        m_showTransparent = showTransparent;
    }

    /**
     * The size is stored for the popup and also set inline. getFontSize reads it back from the
     * style, not from m_fontSize.
     */
    @Override
    public void setFontSize(String size)
    {
        m_fontSize = size;
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize()
    {
        return getElement().getStyle().getProperty("fontSize");
    }
    
    /**
     * Returns at once when ARIA support is off. The roles are set only once because they do not
     * depend on the value.
     */
    protected void setStaticAria()
    {
        if(!AccessibilityUtils.getAriaEnabled())
            return;
        
        //colorDiv is just a colored square that sits inside the button
        Roles.getPresentationRole().set(m_colorDiv.getElement());
        
        Roles.getButtonRole().set(m_editableDiv.getElement());
        
        //the text is already represented in the aria label
        Roles.getPresentationRole().setAriaHiddenState(m_text.getElement(), true);
                
        //the ColorField itself is only a presentation wrapper
        Roles.getPresentationRole().set(getElement());
    }
    
    /**
     * The label is the field name followed by either the no-color text, when the color's CSS
     * string is empty, or the selected-color text plus the theme's name for that CSS value. It is
     * applied whether or not ARIA support is on.
     */
    protected void updateDynamicAria()
    {
        String color = getColor().toCssString();
        String ariaLabel = LabelConstants.INSTANCE.ColorField();
        if(StringUtils.isEmpty(color))
            ariaLabel = ariaLabel + ". " + LabelConstants.INSTANCE.NoColorSelected();
        else
            ariaLabel =  ariaLabel + ". " + LabelConstants.INSTANCE.SelectedColor() + " " + UX3.Colors.getColorName(color);
        
        //label the editable div
        Roles.getButtonRole().setAriaLabelProperty(m_editableDiv.getElement(), ariaLabel);
    }
}
