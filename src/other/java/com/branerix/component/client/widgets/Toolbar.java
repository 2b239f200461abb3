package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.events.FocusChangeEvent;
import com.branerix.component.client.widgets.menu.Menu;
import com.branerix.component.client.widgets.menu.SimpleMenuModel;

import java.util.HashMap;

/**
 * Basic toolbar implementation. Allows for customization.
 */
public class Toolbar extends FlowPanel
{
	/**
	 * Css style for a toolbar that is right aligned
	 */
	public static final String STYLENAME_TOOLBAR_RIGHT = "ToolbarRight";

	private static final String STYLENAME_TOOLBAR = "Toolbar";
	private static final String STYLENAME_DIVIDER = "ToolbarDivider";
	private static final String STYLENAME_SEPARATOR = "ToolbarSeparator";
	private static final String STYLENAME_DROP_INDICATOR = "ToolbarDropIndicator";

	/**
	 * Indicates whether toolbar is customizable
	 */
	private boolean m_customizable = false;

	/**
	 * Whether the toolbar is right aligned relative to other toolbars
	 */
	private boolean m_isRightAligned = false;

	/**
	 * Provider for customization
	 */
	private CustomizationProvider m_customizationProvider;

	private static final String DATA_PREFIX = "application/toolbarwidget-";

	/**
	 * Drag and drop helpers ( may be null if not customizable)
	 */
	private ToolbarDropTarget m_dropTarget = null;
	private DropIndicator m_dropIndicator;
	private final String m_datatype;
	private static int s_count = 0;

	/**
	 * true it toolbar is vertical, false if horizontal
	 */
	private boolean m_isVertical;

	//TODO: find a way to determine the sizes..(depending on the skins)
	private int m_dropImgWidth = 0;
	private int m_dropImgHeight = 0;

	/**
	 * Divider between logical groups of buttons
	 */
	public static class Divider extends Widget
	{
		public Divider()
		{
			setElement(Document.get().createDivElement());
			setStylePrimaryName(STYLENAME_DIVIDER);
			Roles.getPresentationRole().set(getElement());
		}
	}

	/**
	 * Widget that separates logical toolbar elements
	 */
	public static class Separator extends Widget
	{
		public Separator()
		{
			setElement(Document.get().createDivElement());
			setStylePrimaryName(STYLENAME_SEPARATOR);
			Roles.getSeparatorRole().set(getElement());
		}
	}

	private class ToolbarWidgetDragSource implements DragSource
	{
		private final Widget widget;

		public ToolbarWidgetDragSource(Widget w)
		{
			this.widget = w;
		}

		@Override
		public Widget getDragWidget()
		{
			return widget;
		}

		@Override
		public Element getDragElement()
		{
			return widget.getElement();
		}

		@Override
		public DragData<?> onDragStart(NativeEvent target)
		{
			return new DragData<ToolbarWidgetDragSource>(m_datatype, this);
		}
	};

	private class ToolbarDropTarget implements DropTarget
	{
		private FlowPanel panel;

		public ToolbarDropTarget(FlowPanel p)
		{
			this.panel = p;
		}

		@Override
		public boolean isDropAllowed(String type)
		{
			return m_datatype.equals(type);
		}

		@Override
		public Widget getDropWidget()
		{
			return panel;
		}

		@Override
		public void showDropHint(String type, boolean show)
		{
			//Nothing
		}

		@Override
		public void onDragEnter(DragEnterEvent event, DragData<?> data)
		{
			//Nothing is visible during DragEnter Events
		}

		@Override
		public void onDragOver(DragOverEvent event, DragData<?> data)
		{
			// Only payloads carrying this toolbar's own drag type move the indicator.
			if (data.getData() instanceof ToolbarWidgetDragSource
					&& data.getType().equals(m_datatype))
			{
				Widget draggedWidget = ((ToolbarWidgetDragSource)data.getData()).getDragWidget();

				if (!m_isVertical)
				{
					// Horizontal way
					dragHorizontal(event, draggedWidget);
				}
				else
				{
					// Vertical way
					dragVertical(event, draggedWidget);
				}
			}
		}

		private void dragHorizontal(DragOverEvent event, Widget widget)
		{
			int x = event.getNativeEvent().getClientX() + Document.get().getScrollLeft();

			Widget prev = null;
			int positionX = -1;
			// The indicator is placed above the toolbar by the image height. If that lands above
			// the viewport (negative), nothing is shown.
			int positionY = Toolbar.this.getAbsoluteTop() - m_dropImgHeight;

			for (int i = 0; i < Toolbar.this.getWidgetCount(); i++)
			{
				Widget w = Toolbar.this.getWidget(i);

				// The slots between children are bounded by their horizontal midpoints. The first
				// slot starts at 0, so any cursor left of the first midpoint means "before the
				// first widget".
				int leftLimit = prev != null ? prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2 : 0;
				int rightLimit = w.getAbsoluteLeft() + w.getOffsetWidth() / 2;

				// X position for the drop indicator base on the distance between two elements
				if (LocaleInfo.getCurrentLocale().isRTL())
				{
					if ((prev == null || x < leftLimit) && x > rightLimit)
					{
						if (prev == null)
						{
							positionX = w.getAbsoluteLeft() + w.getOffsetWidth() + 2;
						}
						else
						{
							// In RTL, prev lies to the right of w. With w at left 50 and width 30,
							// and prev at left 90, the gap is 10 and the indicator goes at 80,
							// which is w's right edge.
							int prevPos = prev.getAbsoluteLeft() - (w.getAbsoluteLeft() + w.getOffsetWidth());
							positionX = prev.getAbsoluteLeft() - prevPos - m_dropImgWidth / 2;
						}

						// Clearing prev marks that a slot was found, so the "after the last
						// widget" check below is skipped.
						prev = null;
						break;
					}
				}
				else
				{
					if ((prev == null || x > leftLimit) && x < rightLimit)
					{
						// This is the gap between prev's right edge and w's left edge, or 4 for
						// the first widget. With prev at left 10 and width 30, and w at left 50,
						// the gap is 10 and the indicator goes at 40, which is prev's right edge
						// while m_dropImgWidth is 0.
						int prevPos = prev != null ? w.getAbsoluteLeft() - (prev.getAbsoluteLeft() + prev.getOffsetWidth()) : 4;
						positionX = w.getAbsoluteLeft() - prevPos - m_dropImgWidth / 2;

						prev = null;
						break;
					}
				}

				prev = w;
			}

			// prev is still set only when no slot matched, and then it holds the last child. No
			// indicator is shown past the last child when that child is the dragged widget itself.
			if (prev != null && prev != widget)
			{
				if (LocaleInfo.getCurrentLocale().isRTL() && x < prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
					positionX = prev.getAbsoluteLeft() - 4;
				else if (x > prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
					positionX = prev.getAbsoluteLeft() + prev.getOffsetWidth() + 4;
			}

			// show the drop indicator on the new position
			if (positionX > -1 && positionY > -1 &&
					(!m_dropIndicator.isShowing() || m_dropIndicator.isShowing() &&
							m_dropIndicator.getPopupLeft() != positionX))
			{
				// This is reached only when a slot was found (-1 means none) and the position
				// differs from the shown one. That avoids re-showing the popup on every dragover
				// event.
				m_dropIndicator.setPopupPosition(positionX, positionY);
				m_dropIndicator.show();
			}
		}

		private void dragVertical(DragOverEvent event, Widget widget)
		{
			int y = event.getNativeEvent().getClientY() + Document.get().getScrollTop();

			Widget prev = null;
			int positionX = Toolbar.this.getAbsoluteLeft() - m_dropImgWidth;
			int positionY = -1;

			for (int i = 0; i < Toolbar.this.getWidgetCount(); i++)
			{
				Widget w = Toolbar.this.getWidget(i);

				if ((prev == null || y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2) &&
					y < w.getAbsoluteTop() + w.getOffsetHeight() / 2)
				{
					// Vertically the indicator sits in the middle of the gap (half of it), or 2
					// pixels above the first widget.
					int prevPos = prev != null ? (w.getAbsoluteTop() - (prev.getAbsoluteTop() + prev.getOffsetHeight())) / 2 : 2;
					positionY = w.getAbsoluteTop() - prevPos - m_dropImgHeight / 2;

					prev = null;
					break;
				}
				prev = w;
			}

			if (prev != null && y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2 && prev != widget)
			{
				positionY = prev.getAbsoluteTop() + prev.getOffsetHeight() + 2;
			}

			// show the drop indicator on the new position
			if (positionY > -1 && positionX > -1 &&
					(!m_dropIndicator.isShowing() || m_dropIndicator.isShowing() &&
							m_dropIndicator.getPopupTop() != positionY))
			{
				m_dropIndicator.setPopupPosition(positionX, positionY);
				m_dropIndicator.show();
			}
		}

		@Override
		public void onDragLeave(DragLeaveEvent event, DragData<?> data)
		{
			// hide the drop indicator
			if (m_dropIndicator.isShowing())
			{
				m_dropIndicator.hide();
			}
		}

		@Override
		public void onDrop(DropEvent event, DragData<?> data)
		{
			if (data.getData() instanceof ToolbarWidgetDragSource)
			{
				Widget draggedWidget = ((ToolbarWidgetDragSource)data.getData()).getDragWidget();

				if (getWidgetIndex(draggedWidget) == -1)
				{
					// got a drop event for the wrong toolbar instance => discard
					return;
				}

				if (m_dropIndicator.isShowing())
				{
					m_dropIndicator.hide();
				}

				if (!m_isVertical)
				{
					// Horizontal way
					dropHorizontal(event, draggedWidget);
				}
				else
				{
					// Vertical way
					dropVertical(event, draggedWidget);
				}

				// This fires after the reorder so listeners see the widget at its new index. It
				// also fires when the drop did not move anything.
				fireEvent(new FocusChangeEvent(draggedWidget));

				// The provider is told about every accepted drop on this toolbar, whether or not
				// the order changed.
				if (m_customizationProvider != null)
				{
					m_customizationProvider.onCustomization();
				}
			}
		}

		private void dropHorizontal(DropEvent event, Widget draggedWidget)
		{
			int x = event.getNativeEvent().getClientX() + Document.get().getScrollLeft();

			Widget prev = null;
			for (int i = 0; i < Toolbar.this.getWidgetCount(); i++)
			{
				Widget w = Toolbar.this.getWidget(i);

				// Drop down the dragged widget to the appropriate position
				int leftLimit = prev != null ? prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2 : 0;
				int rightLimit = w.getAbsoluteLeft() + w.getOffsetWidth() / 2;

				if (LocaleInfo.getCurrentLocale().isRTL())
				{
					if ((prev == null || x < leftLimit) && x > rightLimit)
					{
						dropWidget(w, draggedWidget);
						prev = null;
						break;
					}
				}
				else
				{
					if ((prev == null || x > leftLimit) &&
							x < rightLimit)
					{
						dropWidget(w, draggedWidget);
						prev = null;
						break;
					}
				}

				prev = w;
			}

			if (prev != null && prev != draggedWidget)
			{
				// dragged over the last widget
				if (LocaleInfo.getCurrentLocale().isRTL() && x < prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
				{
					// Removing first releases the focus registration held in m_handlers. Inserting
					// at the end through this class's insert then registers a fresh one and appends
					// the widget as the last child.
					Toolbar.this.remove(draggedWidget);
					Toolbar.this.insert(draggedWidget, Toolbar.this.getWidgetCount());
				}
				else if (x > prev.getAbsoluteLeft() + prev.getOffsetWidth() / 2)
				{
					Toolbar.this.remove(draggedWidget);
					Toolbar.this.insert(draggedWidget, Toolbar.this.getWidgetCount());
				}
			}
		}

		private void dropWidget(Widget current, Widget dragged)
		{
			// Dropping a widget on its own slot leaves the order unchanged.
			if (current.equals(dragged))
			{
				return;
			}
			// The dragged widget is removed before the target index is read, so it lands just
			// before current. With A B C D and A dropped on C, C is at index 1 after the removal,
			// and the result is B A C D.
			Toolbar.this.remove(dragged);
			Toolbar.this.insert(dragged, Toolbar.this.getWidgetIndex(current));
		}

		private void dropVertical(DropEvent event, Widget draggedWidget)
		{
			int y = event.getNativeEvent().getClientY() + Document.get().getScrollTop();

			Widget prev = null;
			for (int i = 0; i < Toolbar.this.getWidgetCount(); i++)
			{
				Widget w = Toolbar.this.getWidget(i);

				// Drop down the dragged widget to the appropriate position
				if ((prev == null || y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2) &&
					y < w.getAbsoluteTop() + w.getOffsetHeight() / 2)
				{
					if (w.equals(draggedWidget))
					{
						return;
					}
					Toolbar.this.remove(draggedWidget);
					Toolbar.this.insert(draggedWidget, Toolbar.this.getWidgetIndex(w));

					prev = null;
					break;
				}
				prev = w;
			}

			if (prev != null && y > prev.getAbsoluteTop() + prev.getOffsetHeight() / 2 &&
					prev != draggedWidget)
			{
				// dragged over the last widget
				Toolbar.this.remove(draggedWidget);
				Toolbar.this.insert(draggedWidget, Toolbar.this.getWidgetCount());
			}
		}
	};

	private static final class DropIndicator extends PopupPanelEx
	{
		public DropIndicator()
		{
			super(false, false);
			this.setStyleName(STYLENAME_DROP_INDICATOR);
			// The maximum z-index keeps the indicator above the toolbar children it is drawn over.
			this.getElement().getStyle().setZIndex(Integer.MAX_VALUE);
		}
	}

	/**
	 * Creates a new, empty non-customizable toolbar.
	 */
	public Toolbar()
	{
		setStylePrimaryName(STYLENAME_TOOLBAR);
		// The container is exposed as a menubar so assistive tools treat the children as its
		// items.
		Roles.getMenubarRole().set(getElement());
		// Each toolbar gets its own drag type from a shared counter, so the first instance uses
		// "application/toolbarwidget-0" and the second "-1". isDropAllowed compares against it,
		// which keeps widgets from being dropped into a different toolbar.
		m_datatype = DATA_PREFIX + s_count;
		incrementCounter();
	}

	/**
	 * Creates a new, empty toolbar and sets the customizable parameter accordingly.
	 *
	 * @param customizable true if the toolbar can be customized by the user at runtime via drag and drop.
	 */
	public Toolbar(boolean customizable)
	{
		this();

		setCustomizable(customizable);
	}

	/**
	 * @param customizable true to enable drag and drop rearranging of the toolbar widgets
	 */
	public void setCustomizable(boolean customizable)
	{
		// Only real changes are applied. The asserts rely on the drop target and indicator
		// existing exactly while customizable is true.
		if (m_customizable != customizable)
		{
			m_customizable = customizable;

			if (m_customizable)
			{
				assert(m_dropTarget == null);
				assert(m_dropIndicator == null);
				m_dropTarget = new ToolbarDropTarget(this);
				// When detached, registration is left to onAttach, so the target is only
				// registered while the toolbar is in the document.
				if (isAttached())
				{
					DragDropHandler.getInstance().registerDropTarget(m_dropTarget);
				}
				m_dropIndicator = new DropIndicator();
				m_dropIndicator.setStyleDependentName("vertical", m_isVertical);
			}
			else
			{
				assert(m_dropTarget != null);
				assert(m_dropIndicator != null);
				DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);
				m_dropTarget = null;
				m_dropIndicator = null;
			}
		}
	}

	@Override
	protected void onAttach()
	{
		// Registration follows attachment, pairing with the unregister in onDetach.
		if (m_dropTarget != null)
			DragDropHandler.getInstance().registerDropTarget(m_dropTarget);
		super.onAttach();
	}

	@Override
	protected void onDetach()
	{
		if (m_dropTarget != null)
			DragDropHandler.getInstance().unregisterDropTarget(m_dropTarget);
		super.onDetach();
	}

	private static void incrementCounter()
	{
		s_count++;
	}

	public void setId(String id)
	{
		this.getElement().setId(id);
	}

	public String getId()
	{
		return this.getElement().getId();
	}

	/**
	 * Returns whether this toolbar is customizable.
	 *
	 * @return true if this toolbar is customizable
	 */
	public boolean isCustomizable()
	{
		return m_customizable;
	}

	/**
	 * This maps each child to its focus-handler registration, so remove can detach the handler and
	 * drop the entry.
	 */
	HashMap<Widget, HandlerRegistration> m_handlers = new HashMap<Widget, HandlerRegistration>();

	/**
	 * Adds a widget to the toolbar and if the toolbar is customizable, makes the child draggable.
	 *
	 * @param child the button or widget to be added to this toolbar.
	 */
	public void add(Widget child, boolean hidable)
	{
		super.add(child);
		if (child instanceof HasFocusHandlers)
		{
			HandlerRegistration handler = ((HasFocusHandlers)child).addFocusHandler(
					new FocusHandler()
					{
						public void onFocus(FocusEvent event)
						{
							fireEvent(new FocusChangeEvent(child));
						}
					});
			m_handlers.put(child, handler);
		}

		// Separators are never draggable; Dividers and other widgets are. A drag source is
		// registered only here, so children added before setCustomizable(true) stay fixed.
		if (isCustomizable() && !(child instanceof Separator))
		{
			ToolbarWidgetDragSource dragSource = new ToolbarWidgetDragSource(child);
			DragDropHandler.getInstance().registerDragSource(dragSource);
			// Hidable children get a context menu whose single entry removes the child and then
			// notifies the provider.
			if (hidable)
			{
				child.addDomHandler(new ContextMenuHandler()
				{
					public void onContextMenu(ContextMenuEvent event)
					{
						SimpleMenuModel model = new SimpleMenuModel();
						model.add(model.new MenuItem(null,
								LabelConstants.INSTANCE.ToolbarHideButton(),
								false,
								null,
								false,
								null,
								new Command()
									{
										@Override
										public void execute()
										{
											remove(child);

											if (m_customizationProvider != null)
											{
												m_customizationProvider.onCustomization();
											}
										}
									},
								null));
						Menu menu = new Menu("buttonContextMenu", model);
						menu.showAtPosition(event.getNativeEvent().getClientX(), event.getNativeEvent().getClientY());
						// This suppresses the browser's own context menu and stops ancestors from
						// handling the same click.
						event.preventDefault();
						event.stopPropagation();
					}
				}, ContextMenuEvent.getType());
			}
		}
	}

	/**
	 * Adds a widget to the toolbar and if the toolbar is customizable, makes the child draggable.
	 * 
	 * @param child the button or widget to be added to this toolbar.
	 */
	@Override
	public void add(Widget child)
	{
		// Children added without the flag are hidable.
		add(child, true);
	}

	/**
	 * Inserts a widget into the list before the given index.
	 */
	@Override
	public void insert(final Widget w, int index)
	{
		if (w instanceof HasFocusHandlers)
		{
			HandlerRegistration handler = ((HasFocusHandlers)w).addFocusHandler(
					new FocusHandler()
					{
						public void onFocus(FocusEvent event)
						{
							fireEvent(new FocusChangeEvent(w));
						}
					});
			m_handlers.put(w, handler);
		}
		// Unlike add, this registers no drag source or context menu. Drops reorder through insert,
		// so a moved widget keeps those from its original add.
		super.insert(w, index);
	}

	@Override
	public boolean remove(Widget child)
	{
		// The focus handler is removed before the child leaves, so the panel stops firing
		// FocusChangeEvent for it.
		HandlerRegistration reg = m_handlers.get(child);
		if (reg != null)
			reg.removeHandler();
		m_handlers.remove(child);
		return super.remove(child);
	}

	/**
	 * Sets the customization provider for this toolbar.
	 *
	 * @param customizationProvider notified after the user changed the toolbar
	 */
	public void setCustomizationProvider(CustomizationProvider customizationProvider)
	{
		m_customizationProvider = customizationProvider;
	}

	/**
	 * @param alignRight whether toolbar should be right aligned
	 */
	public void setRightAlignment(boolean alignRight)
	{
		if (m_isRightAligned != alignRight)
		{
			m_isRightAligned = alignRight;
			setStyleName(STYLENAME_TOOLBAR_RIGHT, m_isRightAligned);
		}
	}

	/**
	 * Return whether the toolbar is right aligned
	 *
	 * @return whether toolbar is right aligned
	 */
	public boolean isRightAligned()
	{
		return m_isRightAligned;
	}

	/**
	 * Set whether a vertical orientation
	 *
	 * @param isVertical the value
	 */
	public void setOrientation(boolean isVertical)
	{
		if (m_isVertical != isVertical)
		{
			m_isVertical = isVertical;
		}

		if (m_dropIndicator != null)
		{
			// The indicator exists only while customizable; setCustomizable applies the current
			// orientation to its style when it is created.
			m_dropIndicator.setStyleDependentName("vertical", isVertical);
		}
	}

	/**
	 * Provides focus changes events when the focus in the widget changes
	 *
	 * @param handler the handler to add
	 * @return <code>HandlerRegistration</code> used to remove the handler
	 */
	public HandlerRegistration addFocusChangeHandler(FocusChangeEvent.Handler handler)
	{
		return addHandler(handler, FocusChangeEvent.getType());
	}

	/**
	 * Customization provider for toolbar
	 */
	public interface CustomizationProvider
	{
		/**
		 * Called after customization changes have been made to the toolbar
		 */
		void onCustomization();
	}
}
