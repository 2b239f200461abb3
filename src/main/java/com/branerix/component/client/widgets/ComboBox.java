/*
 * An editable text field with a drop-down list of ListItems, built from a TriggerInputField
 * wrapping a TextInputField. setItems stores the array, clears the selection and rebuilds a
 * SimpleMenuModel, and openDropDownList shows a new Menu over that model on a trigger click or
 * Alt+Down. Menu picks and selectItem update m_selectedIndex and the text through changeSelection,
 * with BeforeSelectionEvent and SelectionEvent fired around the change. On blur, typed text not
 * yet in the list is added to it, so the list grows with what the user enters. Focus, key, text
 * and value-change calls are passed to the inner text control.
 */
package com.branerix.component.client.widgets;

import java.util.ArrayList;
import java.util.List;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.BeforeSelectionEvent;
import com.google.gwt.event.logical.shared.BeforeSelectionHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasBeforeSelectionHandlers;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;

public class ComboBox extends Composite implements HasId, HasColor, HasTooltip, HasAllFocusHandlers, Focusable,
        HasKeyDownHandlers, HasEnabled, HasText, HasReadOnly, HasItems, HasSelectionHandlers<Integer>,
        HasBeforeSelectionHandlers<Integer>, HasValueChangeHandlers<String>, HasTextSelection, HasFontSize
{
    private static final String STYLENAME = "ComboBox";

    /**
     * The trigger wrapper around m_control; it receives the id, the click handler, enabled and
     * read-only state, and the "active" style while the menu is open.
     */
    private final TriggerInputField m_field;
    private final TextInputField m_control;
    /**
     * Null until setItems is called; the getters treat null as an empty list.
     */
    private ListItem[] m_items = null;
    /**
     * Rebuilt by every setItems and read by each new Menu; null whenever m_items is null.
     */
    private SimpleMenuModel m_model = null;
    /**
     * Image load handlers of the current items, removed before each rebuild so that old menu items
     * stop taking image updates.
     */
    private final List<HandlerRegistration> m_imageLoadRegistrations = new ArrayList<HandlerRegistration>();
    /**
     * An index into m_items, or -1 for no selection.
     */
    private int m_selectedIndex = -1;
    private String m_fontSize = "";

    public ComboBox()
    {
        m_control = new TextInputField();
        m_field = new TriggerInputField(m_control, null);
        initWidget(m_field);
        addStyleName(STYLENAME);
        setStaticAria();

        m_field.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                openDropDownList();
            }
        });

        m_control.addBlurHandler(new BlurHandler()
        {
            // addString may call setItems, which empties the control's text, so the text is
            // written back afterwards. When the text was already listed, addString leaves the
            // items and selection alone, and the selection is dropped only if its item no longer
            // matches the text.
            public void onBlur(final BlurEvent event)
            {
                String currentValue = m_control.getText();
                addString(currentValue);
                m_control.setText(currentValue);
                if (m_selectedIndex != -1 && !m_items[m_selectedIndex].getText().equals(currentValue))
                {
                    m_selectedIndex = -1;
                }
            }
        });

        m_control.addKeyDownHandler(new KeyDownHandler()
        {
            @Override
            public void onKeyDown(KeyDownEvent event)
            {
                // Alt + Down arrow
                if (event.isAltKeyDown() && !event.isControlKeyDown() && !event.isMetaKeyDown()
                        && !event.isShiftKeyDown() && event.getNativeKeyCode() == 40)
                {
                    openDropDownList();
                }
            }
        });

    }

    public ComboBox(final ListItem[] items)
    {
        this();
        setItems(items);
    }

    /**
     * Adds str unless an item with the same text exists. A new item goes first, except that a
     * blank first item keeps its place. For example, items ["", "a"] plus "b" give ["b", "", "a"],
     * and the swap then makes ["", "b", "a"]. Each addition goes through setItems, which clears
     * the selection and rebuilds the menu.
     */
    private void addString(String str)
    {
        if (m_items == null)
        {
            setItems(new ListItem[]
            { new ListItem(str) });
        } else
        {
            for (ListItem item : m_items)
            {
                if (item.getText().equals(str))
                    return;
            }
            ListItem items[] = new ListItem[m_items.length + 1];
            items[0] = new ListItem(str);
            int i = 0;
            for (i = 0; i < m_items.length; i++)
            {
                items[1 + i] = m_items[i];
            }
            // The old first item now sits at items[1], and a blank one is swapped back to the
            // front.
            if (m_items.length > 0 && m_items[0].getText().trim().equals(""))
            {
                final ListItem tmp = items[0];
                items[0] = items[1];
                items[1] = tmp;
            }
            setItems(items);
        }
    }

    /**
     * Selects without firing a value change on the text control; menu picks use the private form
     * with true.
     */
    @Override
    public void selectItem(int index)
    {
        selectItem(index, false);
    }

    /**
     * An out-of-range index clears the selection, and both selection events then carry -1. The
     * result of BeforeSelectionEvent.fire is not checked, so a handler cannot stop the change.
     */
    private void selectItem(int index, boolean fireChangeEvent)
    {
        int selectedIndex = m_items != null && index >= 0 && index < m_items.length ? index : -1;
        if (selectedIndex != m_selectedIndex)
        {
            BeforeSelectionEvent.fire(this, selectedIndex);
            changeSelection(selectedIndex, fireChangeEvent);
            SelectionEvent.fire(this, selectedIndex);
        }
    }

    /**
     * Writes only the index and the text, and callers fire the selection events. The index must be
     * -1 or valid in m_items.
     */
    private void changeSelection(int index, boolean fireChangeEvents)
    {
        m_selectedIndex = index;
        if (index != -1)
        {
            final ListItem item = m_items[index];
            m_control.setValue(item.getText(), fireChangeEvents);
        } else
        {
            m_control.setValue("", fireChangeEvents);
        }
    }

    /**
     * A new Menu is built on every open from the current m_model, at least as wide as the combo
     * box. Its close handler clears the active style and returns focus to the text control.
     */
    private void openDropDownList()
    {
        m_field.reset();
        m_field.setStyleDependentName("active", true);
        setFocus(true);
        final Menu menu = new Menu(STYLENAME + "-menu", m_model);
        menu.addStyleName(STYLENAME + "Menu");
        menu.setFontSize(m_fontSize);
        menu.addCloseHandler(new CloseHandler<PopupPanel>()
        {
            @Override
            public void onClose(CloseEvent<PopupPanel> event)
            {
                m_field.reset();
                m_field.setStyleDependentName("active", false);
                setFocus(true);
            }
        });
        menu.setMinimumWidth(getElement().getOffsetWidth());
        menu.showRelative(this);

        // Deferred until the current event is done and after showRelative, so that the menu just
        // shown takes focus and selects its first entry.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {
            public void execute()
            {
                menu.setFocus(true);
                menu.selectItem(0);
            }
        });
    }

    /**
     * Null becomes "" and the text is trimmed before matching. A matching item is selected without
     * a value change event. Otherwise the text is added by addString and the method calls itself
     * once; the text is then in the list, so the second call selects it. For example, with items
     * ["a"], setText(" b ") makes ["b", "a"], and the repeat call selects index 0.
     */
    @Override
    public void setText(String text)
    {
        if (text == null)
        {
            text = "";
        }
        text = text.trim();
        if (m_items != null)
        {
            for (int i = 0; i < m_items.length; i++)
            {
                if (m_items[i].getText().equals(text))
                {
                    selectItem(i);
                    return;
                }
            }
        }
        addString(text);
        setText(text);
    }

    @Override
    public int getItemCount()
    {
        return m_items != null ? m_items.length : 0;
    }

    /**
     * With items set, an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public ListItem getItem(int index)
    {
        return m_items != null ? m_items[index] : null;
    }

    @Override
    public int getSelectedIndex()
    {
        return m_items != null ? m_selectedIndex : -1;
    }

    /**
     * The selection is cleared before the array is replaced, without a value change event, which
     * also empties the text. Disabled items are left out of the menu, so menu positions can differ
     * from indices in m_items. Each command therefore keeps its ListItem rather than its position.
     */
    @Override
    public void setItems(ListItem[] items)
    {
        changeSelection(-1, false);
        for (HandlerRegistration registration : m_imageLoadRegistrations)
        {
            registration.removeHandler();
        }
        m_imageLoadRegistrations.clear();
        m_items = items;
        m_model = null;
        if (m_items != null)
        {
            m_model = new SimpleMenuModel();
            for (int i = 0; i < m_items.length; i++)
            {
                final ListItem item = m_items[i];
                if (item.isEnabled())
                {
                    final int index = i;
                    final SimpleMenuModel.MenuItem menuitem = m_model.new MenuItem(null, item.getText(), false, null, false, null,
                            new Command()
                            {
                                @Override
                                public void execute()
                                {
                                    if (!isReadOnly())
                                    {
                                        // Menu picks are ignored while read-only. The item is looked up again, as
                                        // the text that a blur adds may have moved it since the menu was built.
                                        selectItem(java.util.Arrays.asList(m_items).indexOf(item), true);
                                    }
                                }
                            }, null);
                    // Menu item ids are the combo's id and a dash, then the item's own id or
                    // "item-" with its index in m_items.
                    String id = getId() != null ?  getId() + "-" : "";
                    menuitem.setId(id + ((item.getId() != null && !item.getId().isEmpty())?item.getId(): "item-" + i));
                    m_model.add(menuitem);
                    // The menu item gets its image only when the item's image fires its load
                    // event.
                    if (item.getImage() != null)
                    {
                        m_imageLoadRegistrations.add(item.getImage().addLoadHandler(new LoadHandler()
                        {
                            @Override
                            public void onLoad(LoadEvent event)
                            {
                                menuitem.setImage(item.getImage().getResource());
                            }
                        }));
                    }
                }
            }
        }
    }

    @Override
    public HandlerRegistration addSelectionHandler(SelectionHandler<Integer> handler)
    {
        return addHandler(handler, SelectionEvent.getType());
    }

    @Override
    public HandlerRegistration addBeforeSelectionHandler(BeforeSelectionHandler<Integer> handler)
    {
        return addHandler(handler, BeforeSelectionEvent.getType());
    }

    @Override
    public void setTooltip(String text)
    {
        Tooltip.setTooltip(this, text);
    }

    /**
     * The id goes on the trigger wrapper, and setItems also takes the menu item id prefix from it.
     */
    @Override
    public void setId(String id)
    {
        m_field.setId(id);
    }

    @Override
    public String getId()
    {
        return m_field.getId();
    }

    @Override
    public void setForegroundColor(String color)
    {
        m_control.setForegroundColor(color);
    }

    @Override
    public void setBackgroundColor(String color)
    {
        m_control.setBackgroundColor(color);
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler)
    {
        return m_control.addFocusHandler(handler);
    }

    @Override
    public HandlerRegistration addBlurHandler(BlurHandler handler)
    {
        return m_control.addBlurHandler(handler);
    }

    @Override
    public int getTabIndex()
    {
        return m_control.getTabIndex();
    }

    @Override
    public void setAccessKey(char key)
    {
        m_control.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused)
    {
        m_control.setFocus(focused);
    }

    @Override
    public void setTabIndex(int index)
    {
        m_control.setTabIndex(index);
    }

    @Override
    public HandlerRegistration addKeyDownHandler(KeyDownHandler handler)
    {
        return m_control.addKeyDownHandler(handler);
    }

    @Override
    public boolean isEnabled()
    {
        return m_control.isEnabled();
    }

    /**
     * Both inner widgets take the state, the text control and the trigger wrapper alike.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        m_control.setEnabled(enabled);
        m_field.setEnabled(enabled);
    }

    @Override
    public boolean isReadOnly()
    {
        return m_control.isReadOnly();
    }

    /**
     * Both inner widgets take the flag; isReadOnly reads it back from the text control.
     */
    @Override
    public void setReadOnly(boolean readOnly)
    {
        m_control.setReadOnly(readOnly);
        m_field.setReadOnly(readOnly);
    }

    @Override
    public String getText()
    {
        return m_control.getText();
    }

    @Override
    public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler)
    {
        return m_control.addValueChangeHandler(handler);
    }

    @Override
    public void setCursorPos(int pos)
    {
        m_control.setCursorPos(pos);
    }

    @Override
    public int getCursorPos()
    {
        return m_control.getCursorPos();
    }

    @Override
    public String getSelectedText()
    {
        return m_control.getSelectedText();
    }

    @Override
    public int getSelectionLength()
    {
        return m_control.getSelectionLength();
    }

    @Override
    public void setSelectionRange(int pos, int length)
    {
        m_control.setSelectionRange(pos, length);
    }

    @Override
    public void selectAll()
    {
        m_control.selectAll();
    }

    /**
     * Stored so that each new Menu gets the same size; getFontSize reads the inline style back.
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
     * Marks the outer element as a group and labels it with the combobox text.
     */
    protected void setStaticAria()
    {      
        //the field itself is just a container
        Roles.getGroupRole().set(getElement());
        Roles.getGroupRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.Combobox());
    }
}
