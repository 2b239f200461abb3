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
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.grid.Column;

import java.util.Collection;

/**
 * A column that can show a button.
 * 
 * @param <T>
 *            the content of the column.
 * @see FormButton
 */
public abstract class ButtonColumn<T>
	extends
		Column<T>
{
	/**
	 * Create a new button column.
	 */
	public ButtonColumn()
	{
		// The cast selects the (String, Icon) constructor; a bare null would match both it and
		// (String, ImageResource).
		this(null, (Icon)null);
	}

	/**
	 * Create a new button column with text.
	 * 
	 * @param text
	 *            button text.
	 */
	public ButtonColumn(String text)
	{
		this(text, (Icon)null);
	}

	/**
	 * Create a new button column with an icon.
	 * 
	 * @param icon
	 *            the icon.
	 */
	public ButtonColumn(Icon icon)
	{
		this(null, icon);
	}

	/**
	 * Create a new buttom column with an image.
	 * 
	 * @param image
	 *            the image or null.
	 */
	public ButtonColumn(ImageResource image)
	{
		this(null, image);
	}

	/**
	 * Create a new button column with text and icon.
	 * 
	 * @param text
	 *            button text or null.
	 * @param image
	 *            icon resource or null.
	 */
	public ButtonColumn(String text, ImageResource image)
	{
		// An Icon is built even for a null image, so this path never stores a null icon.
		this(text, new Icon(image));
	}

	/**
	 * Create a new button column with text and icon.
	 * 
	 * @param text
	 *            button text or null.
	 * @param icon
	 *            the icon or null.
	 */
	public ButtonColumn(String text, Icon icon)
	{
		m_text = text;
		m_icon = icon;
	}

	@Override
	public ButtonColumn<T>.DataCell createDataCell(int row)
	{
		// The row index is not used; every cell gets its own DataCell bound to this column.
		return new DataCell(this);
	}

	@Override
	public Widget createFooterWidget(Collection<T> data)
	{
		return null;
	}

	/**
	 * Get the button text.
	 * 
	 * @return the text.
	 */
	public final String getText()
	{
		return m_text;
	}

	/**
	 * Get the icon.
	 * 
	 * @return the icon.
	 */
	public final Icon getIcon()
	{
		return m_icon;
	}

	/**
	 * This call creates a new button. Simply overwrite this to create a sub
	 * class of {@link Button}.
	 * 
	 * @return new instance.
	 */
	public Button createButton()
	{
		return new FormButton();
	}

	/**
	 * Update the button for a new data value.
	 * 
	 * @param button
	 *            the button.
	 * @param object
	 *            object.
	 */
	protected void updateButton(Button button, T object)
	{
		// hook...
	}

	/**
	 * Button in cell was clicked.
	 * 
	 * @param button
	 *            the button. Never null.
	 * @param object
	 *            the associated object.
	 */
	protected abstract void onButtonClicked(Button button, T object);

	/**
	 * The data object of the cell might be null, then no button is shown.
	 * 
	 * The click and focus handlers are registered when the button is created.
	 */
	public final class DataCell
		extends
			Column.DataCell<T>
		implements
			ClickHandler,
			FocusHandler
	{
		public DataCell(ButtonColumn<T> column)
		{
			super(column);

			m_column = column;
		}

		@Override
		public void refresh(T data)
		{
			super.refresh(data);

			// For null data no button is created, and a button from an earlier refresh is left
			// unchanged and not updated.
			if (data != null)
			{
				Button button = getButton();
				// The button is created once per cell and reused. Handlers are added only at
				// creation, so repeated refreshes never register them twice.
				if (button == null)
				{
					button = m_column.createButton();
					button.setText(m_column.getText());
					button.setIcon(m_column.getIcon());
					button.addClickHandler(this);
					button.addFocusHandler(this);
					setWidget(button);
				}

				// Runs on every non-null refresh, including the first one that created the button.
				updateButton(button, data);
			}
		}

		@Override
		public void onClick(ClickEvent event)
		{
			m_column.onButtonClicked(getButton(), getData());
		}

		@Override
		public void onFocus(FocusEvent event)
		{
			// Passes the button's focus on as a focus event fired on the cell, so handlers on the
			// cell learn about it.
			FocusEvent.fireNativeEvent(Document.get().createFocusEvent(), this);
		}

		private Button getButton()
		{
			Widget w = getWidget();
			// Null until the first refresh with non-null data has created the button.
			return w instanceof Button ? (Button)w : null;
		}

		@Override
		public void setFocus(boolean focused)
		{
			Button b = getButton();
			// Does nothing before a button exists.
			if (b != null)
			{
				b.setFocus(focused);
			}
		}

		private final ButtonColumn<T>	m_column;
	}

	private final String	m_text;
	private final Icon		m_icon;
}
