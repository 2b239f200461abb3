package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.grid.HeaderColumn;

/**
 * A header column with a command button.
 * @param <T> the object/row type.
 */
public abstract class CommandHeaderColumn<T>
    extends HeaderColumn<T>
{
    /**
     * Create the button column.
     *
     * @param icon
     *            the icon.
     */
    public CommandHeaderColumn(Icon icon)
    {
        // A null shortcut means the column offers no keyboard shortcut.
        this(icon, null);
    }

    /**
     * Create the button column.
     *
     * @param icon
     *            the icon.
     * @param shortcut
     *            keyboard shortcut or null.
     */
    public CommandHeaderColumn(Icon icon, String shortcut)
    {
        m_icon = icon;
        m_shortcut = shortcut;
    }

    @Override
    public Widget createWidget()
    {
        // The row object lives on the button's element (set in setValue), so one handler serves
        // whichever row the button currently shows.
        final Button button = new Button(m_icon);
        button.addStyleName(STYLENAME);
        button.addClickHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                @SuppressWarnings("unchecked")
                T value = (T)button.getElement().getPropertyObject(PROPERTY_OBJECT_VALUE);
                // Clicks do nothing until setValue has stored a non-null row object.
                if (value != null)
                {
                    onCommand(value);
                }
            }
        });
        return button;
    }

    @Override
    public Widget getHeaderWidget()
    {
        return null; // no header text
    }

    @Override
    public void setValue(T value, Widget widget)
    {
        // Widgets that are not Buttons are ignored.
        if (widget instanceof Button)
        {
            ((Button)widget).setEnabled(hasCommand(value));

            widget.getElement().setPropertyObject(PROPERTY_OBJECT_VALUE, value);
        }
    }

    @Override
    public String[] getShortcuts()
    {
        // Returns an empty array, never null.
        return m_shortcut != null ? new String[]{m_shortcut} : new String[0];
    }

    @Override
    public boolean onShortcut(String name, Widget widget)
    {
        // A null m_shortcut never equals the name, so nothing matches when no shortcut was given.
        if (name.equals(m_shortcut))
        {
            @SuppressWarnings("unchecked")
            T value = (T)widget.getElement().getPropertyObject(PROPERTY_OBJECT_VALUE);
            // The shortcut checks hasCommand itself because the button's disabled state does not
            // block it. Returns true only when the command ran.
            if (value != null && hasCommand(value))
            {
                onCommand(value);
                return true;
            }
        }
        return false;
    }

    /**
     * Check if button can trigger a command.
     *
     * @param object
     *            the object for the current row.
     * @return true default, false if disabled.
     */
    @SuppressWarnings("unused")
    protected boolean hasCommand(T object)
    {
        return true;
    }

    /**
     * The command was triggered by pressing the button or using the keyboard shortcut.
     *
     * @param object
     *            the object belonging to the current row/cell.
     */
    protected abstract void onCommand(T object);

    private final Icon m_icon;
    private final String m_shortcut;

    /**
     * Key of the row object stored on each button element.
     */
    private static final String PROPERTY_OBJECT_VALUE = "CommandHeaderColumn_Value";
    private static final String STYLENAME = "CommandButton";
}
