package com.branerix.component.client.widgets.grid;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;

/**
 * Header for a column.
 */
class ColumnHeader extends FlowPanel implements HasClickHandlers, HasId {
	private static final String STYLENAME = "ColumnHeader";
	private final DataGrid.Resources m_resources;
	private AsyncMenu m_contextMenu = null;
	private Image m_sortImage = null;
	private SortOperator m_sortOperator = SortOperator.NEUTRAL;

	public ColumnHeader(DataGrid.Resources resources, Widget content) {
		assert resources != null;
		assert content != null;

		m_resources = resources;
		setStylePrimaryName(STYLENAME);

		// The content is added first so that getContent can rely on it being child 0. The sort
		// image, when present, comes after it.
		add(content);
		setSortOperator(SortOperator.NEUTRAL);

		// Without sinking this event, onBrowserEvent never receives right clicks.
		sinkEvents(Event.ONCONTEXTMENU);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}

	@Override
	public void setId(String id) {
		getElement().setId(id);
	}

	public void setContextMenu(final Menu menu) {
		setContextMenu(new AsyncMenu() {

			public void getMenu(SuccessCallback<Menu> callback) {
				callback.onSuccess(menu);
			}
		});
	}

	public void setContextMenu(AsyncMenu menu) {
		m_contextMenu = menu;
	}

	@Override
	public void onBrowserEvent(final Event event) {
		switch (event.getTypeInt()) {
		case Event.ONCONTEXTMENU:
			// Without a context menu the right click is left to the browser. The menu may arrive
			// later through the callback.
			if (m_contextMenu == null)
				break;
			m_contextMenu.getMenu(new SuccessCallback<Menu>() {
				@Override
				public void onSuccess(Menu result) {
					result.showAtPosition(event.getClientX(), event.getClientY());
				}
			});
			// This suppresses the browser's own menu and stops enclosing widgets from handling the
			// same right click. It happens even while the menu is still being fetched.
			event.stopPropagation();
			event.preventDefault();

			break;
		}
		super.onBrowserEvent(event);
	}

	/**
	 * Get the content of the column header.
	 * 
	 * @return the content widget
	 */
	public final Widget getContent() {
		return getWidget(0);
	}

	/**
	 * Is the header sortable.
	 * 
	 * @return {@code true} if the header is sortable, {@code false} if not
	 */
	public final boolean isSortable() {
		return m_sortImage != null;
	}

	/**
	 * Set if the header is sortable.
	 * 
	 * @param sortable
	 *            {@code true} if the header is sortable, {@code false} if not
	 */
	public void setSortable(boolean sortable) {
		if (sortable != isSortable()) {
			setStyleName("sortable", sortable);
			if (sortable) {
				m_sortImage = new Image();
				add(m_sortImage);
				// Visibility is used rather than removal, so a hidden NEUTRAL image keeps its
				// layout space and the header width stays the same when sorting toggles.
				updateImage();
			} else {
				// m_sortOperator keeps its value here, so making the header sortable again shows
				// the previous direction.
				remove(m_sortImage);
				m_sortImage = null;
			}
		}
	}

	/**
	 * Set the sort operator .
	 * 
	 * @param operator
	 *            the sort operator
	 * @throws IllegalStateException
	 *             if header not sortable and parameter not
	 *             {@link SortOperator#NEUTRAL}
	 */
	public void setSortOperator(SortOperator operator) {
		assert operator != null;

		// An unsortable header silently accepts only NEUTRAL.
		if (!isSortable()) {
			if (operator == SortOperator.NEUTRAL)
				return;
			throw new IllegalStateException("Column header is not sortable");
		}

		assert m_sortImage != null;
		if (m_sortOperator != operator) {
			m_sortOperator = operator;
			updateImage();
		}
	}

	private void updateImage() {
		ImageResource res;
		// Every operator other than DESCENDING uses the ascending icon. NEUTRAL then hides it.
		switch (m_sortOperator) {
		case DESCENDING:
			res = m_resources.sortDescending();
			break;

		default:
			res = m_resources.sortAscending();
			break;
		}
		m_sortImage.setUrl(res.getSafeUri());
		m_sortImage.getElement().getStyle()
				.setVisibility(m_sortOperator != SortOperator.NEUTRAL ? Style.Visibility.VISIBLE : Style.Visibility.HIDDEN);
	}

	/**
	 * Register a click handler for the header of the column.
	 * 
	 * @param handler
	 *            handler for click events
	 * @return the registration object for removal
	 */
	@Override
	public HandlerRegistration addClickHandler(ClickHandler handler) {
		return addDomHandler(handler, ClickEvent.getType());
	}

	/**
	 * Set the horizontal alignment of the header's text.
	 * 
	 * @param align
	 *            the alignment
	 */
	public void setHorizontalAlignment(HasHorizontalAlignment.HorizontalAlignmentConstant align) {
		getElement().getStyle().setProperty("textAlign", align.getTextAlignString());
	}
}
