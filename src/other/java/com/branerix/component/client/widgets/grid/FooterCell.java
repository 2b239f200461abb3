package com.branerix.component.client.widgets.grid;

import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;

import java.util.Collection;

/**
 * The cell that displays the footer for a column in the column footer header panel.
 *
 * @param <T> the entity type
 */
class FooterCell<T> extends SimplePanel implements HasId {

   private static final String STYLENAME = "FooterCell";

   private final Column<T> m_column;
   private Widget m_footerWidget = null;

   /**
    * @param column the column
    */
   public FooterCell(Column<T> column) {
      m_column = column;

      setStylePrimaryName(STYLENAME);
      // Alignment is copied from the column once. A later change on the column needs these setters
      // to be called again.
      setHorizontalAlignment(column.getHorizontalAlignment());
      setVerticalAlignment(column.getVerticalAlignment());
   }

   @Override
   public void setId(String id) {
      getElement().setId(id);
   }

   @Override
   public String getId() {
      return getElement().getId();
   }

   /**
    * @param alignment the horizontal alignment
    */
   public void setHorizontalAlignment(HasHorizontalAlignment.HorizontalAlignmentConstant alignment) {
      // Written as an inline style on the cell element, so it overrides stylesheet alignment.
      getElement().getStyle().setProperty("textAlign", alignment.getTextAlignString());
   }

   /**
    * @param alignment the vertical alignment
    */
   public void setVerticalAlignment(HasVerticalAlignment.VerticalAlignmentConstant alignment) {
      getElement().getStyle().setProperty("verticalAlign", alignment.getVerticalAlignString());
   }

   /**
    * @param data the table data
    */
   public void refresh(Collection<T> data) {
      // A new footer widget is built from the whole data collection on every refresh and replaces
      // the previous one. A null result empties the cell.
      m_footerWidget = m_column.createFooterWidget(data);

      setWidget(m_footerWidget);
   }
}
