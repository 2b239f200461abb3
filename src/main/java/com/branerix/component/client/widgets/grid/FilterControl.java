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
 * A common reusable filter control provided by filterable columns to the
 * user for filtering column values.
 */
class FilterControl extends Composite implements Focusable,
		HasEnabled, HasId {

	private static final String STYLENAME = "FilterControl";

	private final IsFilterableColumn<?> m_column;
	private final DataGrid.Resources m_resources;
	private final FlowPanel m_panel = new FlowPanel();
	/**
	 * Handlers added to the current value widget. They are removed on every refresh so a replaced
	 * widget can no longer fire FilterChangeEvent.
	 */
	private final List<HandlerRegistration> m_registrations = new ArrayList<HandlerRegistration>();

	private GridMenuButton m_operatorButton;
	private Menu m_operatorMenu;
	private Widget m_valueWidget;
	private FilterOperator m_activeOperator = null;

	/**
	 * Construct a new filter control.
	 * 
	 * @param column
	 *            the supplying filter
	 * @param resources
	 *            the resources
	 */
	public FilterControl(IsFilterableColumn<?> column, DataGrid.Resources resources) {
		m_column = column;
		m_resources = resources;

		// The panel must be the composite's widget before refresh fills it.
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

		if (m_operatorButton != null) {
			m_operatorButton.setId(id + "-operator");
		}

		if (m_valueWidget instanceof HasId) {
			((HasId) m_valueWidget).setId(id + "-value");
		}
	}

	/**
	 * Refresh the filter control.
	 */
	public void refresh() {
		// Refresh rebuilds the control from scratch, using the column's current operators and
		// filter widget.
		for (HandlerRegistration reg : m_registrations) {
			// remove all previously added handlers
			reg.removeHandler();
		}
		m_registrations.clear();

		m_panel.clear();

		FilterOperator[] operators = m_column.getFilterOperators();

		// With no operators, there is no button and no value widget: the control is empty and
		// isEnabled returns false.
		if (operators != null && operators.length > 0) {
			// create the operator menu
			m_operatorMenu = createOperatorMenu(operators, m_resources);
			m_operatorButton = new GridMenuButton();
			m_operatorButton.setMenu(m_operatorMenu);

			m_panel.add(m_operatorButton);

			m_valueWidget = getFilterWidget();

			if (m_valueWidget != null) {
				m_panel.add(m_valueWidget);

				// add value change and focus handlers
				m_registrations.add(((HasValueChangeHandlers) m_valueWidget).addValueChangeHandler(new ValueChangeHandler() {
					@Override
					public void onValueChange(ValueChangeEvent event) {
						fireEvent(new FilterChangeEvent());
					}
				}));
				m_registrations.add(((HasFocusHandlers) m_valueWidget).addFocusHandler(new FocusHandler() {
					@Override
					public void onFocus(FocusEvent event) {
						// Re-dispatches focus as a DOM event on this element, so handlers added
						// through addFocusHandler see focus from the inner widget.
						getElement().dispatchEvent(Document.get().createFocusEvent());
					}
				}));
			}

			// select the first operator
			m_activeOperator = null;
			setSelectedOperator(operators[0]);
		} else {
			// null the buttons
			m_operatorButton = null;
			m_operatorMenu = null;
			m_valueWidget = null;
		}

		// Only flexible-width value widgets stretch the control to full width; any other widget
		// clears an earlier full-width setting.
		if (m_valueWidget instanceof HasFlexibleWidth) {
			// force the filter control to be 100%
			m_valueWidget.setWidth("100%");
			setWidth("100%");
		} else {
			// otherwise unset the width
			setWidth("");
		}
	}

	/**
	 * Select the active filter operator.
	 * 
	 * @param operator
	 *            the selected operator
	 */
	public void setSelectedOperator(FilterOperator operator) {
		// Operators are compared by identity. Without an operator button, meaning no operators,
		// this does nothing.
		if (m_activeOperator != operator && m_operatorButton != null) {
			// update active operator
			m_activeOperator = operator;

			// update the icon
			m_operatorButton.setIcon(m_activeOperator.getSmallIcon());
			Tooltip.setTooltip(m_operatorButton, m_activeOperator.getDescription());

			// update the control
			if (m_valueWidget instanceof HasEnabled) {
				((HasEnabled) m_valueWidget).setEnabled(operator.hasValue());
			}

			// Fires on every operator change, including the first selection made during refresh.
			fireEvent(new FilterChangeEvent());
		}
	}

	/**
	 * @return the selected filter operator
	 */
	public FilterOperator getSelectedOperator() {
		return m_activeOperator;
	}

	/**
	 * Create the operator menu based on an array of filter operators.
	 * 
	 * @param operators
	 *            the array of operators
	 * @param resources
	 *            the resources for icons.
	 * @return the operator menu
	 */
	private Menu createOperatorMenu(FilterOperator[] operators,
			DataGrid.Resources resources) {
		SimpleMenuModel model = new SimpleMenuModel();

		// create a menu model
		for (final FilterOperator operator : operators) {
			final SimpleMenuModel.MenuItem item = model.new MenuItem(null,
					operator.getDescription(), false, null, false, null,
					new Command() {
						@Override
						public void execute() {
							setSelectedOperator(operator);
						}
					}, null);

			// listen for the image and set it
			final AsyncResource<Icon> icon = operator.getIcon();
			// Icons load asynchronously; the menu item gets its image only once loading finishes,
			// and gets none if the resource is null.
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
	 * @return get a value widget that works with manipulating the values in the
	 *         grid
	 */
	private final Widget getFilterWidget() {
		final Widget widget = m_column.getFilterWidget();

		if (widget != null) {
			// Assertions run only when enabled. Without them, a widget missing these interfaces
			// fails later at the casts in refresh or setFocus.
			assert (widget instanceof HasValueChangeHandlers);
			assert (widget instanceof Focusable);
			assert (widget instanceof HasFocusHandlers);
		}

		return widget;
	}

	/**
	 * Add a filter change handler.
	 * 
	 * @param handler
	 *            the handler
	 * @return the registration
	 */
	public HandlerRegistration addFilterChangeHandler(
			FilterChangeEvent.Handler handler) {
		return addHandler(handler, FilterChangeEvent.getType());
	}

	public HandlerRegistration addFocusHandler(FocusHandler handler) {
		// Registered as a DOM handler, so it receives the focus event dispatched from the value
		// widget handler.
		return addDomHandler(handler, FocusEvent.getType());
	}

	/**
	 * Clear the filtering.
	 */
	public void clearFilter() {
		// clear the filter widget
		m_column.clearFilterWidget();

		// set the operator to the first one
		FilterOperator operator = m_column.getFilterOperators()[0];
		// The first operator is read before this check, so the column must supply at least one
		// operator.
		if (operator != null) {
			setSelectedOperator(operator);
		}
	}

	@Override
	public int getTabIndex() {
		return 0;
	}

	@Override
	public void setAccessKey(char key) {
		// Unsupported; when assertions are off, the call does nothing.
		assert (false);
	}

	@Override
	public void setFocus(boolean focused) {
		if (m_valueWidget != null) {
			((Focusable) m_valueWidget).setFocus(focused);
		}
	}

	@Override
	public void setTabIndex(int index) {
		// Unsupported; when assertions are off, the call does nothing. getTabIndex always reports
		// 0.
		assert (false);
	}

	@Override
	public boolean isEnabled() {
		// Enabled means only that a value widget exists; setEnabled cannot change it.
		return m_valueWidget != null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		assert (false);
	}
}
