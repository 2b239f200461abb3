package com.branerix.component.client.widgets.grid;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.Label;

import java.util.List;

/**
 * The popup of the grid menu's column personalization item: one checkbox per column (one per
 * span of columns sharing a header), checked while the column is shown. Changing a box shows or
 * hides the column through {@link DataGrid#setColumnVisible(Column, boolean)}, which also informs
 * the personalization callback. The boxes are read-only unless the grid allows COLUMN_HIDE.
 */
class ColumnPersonalizationPopup<T> extends PopupPanel {
  private static final String STYLENAME = "ColumnPersonalizationPopup";

  /**
   * @param grid the grid whose columns are personalized
   * @param columns the grid's columns, in logical order
   * @param id the element id of the popup; each checkbox gets id-&lt;column index&gt;
   */
  public ColumnPersonalizationPopup(final DataGrid<T> grid, final List<DataGrid<T>.ColumnData> columns, final String id) {
    super(true);
    setStyleName(STYLENAME);
    getElement().setId(id);

    final FlowPanel panel = new FlowPanel();
    panel.add(new Label(LabelConstants.INSTANCE.GridMenuColumnPersonalization()));

    final boolean canHide = grid.isPersonalizationAllowed(DataGrid.Personalization.COLUMN_HIDE);
    for (int i = 0; i < columns.size(); ++i) {
      final DataGrid<T>.ColumnData data = columns.get(i);
      if (i > 0 && columns.get(i - 1).getHeader() == data.getHeader()) {
        // The columns of a span are shown and hidden together, by the box of the first one.
        continue;
      }

      final Checkbox box = new Checkbox(data.getDisplayName());
      box.setId(id + "-" + i);
      box.setValue(data.isVisible() ? Checkbox.State.SELECTED : Checkbox.State.UNSELECTED);
      box.setReadOnly(!canHide);
      box.addValueChangeHandler(new ValueChangeHandler<Checkbox.State>() {
        @Override
        public void onValueChange(ValueChangeEvent<Checkbox.State> event) {
          grid.setColumnVisible(data.getColumn(), event.getValue() == Checkbox.State.SELECTED);
        }
      });
      panel.add(box);
    }

    setWidget(panel);
  }

  /**
   * Shows the popup below the given element, left aligned with it; when that would pass the right
   * edge of the window, it is right aligned with the element instead.
   */
  public void showRelative(final Element target) {
    int left = target.getAbsoluteLeft();
    if (left + getOffsetWidth() > Window.getClientWidth()) {
      left = Math.max(0, target.getAbsoluteRight() - getOffsetWidth());
    }

    setPopupPosition(left, target.getAbsoluteBottom());
    show();
  }
}
