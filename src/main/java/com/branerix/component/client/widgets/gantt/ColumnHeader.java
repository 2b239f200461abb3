/*
 * Shows a header row of labeled column panels with pixel widths that can be dragged to resize.
 * setColumns rebuilds the panels and widths. A mouse-down within RESIZE_MARGIN of a panel's right
 * edge captures the mouse and marks that column as resizing. Each mouse move sets its width from
 * the cursor and fires ColumnResizeEvent, and mouse-up releases the capture. updateColumns writes
 * every panel width and sets the header to their sum.
 */
package com.branerix.component.client.widgets.gantt;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import java.util.Arrays;
import com.branerix.component.client.utils.WidgetUtils;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.events.ColumnResizeEvent;

public class ColumnHeader extends Composite implements HasId {

	private static final String STYLENAME = "ColumnHeader";
	private static final int RESIZE_MARGIN = 5;
	private static final int MIN_COL_WIDTH = 5;
	
	private final FlowPanel m_container;
	private SimplePanel[] m_panels;
	private String[] m_labels;
	private int[] m_widths;
	
	/**
	 * Is -1 while no drag is in progress, otherwise the index of the column being resized; the
	 * three mouse cases use it as the drag state.
	 */
	private int m_resizingColumn = -1;
	
	public ColumnHeader() {
		m_container = new FlowPanel();
		initWidget(m_container);

        // Styling
        setStylePrimaryName(STYLENAME);

        sinkEvents(Event.MOUSEEVENTS);
        
		m_panels = new SimplePanel[0];
		m_widths = new int[0];
	}
	
	public String[] getColumns() {
		return m_labels;
	}
	
	/**
	 * labels must not be null. sizes and aligns, when given, need at least labels.length entries.
	 * sizes is clamped in place and, when it has exactly labels.length entries, kept as m_widths, so
	 * the caller's array is changed and shared; a longer sizes is copied up to labels.length.
	 */
	public void setColumns(String[] labels, int[] sizes, Style.TextAlign[] aligns) {
		// Kept so that, when sizes is null, columns reuse their earlier widths.
		int[] oldWidths = m_widths;
		
		if (sizes != null) {
			for (int i = 0; i < sizes.length; ++i) {
				if (sizes[i] < MIN_COL_WIDTH) {
					sizes[i] = MIN_COL_WIDTH;
				}
			}
		}
		
		m_container.clear();

		m_labels = labels;
		m_panels = new SimplePanel[labels.length];
		
		if (sizes != null) {
			// A longer sizes is truncated and a shorter one is zero-padded by copyOf after
			// clamping. For example, sizes {50} with three labels gives {50,0,0}, so the padded
			// columns get width 0.
			m_widths = (sizes.length == labels.length ? sizes : Arrays.copyOf(sizes, labels.length));
		}
		else {
			m_widths = new int[labels.length];
		}
		
		for (int i = 0; i < m_panels.length; ++i) {
			SimplePanel panel = new SimplePanel();
			Label label = new Label(labels[i]);
			Roles.getRowheaderRole().set(label.getElement());
			label.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
			panel.add(label);

			m_container.add(panel);
			m_panels[i] = panel;
			
			if (aligns != null) {
				label.getElement().getStyle().setTextAlign(aligns[i]);
			}
			
			if (sizes == null) {
				// New columns beyond the old count default to 100 px; old widths {80,120} with
				// three labels give {80,120,100}.
				m_widths[i] = (i < oldWidths.length ? oldWidths[i] : 100);
			}
		}
		
		updateColumns();
	}
	
	@Override
	public void onBrowserEvent(Event event) {
		switch (event.getTypeInt()) {
		case Event.ONMOUSEDOWN:
			if (m_resizingColumn < 0) {
				// The first column whose right edge is within 5 px of the cursor wins, so where
				// two edges are that close the lower index is resized.
				for (int i = 0; i < m_panels.length; ++i) {
					SimplePanel panel = m_panels[i];
					int rightEdge = panel.getAbsoluteLeft() + panel.getOffsetWidth();
					
					if (Math.abs(event.getClientX() - rightEdge) <= RESIZE_MARGIN) {
						// Capturing keeps the moves and the final mouse-up coming to this widget
						// even when the cursor leaves it, so the drag state is reset.
						DOM.setCapture(getElement());
						m_resizingColumn = i;
						// Keeps the browser's default mouse-down behavior and any parent handlers
						// out of the resize gesture.
						event.preventDefault();
						event.stopPropagation();
						break;
					}
				}
			}
			break;
			
		case Event.ONMOUSEUP:
			if (m_resizingColumn >= 0) {
				DOM.releaseCapture(getElement());
				m_resizingColumn = -1;
			}
			break;

		case Event.ONMOUSEMOVE:
			if (m_resizingColumn >= 0) {
				SimplePanel panel = m_panels[m_resizingColumn];
				int leftEdge = panel.getAbsoluteLeft(); 
				// Width is the cursor x minus the panel's left edge, never negative. With left
				// 200, cursor 190 gives 0, which is raised to 5; cursor 260 gives 60.
				int width = Math.max(leftEdge, event.getClientX()) - leftEdge;
				if (width < MIN_COL_WIDTH) {
					width = MIN_COL_WIDTH;
				}
				m_widths[m_resizingColumn] = width;
				updateColumns();
				
				// Fires on every mouse move during a drag, not only when the drag ends.
				fireEvent(new ColumnResizeEvent(m_resizingColumn, width));
			}
			break;
		}
		
		// Every event, handled or not, still reaches the base widget's handling.
		super.onBrowserEvent(event);
	}
	
	public int getColumnCount() {
		return m_widths.length;
	}
	
	public int getColumnSize(int i) {
		// An index out of range gives 0 instead of throwing.
		return i >= 0 && i < m_widths.length ? m_widths[i] : 0;
	}
	
	private void updateColumns() {
		// setColumns and the constructor always give both arrays the same length.
		assert(m_panels.length == m_widths.length);
		
		int totalWidth = 0;
		
		for (int i = 0; i < m_widths.length; ++i) {
			m_panels[i].getElement().getStyle().setWidth(m_widths[i], Style.Unit.PX);
			totalWidth += m_widths[i];
		}

		// The header spans exactly its columns; widths {80,120,100} make it 300 px wide.
		getElement().getStyle().setWidth(totalWidth, Style.Unit.PX);
	}

	public HandlerRegistration addColumnResizeHandler(ColumnResizeEvent.Handler handler) {
		return addHandler(handler, ColumnResizeEvent.getType());
	}

	@Override
	public void setId(String id) {
		getElement().setId(id);
		// Runs after the element's own id is set, so child ids are generated with the new id in
		// place.
		WidgetUtils.createIds(m_container);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}
}
