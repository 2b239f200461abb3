/*
 * Shows a filter editor for one column: a menu button listing the column's filter operators and,
 * when the column supplies one, a value widget beside it. refresh rebuilds both from the column,
 * first removing the handlers it had registered on the previous value widget, then selects the
 * first operator. Choosing an operator or changing the value fires a FilterChangeEvent on this
 * control; listeners can then read the operator through getSelectedOperator. Focus on the value
 * widget is redispatched as a native focus event on the outer element, so handlers added through
 * addFocusHandler see it.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.events.FilterChangeEvent;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A control for managing column filters.
 *
 */
class FilterControl extends Composite implements Focusable, HasEnabled, HasId {

   private static final String STYLENAME = "FilterControl";

   /**
    * Supplies the operators and the value widget. refresh asks it again each time, so changes to
    * the column take effect only after refresh.
    */
   private final IsFilterableColumn<?> m_column;
   private final DataGrid.Resources m_resources;
   private final FlowPanel m_panel = new FlowPanel();

   private GridMenuButton m_operatorButton;
   private Menu m_operatorMenu;
   private Widget m_valueWidget;
   /**
    * Compared by identity in setSelectedOperator; null forces the next selection to apply.
    */
   private FilterOperator m_activeOperator = null;

   /**
    * Holds only the handlers this control adds to its own value widget. Handlers from
    * addFilterChangeHandler sit on the control itself and survive refresh.
    */
   private final List<HandlerRegistration> m_registrations = new ArrayList<>();

   /**
    * @param column the filterable column
    */
   public FilterControl(IsFilterableColumn<?> column, DataGrid.Resources resources) {
      m_column = column;
      m_resources = resources;

      initWidget(m_panel);
      setStylePrimaryName(STYLENAME);
      refresh();
   }

   @Override
   public String getId() {
      return getElement().getId();
   }

   @Override
   public void setId(String id) {
      getElement().setId(id);

      // Child ids are derived from the given id; for example, "grid-f" gives "grid-f-operator" and
      // "grid-f-value". Children created by a later refresh do not receive these ids.
      if (m_operatorButton != null) {
         m_operatorButton.setId(id + "-operator");
      }
      if (m_valueWidget instanceof HasId) {
         ((HasId) m_valueWidget).setId(id + "-value");
      }
   }

   /**
    * Add a filter change handler
    *
    * @param handler a non-null handler
    * @return the handler registry
    */
   public HandlerRegistration addFilterChangeHandler(FilterChangeEvent.Handler handler) {
      return addHandler(handler, FilterChangeEvent.getType());
   }

   /**
    * Add a focus handler
    *
    * @param handler a non-null handler
    * @return the handler registry
    */
   public HandlerRegistration addFocusHandler(FocusHandler handler) {
      return addDomHandler(handler, FocusEvent.getType());
   }

   /**
    * Refresh the filter control if the underlying column has changed. This may need to be done to correcly
    * refresh the Filter Operator menu or Filter Widget for a column that has changed.
    */
   public void refresh() {
      // Removing the old registrations first stops a discarded value widget from firing filter
      // changes or focus events through this control.
      for (HandlerRegistration reg : this.m_registrations) {
         reg.removeHandler();
      }
      this.m_registrations.clear();

      m_panel.clear();

      FilterOperator[] operators = m_column.getFilterOperators();
      // A null or empty operator array leaves the panel empty and the control disabled, since
      // isEnabled depends on the value widget.
      if (operators != null && operators.length > 0) {
         // Create operator menu
         m_operatorMenu = createOperatorMenu(operators, m_resources);
         m_operatorButton = new GridMenuButton();
         m_operatorButton.setMenu(m_operatorMenu);

         m_panel.add(m_operatorButton);

         // Create value widget if applicable
         m_valueWidget = getFilterWidget();
         if (m_valueWidget != null) {
            m_panel.add(m_valueWidget);

            // Register value change handler
            this.m_registrations.add(((HasValueChangeHandlers) m_valueWidget).addValueChangeHandler(new ValueChangeHandler() {

               @Override
               public void onValueChange(ValueChangeEvent event) {
                  fireEvent(new FilterChangeEvent());
               }
            }));

            this.m_registrations.add(((HasFocusHandlers) m_valueWidget).addFocusHandler(new FocusHandler() {

               @Override
               public void onFocus(FocusEvent event) {
                  // Propagate event to outer element
                  getElement().dispatchEvent(Document.get().createFocusEvent());
               }
            }));
         }

         // Select the default operator
         m_activeOperator = null;
         // Clearing the active operator just above makes setSelectedOperator treat operators[0] as
         // new even if it was already selected. As a result, the icon, tooltip and enabled state
         // are reapplied to the new widgets and a FilterChangeEvent fires.
         setSelectedOperator(operators[0]);

      } else {
         m_operatorButton = null;
         m_operatorMenu = null;
         m_valueWidget = null;
      }

      // A widget that can stretch fills the control, and the control fills its container;
      // otherwise the width is cleared.
      if (m_valueWidget instanceof HasFlexibleWidth) {
         m_valueWidget.setWidth("100%");
         setWidth("100%");
      } else {
         setWidth("");
      }
   }

   /**
    * @param operator the new selected operator
    */
   public void setSelectedOperator(FilterOperator operator) {
      // Reselecting the current operator does nothing and fires no event. Without a button, as
      // when the column has no operators, the call is ignored.
      if (m_activeOperator != operator && m_operatorButton != null) {
         m_activeOperator = operator;

         // The button shows the small icon, while the menu items use the normal icon.
         m_operatorButton.setIcon(m_activeOperator.getSmallIcon());

         Tooltip.setTooltip(m_operatorButton, m_activeOperator.getDescription());

         // Operators without value disable value control
         if (m_valueWidget instanceof HasEnabled) {
            ((HasEnabled) m_valueWidget).setEnabled(operator.hasValue());
         }

         // Fire event to indicate a change in filtering settings
         fireEvent(new FilterChangeEvent());
      }
   }

   /**
    * @return the active filter operator
    */
   public FilterOperator getSelectedOperator() {
      return m_activeOperator;
   }

   /**
    * @param operators the available filter operators
    * @param resources resources {@link com.branerix.component.client.widgets.grid.DataGrid.Resources}
    * @return the new operator menu
    */
   private Menu createOperatorMenu(FilterOperator[] operators, DataGrid.Resources resources) {
      SimpleMenuModel model = new SimpleMenuModel();
      for (final FilterOperator operator : operators) {
         final SimpleMenuModel.MenuItem item = model.new MenuItem(null, operator.getDescription(), false, null, false, null, new Command() {

            @Override
            public void execute() {
               // Selecting a menu item goes through setSelectedOperator, so the same identity
               // check and event apply as for a selection made in code.
               setSelectedOperator(operator);
            }
         }, null);

         // Set the menu item image once the operator icon has loaded
         final AsyncResource<Icon> icon = operator.getIcon();
         // The image is set only from a load event and only if the loaded Icon is non-null; until
         // then the item shows text only.
         if (icon != null) {
            icon.addLoadHandler(new LoadHandler() {

               @Override
               public void onLoad(LoadEvent event) {
                  Icon iconResource = icon.getResource();
                  if (iconResource != null) {
                     item.setImage(iconResource.getEnabledResource());
                  }
               }
            });
         }

         model.add(item);
      }

      return new Menu("filterOperatorMenu", model);
   }

   /**
    * @return the filter widget
    */
   private final Widget getFilterWidget() {
      Widget widget = m_column.getFilterWidget();
      if (widget != null) {
         // These are assertions only; they state what refresh and setFocus later cast the widget
         // to.
         assert widget instanceof HasValueChangeHandlers;
         assert widget instanceof Focusable;
         assert widget instanceof HasFocusHandlers;
      }
      return widget;
   }

   @Override
   public int getTabIndex() {
      return 0; // Not tabbable
   }

   @Override
   public void setAccessKey(char key) {
      // Fails an assertion when assertions are enabled and otherwise does nothing; the same holds
      // for setTabIndex and setEnabled.
      assert false;
   }

   @Override
   public void setFocus(boolean focused) {
      // Focus goes only to the value widget; without one, focus requests are ignored.
      if (m_valueWidget != null) {
         ((Focusable) m_valueWidget).setFocus(focused);
      }
   }

   @Override
   public void setTabIndex(int index) {
      assert false;
   }

   @Override
   public boolean isEnabled() {
      // Enabled means that a value widget exists; the selected operator's hasValue does not affect
      // this result.
      return m_valueWidget != null;
   }

   @Override
   public void setEnabled(boolean enabled) {
      assert false;
   }
}
