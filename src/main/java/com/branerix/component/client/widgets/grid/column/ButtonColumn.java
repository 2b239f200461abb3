package com.branerix.component.client.widgets.grid.column;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.FormButton;
import com.branerix.component.client.widgets.HasFontSize;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.grid.Column;
import com.branerix.component.client.widgets.grid.HasAutoWidth;

import java.util.Collection;

/**
 * A {@link com.branerix.component.client.widgets.grid.Column Column} containing
 * identically-labeled push button widgets.
 * <p>
 * To execute some action when a button is pushed, override
 * {@link #onButtonClicked(Button, Object)}.
 * 
 * @param <T>
 *            The type of object being represented on each row in a
 *            {@link Grid Grid}.
 */
public abstract class ButtonColumn<T>
  extends Column<T>
  implements HasFontSize, HasAutoWidth
{
    /**
     * A {@link ButtonColumn ButtonColumn} data cell.
     * 
     * @param <T>
     *          ButtonColumn type parameter.
     */
    public static final class DataCell<T>
      extends Column.DataCell<T>
      implements ClickHandler, FocusHandler
    {
        private final ButtonColumn<T> m_column;

        /**
         * @param column
         *          The containing column.
         */
        public DataCell(ButtonColumn<T> column)
        {
            super(column);
            m_column = column;
        }

        @Override
        public void refresh(T data)
        {
            // The parent refresh runs for every call, including null data. For null data, any
            // existing button is left as it is.
            super.refresh(data);
            if(data != null)
            {
                Button button = getButton();
                // The button is created on the first refresh that has non-null data. Later
                // refreshes reuse it and only call updateButton().
                if(button == null)
                {
                    // If there is no button, it's because refresh(null) was
                    // called previously. If we have a non-null data item, we 
                    // just need to create the button
                    button = m_column.createButton();
                    // Text, icon and font size are read once, when the button is created. Changing
                    // setFontSize() later does not affect buttons that already exist.
                    button.setText(m_column.getText());
                    button.setIcon(m_column.getIcon());
                    // Handlers are attached here rather than in createButton(), so overrides of
                    // createButton() must not add their own click or focus handlers.
                    button.addClickHandler(this);
                    button.addFocusHandler(this);
                    button.setFontSize(m_column.m_fontSize);

                    // Setting the widget also attaches, so do this last
                    setWidget(button);
                }
                m_column.updateButton(button, data);
            }
        }

        /**
         * Passes a click notification up to
         * {@link ButtonColumn#onButtonClicked(Button, Object)}.
         */
        @Override
        public void onClick(ClickEvent event)
        {
            // getData() returns the item from the most recent refresh of this cell.
            m_column.onButtonClicked(getButton(), getData());
        }

        /**
         * To ensure that the containing {@link Grid Grid} can find us on focus,
         * a focus event is fired from this DataCell so that it can get
         * properly notified.
         */
        @Override
        public void onFocus(FocusEvent event)
        {
            // A synthetic native focus event is fired with this cell as the source, so handlers
            // registered on the cell are notified when its button takes focus.
            FocusEvent.fireNativeEvent(Document.get().createFocusEvent(), this);
        }

        private Button getButton()
        {
            Widget w = getWidget();
            // This is null until the first non-null refresh, or if the cell holds some other
            // widget.
            return (w instanceof Button) ? (Button)w : null;
        }

        @Override
        public void setFocus(boolean focused)
        {
            Button b = getButton();
            // Before a button exists, focus requests are silently dropped.
            if(b != null)
            {
                b.setFocus(focused);
            }
        }
    }

    private final String m_text;
    private final Icon m_icon;
    /**
     * An empty value means the button inherits its font size, as described in setFontSize().
     */
    private String m_fontSize = "";

    private boolean m_hasAutoWidth = false;

    /**
     * Calls {@link #ButtonColumn(String)}} with <code>null</code> as its
     * argument so that buttons do not have label text.
     */
    public ButtonColumn()
    {
        // The cast chooses the String constructor. A bare null would be ambiguous between the
        // String, Icon and ImageResource overloads.
        this((String)null);
    }

    /**
     * Creates a {@link Column Column} containing buttons labeled with the given
     * text.
     * <p>
     * <b>Note that by passing <code>null</code> as the argument to this
     * method</b>, you will be able to create buttons without label text.
     * 
     * @param text
     *            The label for the buttons, or <code>null</code> if no text is
     *            desired.
     * @see {@link #onButtonClicked(Button, Object)}
     */
    public ButtonColumn(String text)
    {
        // The cast chooses the (String, Icon) overload over (String, ImageResource).
        this(text, (Icon)null);
    }

    /**
     * Calls {@link #ButtonColumn(String, Icon)} with <code>null</code> as its
     * String argument.
     * 
     * @param icon
     *            The {@link Icon Icon} for the buttons, or <code>null</code> if
     *            no image is desired.
     */
    public ButtonColumn(Icon icon)
    {
        this(null, icon);
    }

    /**
     * Calls {@link #ButtonColumn(String, ImageResource)} with <code>null</code>
     * as its String argument.
     * 
     * @param image
     *            The image for the buttons.
     */
    public ButtonColumn(ImageResource image)
    {
        this(null, image);
    }

    /**
     * Calls {@link #ButtonColumn(String, Icon)} with an {@link Icon Icon}
     * wrapping the given image.
     * 
     * @param text
     *            The label for the buttons.
     * @param image
     *            The image for the buttons.
     */
    public ButtonColumn(String text, ImageResource image)
    {
        this(text, new Icon(image));
    }

    /**
     * Creates a {@link Column Column} containing buttons labeled with the given
     * text and icon.
     * <p>
     * <b>Note that you can pass <code>null</code> as the argument to this
     * method</b>, in which case you must ensure that at least one of the
     * parameters is non-null.
     * 
     * @param text
     *            The label for the buttons.
     *            
     * @param icon
     *            The image for the buttons.
     * 
     * @see {@link #onButtonClicked(Button, Object)}
     */
    public ButtonColumn(String text, Icon icon)
    {
        // No null check is done here. Text and icon may both be null.
        m_text = text;
        m_icon = icon;
    }

    /**
     * Creates the {@link Button Button} widget used by the
     * {@link ButtonColumn} instance.
     * <p>
     * The default implementation creates a
     * {@link com.branerix.component.client.widgets.FormButton}, but subclasses are
     * free to override this to modify the button's appearance. Additionally,
     * subclasses can post-process the button to set attributes that depend on
     * the attached column data value.
     * <p>
     * Note that this method should not associate handlers with the
     * {@link Button Button} instance that is created. In
     * <b>{@link DataCell#refresh(Object) refresh()}</b>, this will be done for you.
     * 
     * @return The newly-created button.
     * @see #updateButton(Button, Object)
     */
    public Button createButton()
    {
        return new FormButton();
    }

    /**
     * Method invoked when a row button is clicked.
     * 
     * @param button
     *            The {@link Button Button} that triggered the event. This is
     *            the same instance returned by
     *            {@link #createButton()}.
     * 
     * @param data
     *            The item corresponding to the row the button is on.
     */
    protected abstract void onButtonClicked(Button button, T data);

    /**
     * Method used to update the button after initial creation. The default
     * implementation does nothing.
     * 
     * @param button
     *            The {@link Button Button} that is being refreshed.
     * @param data
     *            The data object that backs the row the button is on.
     */
    protected void updateButton(Button button, T data)
    {}

    /**
     * Get the text on the button.
     * 
     * @return Text, if specified
     */
    public final String getText()
    {
        return m_text;
    }

    /**
     * Get the icon on the button.
     * 
     * @return The icon, if specified
     */
    public final Icon getIcon()
    {
        return m_icon;
    }

    @Override
    public void setAutoWidth(boolean autoWidth)
    {
        m_hasAutoWidth = autoWidth;
    }

    @Override
    public boolean isAutoWidth()
    {
        return m_hasAutoWidth;
    }
    
    @Override
    public DataCell<T> createDataCell(int row)
    {
        // The row index is ignored. Every cell gets its own DataCell bound to this column.
        return new DataCell<T>(this);
    }

    /**
     * ButtonColumn does not support column footers, so this method always
     * returns <code>null</code>.
     * 
     * @return <code>null</code>.
     * 
     * @param data
     *            Ignored.
     * 
     * @see com.branerix.component.client.widgets.grid.Column#createFooterWidget(java.util.Collection)
     */
    @Override
    public Widget createFooterWidget(Collection<T> data)
    {
        return null;
    }

    /**
     * Sets the font size for the buttons contained in this column. By default
     * this value is empty, which means that the font size will match whatever
     * font size the button inherits. Specifying a font size means that it will
     * be set on the DOM element with no regard for its parent elements.
     * 
     * @param fontSize The new font size.
     */
    @Override
    public void setFontSize(String fontSize)
    {
        m_fontSize = fontSize;
    }

    /**
     * Gets the current font size for the button contained in this column.
     * 
     * @return The font size.
     */
    @Override
    public String getFontSize()
    {
        return m_fontSize;
    }
}
