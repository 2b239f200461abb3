package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.grid.GridMenuButton;

/**
 * The footer table of a horizontal (ie wrapping) grid.
 */
class HorizontalFooterTable extends HorizontalGridTable
{

///////////////////////////////////////////////////////////////////////////////
//
// Members
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * The scroll widget shown in the footer.
   */
  private Widget m_scrollWidget = null;

  /**
   * The container holding the scroll widget, or <code>null</code> if there is
   * no scroll widget.
   */
  private SimplePanel m_scrollWidgetContainer = null;

///////////////////////////////////////////////////////////////////////////////
//
// Construction/Destruction
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a new instance of HorizontalFooterTable.
   */
  public HorizontalFooterTable()
  {
    super(new HorizontalGridFlexTable(false));
    addStyleName("FooterTable");
    // The footer has exactly one column, with automatic width (-1), neither auto-sized nor
    // resizable; every other method here addresses column or cell 0.
    insertColumn(0, null, -1, false, false);
  }

///////////////////////////////////////////////////////////////////////////////
//
// Methods
//
///////////////////////////////////////////////////////////////////////////////

  /**
   * Set the widget for the (only) column in the footer.
   *
   * @param widget the widget to use for the column contents
   */
  public void setGridSpecificWidget(Widget widget)
  {
    setHeaderWidget(0, widget);
  }

  /**
   * Set the filter-specification widget (located in the footer).
   *
   * @param widget the menu button widget
   */
  public void setFilterSpecificWidget(Widget widget)
  {
    setFilterWidget(0, widget);
  }

  /**
   * Open the filter menu.
   */
  public void openFilterMenu()
  {
    Widget widget = getFilterWidget(0);
    // Only a GridMenuButton is opened; any other filter widget, or none, makes this a no-op.
    if (widget != null && widget instanceof GridMenuButton)
    {
      GridMenuButton filterButton = (GridMenuButton)widget;
      filterButton.onClick();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAlwaysShowScrollBars(boolean alwaysShow)
  {
    Style style = getScrollableElement().getStyle();
    style.setOverflowX(Style.Overflow.HIDDEN);
    // While a scroll widget container exists, vertical overflow is hidden and alwaysShow is
    // ignored; otherwise the flag chooses SCROLL or AUTO.
    style.setOverflowY(m_scrollWidgetContainer != null ? Style.Overflow.HIDDEN :
      alwaysShow ? Style.Overflow.SCROLL : Style.Overflow.AUTO);
  }

  /**
   * Return the minimal width of the footer table.
   *
   * @return the minimal width, in pixels
   */
  public int getMinimalWidth()
  {
    // Matches the 18px width given to the scroll widget container.
    return 18;
  }

  /**
   * Set the scroll widget shown in the footer.
   *
   * @param widget the scroll widget, or <code>null</code> to remove it
   */
  public void setScrollWidget(Widget widget)
  {
    // Setting the same widget again does nothing; null removes the container.
    if (m_scrollWidget != widget)
    {
      if (widget != null)
      {
        createScrollWidgetContainer(widget);
      }
      else
      {
        destroyScrollWidgetContainer();
      }
      // Assigned only after the container is destroyed, because destroyScrollWidgetContainer still
      // needs the old widget to take it out of the container.
      m_scrollWidget = widget;
    }
  }

  /**
   * Return the scroll widget shown in the footer.
   *
   * @return the scroll widget, or <code>null</code> if none
   */
  public Widget getScrollWidget()
  {
    return m_scrollWidget;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setRowCount(int count)
  {
    if (m_scrollWidgetContainer != null)
    {
      // If we have a scroll widget then we don't want 0 rows.
      count = Math.max(1, count);
    }
    super.setRowCount(count);
  }

  /**
   * Creates the container for the scrollWidget.
   *
   * @param widget the widget to be used as scroll widget
   */
  private void createScrollWidgetContainer(Widget widget)
  {
    if (m_scrollWidgetContainer == null)
    {
      // The container sits on the right edge, or the left in RTL, spans the full height and is
      // raised above the cells by z-index 1.
      m_scrollWidgetContainer = new SimplePanel(widget);
      Style style = m_scrollWidgetContainer.getElement().getStyle();
      style.setPosition(Style.Position.ABSOLUTE);
      if (LocaleInfo.getCurrentLocale().isRTL())
      {
        style.setLeft(0, Style.Unit.PX);
      }
      else
      {
        style.setRight(0, Style.Unit.PX);
      }
      style.setWidth(18, Style.Unit.PX);
      style.setTop(0, Style.Unit.PX);
      style.setBottom(0, Style.Unit.PX);
      style.setZIndex(1);

      // we must have another row if we have a scroll widget
      setRowCount(getRowCount());
      // Row 0 exists here because the setRowCount call above ran after m_scrollWidgetContainer was
      // set, so the override raised the count to at least 1.
      setDataWidget(0, 0, m_scrollWidgetContainer);
      // just reset the scroll bars
      setAlwaysShowScrollBars(false);
    }
    else
    {
      m_scrollWidgetContainer.setWidget(widget);
    }
  }

  /**
   * Destroys the scroll widget container.
   */
  private void destroyScrollWidgetContainer()
  {
    if (m_scrollWidgetContainer != null)
    {
      // Order matters: the cell is cleared and the widget removed while m_scrollWidget still holds
      // the old widget. The row added for the container is kept.
      setDataWidget(0, 0, null);
      m_scrollWidgetContainer.remove(m_scrollWidget); // take it out of the container
      // Cleared before the reset below so vertical overflow falls back to AUTO.
      m_scrollWidgetContainer = null;
      // just reset the scroll bars
      setAlwaysShowScrollBars(false);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResize()
  {
    super.onResize();
    // Only scroll widgets implementing RequiresResize are told of the resize; a null widget fails
    // the instanceof.
    if (m_scrollWidget instanceof RequiresResize)
    {
      ((RequiresResize)m_scrollWidget).onResize();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkColumnWidth()
  {
    // Ignore.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void checkRowHeight()
  {
    // Ignore.
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDesiredRowHeight(int row)
  {
    // The footer reports no desired height and skips the column and row checks, so its rows are
    // never sized from their contents.
    return 0;
  }
}
