/*
 * Lays a grid out sideways: the header, data, filler and footer sections (indices 0 to 3) are
 * stacked side by side across the width, each stretched from top to bottom. Column changes
 * recompute one shared height that is applied to every row, and layout then places the data and
 * filler sections between the header and footer using their rendered widths. Header and footer
 * sides swap in right-to-left locales.
 */
package com.branerix.component.client.widgets.grid.renderer;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;

abstract class VerticalGridTable extends GridTable<VerticalGridFlexTable> {

  private static final int VERTICAL_CELL_PADDING = 2;

  /**
   * Shared height for all rows, kept equal to the largest column width by onColumnsChanged; 0
   * until a column exists.
   */
  private int m_rowHeight = 0;

  public VerticalGridTable(final VerticalGridFlexTable table) {
    super(table);

    final Style styleHeader = table.getSectionElement(0).getStyle();
    final Style styleData = table.getSectionElement(1).getStyle();
    final Style styleFiller = table.getSectionElement(2).getStyle();
    final Style styleFooter = table.getSectionElement(3).getStyle();

    styleHeader.setPosition(Style.Position.ABSOLUTE);
    styleHeader.setTop(0, Style.Unit.PX);
    styleHeader.setBottom(0, Style.Unit.PX);

    styleData.setPosition(Style.Position.ABSOLUTE);
    styleData.setBottom(0, Style.Unit.PX);
    styleData.setTop(0, Style.Unit.PX);

    styleFiller.setPosition(Style.Position.ABSOLUTE);
    styleFiller.setBottom(0, Style.Unit.PX);
    styleFiller.setTop(0, Style.Unit.PX);

    styleFooter.setPosition(Style.Position.ABSOLUTE);
    styleFooter.setBottom(0, Style.Unit.PX);
    styleFooter.setTop(0, Style.Unit.PX);

    // Only the outer edge of the header and footer is pinned here; the data and filler offsets
    // depend on rendered widths and are set in updateLayout and updateFiller.
    if (LocaleInfo.getCurrentLocale().isRTL()) {
      styleHeader.setRight(0, Style.Unit.PX);
      styleFooter.setLeft(0, Style.Unit.PX);
    } else {
      styleHeader.setLeft(0, Style.Unit.PX);
      styleFooter.setRight(0, Style.Unit.PX);
    }
  }

  @Override
  protected void insertColumn(int index, final Widget header,
      final int width, final boolean autoWidth, final boolean resizable) {
    // Auto width and resizing are always switched off, whatever the caller asked for.
    super.insertColumn(index, header, width, false, false);
    onColumnsChanged();
  }

  @Override
  protected void removeColumn(final int index) {
    super.removeColumn(index);
    onColumnsChanged();
  }

  @Override
  public void setRowCount(final int count) {
    final int oldCount = getRowCount();

    super.setRowCount(count);

    // Only newly added rows need the shared height; existing rows already carry it.
    for (int i = oldCount; i < count; ++i) {
      setRowHeight(i, m_rowHeight, true);
    }
  }

  /**
   * Example: column widths 40, 65 and 30 give a shared height of 65, which is then applied to the
   * rows -1 and -2, every data row, and row -3.
   */
  private void onColumnsChanged() {
    m_rowHeight = 0;

    for (int i = 0; i < getColumnCount(); ++i) {
      m_rowHeight = Math.max(m_rowHeight, getColumnWidth(i));
    }

    setRowHeight(-1, m_rowHeight, true);
    setRowHeight(-2, m_rowHeight, true);

    for (int row = 0; row < getRowCount(); ++row) {
      setRowHeight(row, m_rowHeight, true);
    }

    setRowHeight(-3, m_rowHeight, true);
  }

  @Override
  protected void updateLayout() {
    final Element header = getTable().getSectionElement(0);
    final Element footer = getTable().getSectionElement(3);
    final Style dataStyle = getTable().getSectionElement(1).getStyle();

    // A zero header width means the table is not rendered yet, so the offsets would be wrong; the
    // update is rescheduled instead.
    if (header.getOffsetWidth() == 0) {
      scheduleLayoutUpdate();
      return;
    }

    if (LocaleInfo.getCurrentLocale().isRTL()) {
      dataStyle.setRight(header.getOffsetWidth(), Style.Unit.PX);
      dataStyle.setLeft(footer.getOffsetWidth(), Style.Unit.PX);
    } else {
      dataStyle.setLeft(header.getOffsetWidth(), Style.Unit.PX);
      dataStyle.setRight(footer.getOffsetWidth(), Style.Unit.PX);
    }

    updateFiller();
  }

  @Override
  protected void updateFiller() {
    final int headerWidth = getTable().getSectionElement(0).getOffsetWidth();
    final int footerWidth = getTable().getSectionElement(3).getOffsetWidth();
    final Style fillerStyle = getTable().getSectionElement(2).getStyle();

    final int dataWidth = getTable().getContainerElement(1).getOffsetWidth();

    if (LocaleInfo.getCurrentLocale().isRTL()) {
      fillerStyle.setRight(headerWidth + dataWidth, Style.Unit.PX);
      fillerStyle.setLeft(footerWidth, Style.Unit.PX);
    } else {
      fillerStyle.setLeft(headerWidth + dataWidth, Style.Unit.PX);
      fillerStyle.setRight(footerWidth, Style.Unit.PX);
    }

    // Example: total width 500, header 80, data 300 and footer 60 leave 60 pixels of filler.
    setFillerSpace(getOffsetWidth() - dataWidth - headerWidth - footerWidth);
  }

  @Override
  protected int getDesiredColumnWidth(final int column) {
    int width = 0;

    // header, data and footer sections; the filler section is skipped
    for (final Integer section : Arrays.asList(0, 1, 3)) {
      for (int i = 0; i < getTable().getRowCount(section); ++i) {
        final Element cell = getTable().getCellElement(section, i, column);

        if (cell != null) {
          final Element contents = DOM.getFirstChild(cell);

          if (contents != null) {
            // The column's extent runs vertically here, so the content's height is measured;
            // heights 18 and 22 give 24. With no cells or contents the result stays 0.
            width = Math.max(width, contents.getOffsetHeight() + VERTICAL_CELL_PADDING);
          }
        }
      }
    }
    return width;
  }

  @Override
  public int getDesiredRowHeight(final int row) {
    return m_rowHeight;
  }

  public final int getColumnHeight(final int column) {
    return getTable().getColumnWidth(column);
  }

  @Override
  public int getColumnAutoWidth(final int column) {
    // Returns the current width, so automatic sizing leaves the column unchanged.
    return getColumnWidth(column);
  }
}
