/*
 * Shows added widgets in a horizontal strip one page at a time, with previous and next buttons, an
 * optional row of header labels and a row of page buttons. Every change (adding, removing,
 * clearing, resizing, loading, paging) goes through scheduleLayout, which then runs doLayout
 * through a command. doLayout splits the children into pages by the available width, sizes them,
 * and shifts the content and header strips left to show the current page. The content and header
 * panels must hold the same number of children in the same order, because remove and doLayout
 * address both by the same index.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A carousel container.
 * 
 * 
 */
public class Carousel
	extends ResizeComposite
	implements ProvidesResize, HasWidgets, HasId
	{
	private static final String STYLENAME_CAROUSEL = "Carousel";
	private static final String STYLENAME_SCROLL = "CarouselScroll";
	private static final String STYLENAME_HEADER = "CarouselHeader";
	private static final String STYLENAME_CONTENTS = "CarouselContents";
	private static final String STYLENAME_PAGESTATUS = "CarouselPageStatus";
	private static final String STYLENAME_NAVBUTTON = "CarouselNavButton";

	/**
	 * Gap to the right of each child; it counts in both the child width and the distance from one
	 * child to the next.
	 */
	private static final int CHILD_RIGHT_MARGIN = 10;
	private static final int BUTTON_AREA_WIDTH = 30;
	private static final int HEADER_AREA_HEIGHT = 30;
	private static final int STATUS_AREA_HEIGHT = 14;

	private final DockLayoutPanel m_topPanel;

	/**
	 * The container that contains the page status widgets.
	 * Used to set id for automation.
	 */
	private final FlowPanel m_pageStatus;

	private final SimplePanel m_scrollContent;
	private final SimplePanel m_scrollHeader;
	
	/**
	 * The panel that contains the content widgets.
	 * Used to set id for automation.
	 */
	private final FlowPanel m_contentPanel;
	
	/**
	 * The panel that contains the header widgets.
	 * Used to set id for automation.
	 */
	private final FlowPanel m_headerPanel;
	
	private final Button m_previousButton;
	private final Button m_nextButton;

	// indices in the child panel of the first visible child in each page
	private ArrayList<Integer> m_pages = new ArrayList<Integer>();
	/**
	 * Index into m_pages; doLayout clamps it when the page count shrinks.
	 */
	private int m_currentPageIndex = 0;

	/**
	 * Children per page, recomputed by each layout; it is at least 1 and at most the child count.
	 */
	private int m_visibleChildren;
	/**
	 * Zero or negative (the default -1) makes doLayout show one child per page.
	 */
	private int m_minChildWidth = -1;
	/**
	 * Child width applied by the last layout; -1 forces the next layout to set the width of every
	 * child.
	 */
	private int m_prevChildWidth = -1;

	/**
	 * Layout requests go through this command rather than calling doLayout directly.
	 */
	private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
				{
				doLayout();
				}
		});

	/**
	 * Creates a new carousel widget
	 */
	public Carousel()
		{
		m_topPanel = new DockLayoutPanel(Style.Unit.PX);

		m_previousButton = new Button("<");
		m_previousButton.addStyleName(STYLENAME_NAVBUTTON);
		m_topPanel.addWest(new SimplePanel(m_previousButton), BUTTON_AREA_WIDTH);

		m_previousButton.addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
					{
					onPreviousPage();
					}
			});

		m_nextButton = new Button(">");
		m_nextButton.addStyleName(STYLENAME_NAVBUTTON);
		m_topPanel.addEast(new SimplePanel(m_nextButton), BUTTON_AREA_WIDTH);
		m_nextButton.addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
					{
					onNextPage();
					}
			});

		SimplePanel pageStatusWrapper = new SimplePanel();
		m_pageStatus = new FlowPanel();
		pageStatusWrapper.add(m_pageStatus);
		// West and east were added first, so this strip and the header span only the space between
		// the buttons.
		m_topPanel.addSouth(pageStatusWrapper, STATUS_AREA_HEIGHT);

		m_scrollHeader = new SimplePanel();
		m_headerPanel = new FlowPanel();
		m_scrollHeader.add(m_headerPanel);
		m_topPanel.addNorth(m_scrollHeader, HEADER_AREA_HEIGHT);

		m_scrollContent = new SimplePanel();
		m_contentPanel = new FlowPanel();
		m_scrollContent.add(m_contentPanel);
		// The content is added last because DockLayoutPanel takes no edge widgets after the center
		// one.
		m_topPanel.add(m_scrollContent);
		initWidget(m_topPanel);

		m_topPanel.setStylePrimaryName(STYLENAME_CAROUSEL);

		m_scrollHeader.addStyleName(STYLENAME_SCROLL);
		m_scrollContent.addStyleName(STYLENAME_SCROLL);

		m_contentPanel.addStyleName(STYLENAME_CONTENTS);
		m_headerPanel.addStyleName(STYLENAME_HEADER);
		pageStatusWrapper.addStyleName(STYLENAME_PAGESTATUS);

		// The header starts hidden; callers must call setHeaderVisible(true) to show the labels.
		setHeaderVisible(false);
		}
	
	@Override
	public String getId()
		{
		return getElement().getId();
		}
	
	@Override
	public void setId(String id)
		{
		getElement().setId(id);
		// Inner ids are derived from the given one, e.g. "c1" gives "c1-content" and "c1-next".
		m_pageStatus.getElement().setId(id + "-pagestatus");
		m_contentPanel.getElement().setId(id + "-content");
		m_headerPanel.getElement().setId(id + "-header");
		m_previousButton.getElement().setId(id + "-previous");
		m_nextButton.getElement().setId(id + "-next");
		}

	/**
	 * Gets the minimum width of the child widgets. Every page will display a number of children at least this wide.
	 * 
	 * @return The minimum width of the child widgets
	 */
	public int getMinimumChildWidth()
		{
		return m_minChildWidth;
		}

	/**
	 * Sets the minimum width of the child widgets. Every page will display a number of children at least this wide.
	 * 
	 * @param childWidth
	 *            The minimum width of this child global pixels.
	 */
	public void setMinimumChildWidth(int childWidth)
		{
		m_minChildWidth = childWidth;
		}

	/**
	 * Sets whether the header of this Carousel can be seen.
	 * 
	 * @param headerVisible
	 *            True if the header can be seen.
	 */
	public void setHeaderVisible(boolean headerVisible)
		{
		// Hiding it through the dock panel gives its 30 pixels to the content area.
		m_topPanel.setWidgetHidden(m_scrollHeader, !headerVisible);
		}

	@Override
	public void onResize()
		{
		// doLayout reads the content's offset width, so any size change needs a new layout.
		scheduleLayout();
		}

	@Override
	protected void onLoad()
		{
		super.onLoad();
		// Changes made while detached were not scheduled, so loading picks them up here.
		scheduleLayout();
		}

	@Override
	public void add(Widget child)
		{
		// An empty header still adds a label, keeping both panels in step by index.
		add(child, "");
		}

	/**
	 * Adds the specific widget to the carousel with the specified header.
	 * 
	 * @param header
	 *            The header for the widget
	 * @param child
	 *            The widget to add
	 */
	public void add(Widget child, String header)
		{
		m_contentPanel.add(child);
		m_headerPanel.add(new Label(header));
		// Forces a width pass so the new child is sized even if the computed width is unchanged.
		m_prevChildWidth = -1;
		scheduleLayout();
		}

	@Override
	public void clear()
		{
		m_contentPanel.clear();
		m_headerPanel.clear();
		scheduleLayout();
		}

	@Override
	public Iterator<Widget> iterator()
		{
		return m_contentPanel.iterator();
		}

	@Override
	public boolean remove(Widget child)
		{
		// The content index also locates the matching header label.
		int index = m_contentPanel.getWidgetIndex(child);
		if (index >= 0)
			{
			m_contentPanel.remove(index);
			m_headerPanel.remove(index);
			scheduleLayout();
			return true;
			}
		return false;
		}

	private void onNextPage()
		{
		// With no pages the size is 0, so nothing moves.
		if (m_currentPageIndex < (m_pages.size() - 1))
			{
			m_currentPageIndex++;
			scheduleLayout();
			}
		}

	private void onPreviousPage()
		{
		if (m_currentPageIndex > 0)
			{
			m_currentPageIndex--;
			scheduleLayout();
			}
		}

	private void scheduleLayout()
		{
		// doLayout needs real offset widths, which exist only while attached.
		if (isAttached())
			{
			m_layoutCmd.schedule();
			}
		}

	private void doLayout()
		{
		int availableWidth = m_scrollContent.getOffsetWidth();
		int childCount = m_contentPanel.getWidgetCount();

		// With no children or zero width the rest is skipped, so pages stay empty and offsets and
		// page buttons keep their old state.
		m_pages.clear();

		if ((childCount > 0) && (availableWidth > 0))
			{
			if (m_minChildWidth > 0)
				{
				// E.g. 450 px with a minimum of 100 gives 450 / 110 = 4 children per page.
				m_visibleChildren = Math.max(1, availableWidth / (m_minChildWidth + CHILD_RIGHT_MARGIN));
				}
			else
				{
				m_visibleChildren = 1;
				}
			m_visibleChildren = Math.min(m_visibleChildren, childCount);

			// Rounds up: 10 children at 4 per page give 3 pages.
			int pageCount = (childCount / m_visibleChildren);
			if ((childCount % m_visibleChildren) > 0)
				{
				pageCount++;
				}
			for (int i = 0; i < pageCount; i++)
				{
				// The last page is pulled back so it is full: for 10 children the pages start at
				// 0, 4 and 6, so the last two overlap.
				int firstChildOnPage = Math.min(i * m_visibleChildren, (childCount - m_visibleChildren));
				m_pages.add(firstChildOnPage);
				}

			// For 450 px and 4 per page: (450 - 40) / 4 = 102 px per child, and 10 children make a
			// strip 10 * 112 = 1120 px wide.
			int childWidth = ((availableWidth - (m_visibleChildren * CHILD_RIGHT_MARGIN)) / m_visibleChildren);
			int contentWidth = childCount * (childWidth + CHILD_RIGHT_MARGIN);

			// Children are resized only when the width changes, so a relayout for paging alone
			// skips this loop.
			boolean resizeChildren = (m_prevChildWidth != childWidth);
			m_prevChildWidth = childWidth;

			m_contentPanel.setWidth(contentWidth + "px");
			m_headerPanel.setWidth(contentWidth + "px");

			if (resizeChildren)
				{
				for (int i = 0; i < childCount; i++)
					{
					Widget widget = m_contentPanel.getWidget(i);
					widget.setWidth(childWidth + "px");
					// Children that lay out their own contents are told of their new width.
					if (widget instanceof RequiresResize)
						{
						((RequiresResize) widget).onResize();
						}

					// Header labels get the same width so each stays above its content child.
					widget = m_headerPanel.getWidget(i);
					widget.setWidth(childWidth + "px");
					}
				}

			// m_pages has at least one entry here, so the clamp keeps the index in range after the
			// page count drops.
			m_currentPageIndex = Math.min(m_currentPageIndex, (m_pages.size() - 1));
			int firstVisibleChild = m_pages.get(m_currentPageIndex);
			// E.g. page 3 starts at child 6: -6 * 112 = -672 px.
			int left = -firstVisibleChild * (childWidth + CHILD_RIGHT_MARGIN);
			m_contentPanel.getElement().getStyle().setLeft(left, Style.Unit.PX);
			m_headerPanel.getElement().getStyle().setLeft(left, Style.Unit.PX);

			layoutPageStatus();
			}
		}

	private void layoutPageStatus()
		{
		// The page buttons are rebuilt on every layout, and only the current page's button gets
		// the "selected" dependent style.
		m_pageStatus.clear();
		for (int i = 0; i < m_pages.size(); i++)
			{
			Button button = new Button();
			m_pageStatus.add(button);
			button.setStyleDependentName("selected", m_currentPageIndex == i);

			// A final copy is needed for the handler; each button jumps straight to its own page.
			final int page = i;
			button.addClickHandler(new ClickHandler()
				{
					@Override
					public void onClick(ClickEvent event)
						{
						m_currentPageIndex = page;
						scheduleLayout();
						}
				});
			}
		}
	}
