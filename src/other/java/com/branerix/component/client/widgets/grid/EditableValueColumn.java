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
 * Value columns represent columns whose cell can display and edit a single data value.
 *
 * @param <T> the entity type
 * @param <V> the value type (typically String)
 * @param <D> the Display widget type
 * @param <E> the Edit widget type
 */
public abstract class EditableValueColumn<T, V, D extends Widget, E extends Widget & HasValueChangeHandlers<?> & Focusable & HasFocusHandlers & HasBlurHandlers> extends ValueColumn<T, V> implements HasReadOnly {

   /**
    * A data cell for value columns.
    *
    * @param <T> the entity type
    * @param <D> the Display widget type
    * @param <E> the Edit widget type
    */
   public static class DataCell<T, D extends Widget, E extends Widget & HasValueChangeHandlers<?> & Focusable & HasFocusHandlers & HasBlurHandlers> extends Column.DataCell<T> implements HasEnabled, HasReadOnly, ValueChangeHandler, FocusHandler {

      private final EditableValueColumn<T, ?, D, E> m_column;
      private final E m_editWidget;
      private final D m_displayWidget;
      private boolean m_editing = false;
      private boolean m_enabled = true;
      private boolean m_readOnly = false;

      /**
       * @param column the value column
       */
      public DataCell(EditableValueColumn<T, ?, D, E> column) {
         super(column);

         m_column = column;
         m_displayWidget = column.createDisplayWidget();
         // The edit widget is built when the column is editable, or when there is no display
         // widget so the cell still has something to show.
         if (m_displayWidget == null || !column.isReadOnly()) {
            m_editWidget = column.createEditWidget();

            // Handlers are registered only for an editable column. A read-only column without a
            // display widget uses the edit widget purely for display and gets no change or focus
            // callbacks.
            if (m_editWidget != null && !column.isReadOnly()) {
               ((HasValueChangeHandlers) m_editWidget).addValueChangeHandler(this);
               ((HasFocusHandlers) m_editWidget).addFocusHandler(this);
            }
         } else {
            m_editWidget = null;
         }

         // The column's flag is copied once here. Later calls to the column's setReadOnly do not
         // reach cells already created.
         setReadOnly(column.isReadOnly());

         sinkEvents(Event.ONCLICK | Event.ONMOUSEDOWN | Event.ONFOCUS);
      }

      @Override
      public void onBrowserEvent(Event event) {
         switch (event.getTypeInt()) {

         case Event.ONCLICK:
            // Only plain left clicks without modifier keys
            if (!event.getCtrlKey() && !event.getShiftKey() && !event.getAltKey() && !event.getMetaKey() && event.getButton() == Event.BUTTON_LEFT) {
               // setEditing can refuse, for example when the cell is disabled or read-only. That
               // is why m_editing is checked again below.
               if (!m_editing) {
                  // Activate edit widget (once)
                  setEditing(true);
               }
               // A click is swallowed only when edit mode was actually entered. Clicks on cells
               // that cannot edit still propagate.
               if (m_editing) { // Ignore event while in edit mode
                  event.stopPropagation();
                  event.preventDefault();
               }
            }
            break;

         case Event.ONFOCUS:
            // Focus events are only passed on while editing
            if (!m_editing) {
               // Returning here skips super, so focus events reach the base handling only in edit
               // mode.
               return;
            }
            break;
         }

         super.onBrowserEvent(event);
      }

      @Override
      public void setId(String id) {
         super.setId(id);

         // Both widgets get the same "-widget" id suffix.
         if (m_editWidget instanceof HasId) {
            ((HasId) m_editWidget).setId(id + "-widget");
         }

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
         // Try to notify that the value has changed
         try {
            // A failure in onValueChanged is swallowed so that setEditValue below always runs. The
            // widget then shows the entity's value again, so rejected input reverts.
            m_column.onValueChanged(getData(), m_editWidget);
         } catch (RuntimeException ex) {}

         // Refresh again to restore true value
         m_column.setEditValue(getData(), m_editWidget);
      }

      @Override
      public void onFocus(FocusEvent event) {
         // Propagate event to outer cell element
         FocusEvent.fireNativeEvent(Document.get().createFocusEvent(), this);
      }

      /**
       * @param editing 'true' to enable edit mode, 'false' to disable edit mode
       */
      public void setEditing(boolean editing) {
         // Cannot edit
         if (!isEnabled() || isReadOnly() || m_editWidget == null) {
            // A cell that cannot edit is forced out of edit mode, whatever was requested.
            editing = false;
         }

         // Change editing mode
         if (m_editing != editing) {
            // Focus is removed before m_editing changes and the widget is swapped.
            if (!editing) {
               // Lose focus from edit widget if applicable
               if (m_editWidget != null) {
                  m_editWidget.setFocus(false);
               }
            }

            m_editing = editing;
            updateWidget();
         }

         // Force focus to edit widget
         if (m_editing) {
            // Holds because the edit widget's absence forces editing to false above.
            assert m_editWidget != null;
            // Focus is deferred so it runs after the current event has finished and the edit
            // widget swapped in by updateWidget is in place. It runs on every call made while
            // editing, so text is re-selected each time.
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

               @Override
               public void execute() {
                  // Ensure that text selection is set
                  if (m_editWidget instanceof HasTextSelection) {
                     ((HasTextSelection) m_editWidget).selectAll();
                  }

                  // Acquire focus on the edit widget
                  m_editWidget.setFocus(true);
               }
            });
         }
      }

      /**
       * Set the appropriate widget (display or edit) based on edit mode
       */
      private void updateWidget() {
         // Outside edit mode the display widget is preferred, in edit mode the edit widget. Each
         // falls back to the other, and the cell is emptied when neither exists.
         if (!m_editing) {
            if (!setDisplayWidget() && !setEditWidget()) {
               setWidget(null);
            }

         } else {
            if (!setEditWidget() && !setDisplayWidget()) {
               setWidget(null);
            }
         }
      }

      private boolean setDisplayWidget() {
         if (m_displayWidget == null) {
            return false;
         }
         // The same widget is not set again, so an unchanged widget is not detached and
         // re-attached.
         if (getWidget() != m_displayWidget) {
            setWidget(m_displayWidget);
         }

         m_column.setDisplayValue(getData(), m_displayWidget);
         return true;
      }

      private boolean setEditWidget() {
         if (m_editWidget == null) {
            return false;
         }

         if (getWidget() != m_editWidget) {
            setWidget(m_editWidget);
         }

         m_column.setEditValue(getData(), m_editWidget);
         return true;
      }

      @Override
      public void refresh(T data) {
         super.refresh(data);

         // Null data leaves the current widget and its value untouched.
         if (data != null) {
            updateWidget();
         }
      }

      @Override
      public boolean isEnabled() {
         return m_enabled;
      }

      @Override
      public void setEnabled(boolean enabled) {
         if (m_enabled != enabled) {
            m_enabled = enabled;
            setStyleDependentName("disabled", !m_enabled);

            // De-activate edit mode
            if (!m_enabled) {
               // Leaves edit mode before the widgets are disabled.
               setEditing(false);
            }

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
         // A cell without an edit widget always reports read-only, whatever m_readOnly holds.
         return m_readOnly || m_editWidget == null;
      }

      @Override
      public void setReadOnly(boolean readOnly) {
         if (m_readOnly != readOnly) {
            m_readOnly = readOnly;
            setStyleDependentName("readonly", readOnly);

            // De-activate edit mode
            if (readOnly) {
               setEditing(false);
            }

            if (m_displayWidget instanceof HasReadOnly) {
               ((HasReadOnly) m_displayWidget).setReadOnly(readOnly);
            }
            if (m_editWidget instanceof HasReadOnly) {
               ((HasReadOnly) m_editWidget).setReadOnly(readOnly);
            }
         }
      }

      @Override
      public void setFocus(boolean focused) {
         // Activate edit mode when value cell has focus
         setEditing(focused);
      }
   }

   /**
    * Read only when cells are created; see the DataCell constructor.
    */
   private boolean m_isReadOnly = false;

   /**
    * Create a new editable value cell.
    */
   @Override
   public EditableValueColumn.DataCell<T, D, E> createDataCell(int row) {
      return new EditableValueColumn.DataCell<T, D, E>(this);
   }

   /**
    * Handles a value change in the edit widget.
    *
    * @param entity   the entity
    * @param editWidget the widget that changed
    */
   public abstract void onValueChanged(T entity, E editWidget);

   /**
    * Update the value in the edit widget
    *
    * @param entity   the entity
    * @param editWidget the widget to display the value
    */
   public abstract void setEditValue(T entity, E editWidget);

   /**
    * Update the value in the display widget
    *
    * @param entity     the entity
    * @param displayWidget the widget to display the value
    */
   public abstract void setDisplayValue(T entity, D displayWidget);

   /**
    * @return the edit widget
    */
   public abstract E createEditWidget();

   /**
    * @return the display widget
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
