package com.branerix.component.client.widgets.grid;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasBlurHandlers;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.HasReadOnly;
import com.branerix.component.client.widgets.HasTextSelection;

/**
 * The editable value column creates two separate widgets: a display widget
 * (usually a label) used when a row in the grid is idle and a edit widget
 * (usually a text box or some other form elements). These widgets are
 * swapped on demand when the editable state of a cell is changed.
 * 
 * @param <T>
 *            the concrete data type of the column
 * @param <V>
 *            the concrete value type of the column
 * @param <D>
 *            the display widget data type
 * @param <E>
 *            the edit widget data type
 */
public abstract class EditableValueColumn<T, V, D extends Widget, E extends Widget & HasValueChangeHandlers<?> & Focusable & HasFocusHandlers & HasBlurHandlers>
		extends ValueColumn<T, V> implements HasReadOnly {

	/**
	 * The default data cell for an editable column. This class uses the
	 * underlying column to create a display widget and an edit widget and
	 * toggles between them when the editable state changes. Only one of the
	 * widgets is attached at a time.
	 * 
	 * @param <T>
	 *            the concrete column data type
	 * @param <D>
	 *            the display widget data type
	 * @param <E>
	 *            the edit widget data type
	 */
	public static class DataCell<T, D extends Widget, E extends Widget & HasValueChangeHandlers<?> & Focusable & HasFocusHandlers & HasBlurHandlers>
			extends Column.DataCell<T> implements HasEnabled, HasReadOnly,
			ValueChangeHandler, FocusHandler {

		private final EditableValueColumn<T, ?, D, E> m_column;

		private final E m_editWidget;
		private final D m_displayWidget;
		private boolean m_editing = false;
		private boolean m_enabled = true;
		private boolean m_readOnly = false;

		/**
		 * Construct the data cell.
		 * 
		 * @param column
		 *            the parent column
		 */
		public DataCell(EditableValueColumn<T, ?, D, E> column) {
			super(column);
			m_column = column;
			m_displayWidget = column.createDisplayWidget();

			// The edit widget is skipped only when a display widget exists and the column is
			// read-only. Without a display widget, an edit widget is still created so the cell has
			// something to show.
			if (m_displayWidget != null && column.isReadOnly()) {
				// do not create an edit widget
				m_editWidget = null;
			} else {
				// create an edit widget
				m_editWidget = column.createEditWidget();

				// A read-only column that has no display widget still shows its edit widget, but
				// without value or focus handlers.
				if (m_editWidget != null && !column.isReadOnly()) {
					// add handlers
					m_editWidget.addValueChangeHandler(this);
					m_editWidget.addFocusHandler(this);
				}
			}

			// Runs after both widgets exist so the flag reaches them. m_readOnly starts as false,
			// so passing false changes nothing here, and no style is set.
			setReadOnly(column.isReadOnly());

			// add our own event sink to toggle editable
			sinkEvents(Event.ONCLICK | Event.ONMOUSEDOWN | Event.ONFOCUS);
		}

		/**
		 * This function uses the onBrowserEvent method to toggle editable. If
		 * the user clicks the cell anywhere and we are not editable already we
		 * set editable and stop the event from propagating while we are editing
		 * the cell.
		 */
		@Override
		public void onBrowserEvent(Event event) {
			// Only a plain left click enters editing. Clicks with a modifier key pass through
			// untouched.
			switch (event.getTypeInt()) {
			case Event.ONCLICK:
				// we have to do this here because when we set editable we have
				// to add the edit widget into the DOM - and that widget may
				// directly get the focus when set in the DOM
				if (!event.getCtrlKey() && !event.getShiftKey()
						&& !event.getAltKey() && !event.getMetaKey()) {
					if (event.getButton() == Event.BUTTON_LEFT) {
						if (!m_editing) {
							setEditing(true);
						}

						// Checked again because setEditing refuses when the cell is disabled,
						// read-only or has no edit widget; in that case the click propagates
						// normally.
						if (m_editing) {
							// if we are editing a cell, do not allow other
							// components to respond. We need this here for the
							// same reason as above
							event.stopPropagation();
							event.preventDefault();
						}
					}
				}
				break;

			// Focus events reach super only while editing; otherwise they are dropped.
			case Event.ONFOCUS:
				if (!m_editing) {
					return;
				}
				break;
			}

			// pass the event down to any class listening
			super.onBrowserEvent(event);
		}

		@Override
		public void setId(String id) {
			super.setId(id);

			// apply the id to the widgets so we can find unique elements from
			// the widgets
			if (m_editWidget instanceof HasId) {
				((HasId) m_editWidget).setId(id + "-widget");
			}
			// Both widgets get the same id; only one of them is attached at a time.
			if (m_displayWidget instanceof HasId) {
				((HasId) m_displayWidget).setId(id + "-widget");
			}
		}

		/**
		 * @return the edit widget
		 */
		public final E getEditWidget() {
			return m_editWidget;
		}

		/**
		 * @return the display widget
		 */
		public final D getDisplayWidget() {
			return m_displayWidget;
		}

		@Override
		public void onValueChange(ValueChangeEvent event) {
			// set the new data back to the model
			// protect ourselves from execptions
			try {
				// Runs even if onValueChanged threw, so the edit widget is always rewritten from
				// the stored data. A rejected value therefore shows the value that was kept.
				m_column.onValueChanged(getData(), m_editWidget);
			} catch (RuntimeException ex) {
				// ignore any column exceptions
			}

			// update the current edit value of the widget
			m_column.setEditValue(getData(), m_editWidget);
			m_column.onEditValueSet(getData(), m_editWidget);
		}

		/**
		 * Focus events must be passed up through this class so that the parent
		 * data objects handle them.
		 */
		@Override
		public void onFocus(FocusEvent event) {
			// Re-fires focus as a native event from this cell, so handlers on the cell see focus
			// that started in the edit widget.
			FocusEvent.fireNativeEvent(Document.get().createFocusEvent(), this);
		}

		/**
		 * Set to true to replace the display widget with the edit widget.
		 * 
		 * @param editing
		 *            true to set editable
		 */
		public void setEditing(boolean editing) {
			if (!isEnabled() || isReadOnly() || m_editWidget == null) {
				// do not allow the editable if we are disabled or readonly
				editing = false;
			}

			if (m_editing != editing) {
				// This has to happen before updateWidget swaps the widget out, while the edit
				// widget is still attached.
				if (!editing && m_editWidget != null) {
					// lose focus on edit widget to commit data
					m_editWidget.setFocus(false);
				}

				m_editing = editing;

				updateWidget();
			}

			// Runs on every call with editing true, even if already editing, so setFocus(true)
			// re-selects the text and refocuses each time.
			if (m_editing) {
				assert (m_editWidget != null);

				// this runs in a deferred command after the UI is
				// updated so the select all works because the widget
				// must be in the dom
				Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
					@Override
					public void execute() {
						if (m_editWidget instanceof HasTextSelection) {
							// select all of the text
							((HasTextSelection) m_editWidget).selectAll();
						}

						// focus the edit widget now that it is in the dom
						m_editWidget.setFocus(true);
					}
				});
			}
		}

		/**
		 * Update the cell with a widget.
		 */
		private void updateWidget() {
			// Each state falls back to the other widget; the cell is emptied only when neither
			// widget exists.
			if (!m_editing) {
				if (!setDisplayWidget()) {
					if (!setEditWidget()) {
						setWidget(null);
					}
				}
			} else {
				if (!setEditWidget()) {
					if (!setDisplayWidget()) {
						setWidget(null);
					}
				}
			}
		}

		/**
		 * Set the display widget as the primary widget on the label.
		 * 
		 * @return true if changed - false otherwise
		 */
		private boolean setDisplayWidget() {
			if (m_displayWidget == null) {
				return false;
			} else {
				if (getWidget() != m_displayWidget) {
					setWidget(m_displayWidget);
				}

				// Values are pushed on every call, even when the widget is already attached, which
				// is how refresh updates the content.
				m_column.setDisplayValue(getData(), m_displayWidget);
				m_column.onDisplayValueSet(getData(), m_displayWidget);
			}

			// mark the cell as editable with a dependent style name: "editable"
			setStyleDependentName("editable",
					m_editWidget != null && !isReadOnly());

			return true;
		}

		/**
		 * Set the edit widget as the primary widget on the label.
		 * 
		 * @return true if changed - false otherwise
		 */
		private boolean setEditWidget() {
			if (m_editWidget == null) {
				return false;
			} else {
				if (getWidget() != m_editWidget) {
					setWidget(m_editWidget);
				}

				m_column.setEditValue(getData(), m_editWidget);
				m_column.onEditValueSet(getData(), m_editWidget);
			}

			return true;
		}

		@Override
		public void refresh(T data) {
			super.refresh(data);

			// Null data leaves the widgets showing their previous values.
			if (data != null) {
				updateWidget();
			}
		}

		@Override
		public boolean isEnabled() {
			// Reports the attached widget's state when it has one, otherwise the local flag.
			// setEnabled compares against the local flag only.
			if (getWidget() instanceof HasEnabled) {
				return ((HasEnabled) getWidget()).isEnabled();
			}

			return m_enabled;
		}

		@Override
		public void setEnabled(boolean enabled) {
			if (m_enabled != enabled) {
				m_enabled = enabled;
				setStyleDependentName("disabled", !m_enabled);

				if (!m_enabled) {
					// if we are not enabled we cannot be editing
					setEditing(false);
				}

				// Fans the new state out to both widgets, attached or not.
				if (m_displayWidget instanceof HasEnabled) {
					((HasEnabled) m_displayWidget).setEnabled(enabled);
				}
				if (m_editWidget instanceof HasEnabled) {
					((HasEnabled) m_editWidget).setEnabled(enabled);
				}
			}
		}

		@Override
		public boolean isReadOnly() {
			// A cell without an edit widget always counts as read-only, whatever the flag says.
			return m_readOnly || (m_editWidget == null);
		}

		@Override
		public void setReadOnly(boolean readOnly) {
			if (m_readOnly != readOnly) {
				m_readOnly = readOnly;
				setStyleDependentName("readonly", readOnly);

				if (readOnly) {
					// if we are readonly, we cannot be editable
					setEditing(false);
				}

				if (m_displayWidget instanceof HasReadOnly) {
					((HasReadOnly) m_displayWidget)
							.setReadOnly(readOnly);
				}
				if (m_editWidget instanceof HasReadOnly) {
					((HasReadOnly) m_editWidget).setReadOnly(readOnly);
				}
			}
		}

		@Override
		public void setFocus(boolean focused) {
			// Focus maps to editing: false leaves editing and commits, true enters editing when
			// allowed.
			setEditing(focused);
		}
	}

	/**
	 * Cells read this only in their constructor, so changing it affects only cells created
	 * afterwards.
	 */
	private boolean m_isReadOnly = false;

	@Override
	public DataCell<T, D, E> createDataCell(int row) {
		// Each row gets its own cell with its own widget pair; the row number is not used.
		return new DataCell<T, D, E>(this);
	}

	/**
	 * Handler when a value changes in the edit widget.
	 * 
	 * @param data
	 *            the data object
	 * @param widget
	 *            the edit widget.
	 */
	public abstract void onValueChanged(T data, E widget);

	/**
	 * Configure the edit widget. Used to initialize the edit widget.
	 * 
	 * @param data
	 *            the data object
	 * @param widget
	 *            the edit widget.
	 */
	public abstract void setEditValue(T data, E widget);

	/**
	 * Called after the edit widget's value has been set.
	 * 
	 * @param data
	 *            the data object
	 * @param widget
	 *            the edit widget.
	 */
	protected void onEditValueSet(T data, E widget) {
	}

	/**
	 * Configure the display widget. Used to intialize the display widget.
	 * 
	 * @param data
	 *            the data object
	 * @param widget
	 *            the display widget.
	 */
	public abstract void setDisplayValue(T data, D widget);

	/**
	 * Called after the display widget's value has been set.
	 * 
	 * @param data
	 *            the data object
	 * @param widget
	 *            the display widget.
	 */
	protected void onDisplayValueSet(T data, D widget) {
	}

	/**
	 * Create a new edit widget.
	 * 
	 * @return the new edit widget
	 */
	public abstract E createEditWidget();

	/**
	 * Create a new display widget.
	 * 
	 * @return the new display widget
	 */
	public abstract D createDisplayWidget();

	@Override
	public boolean isReadOnly() {
		return m_isReadOnly;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		m_isReadOnly = readOnly;
	}
}
