/*
 * Lays out a row of status-bar sections, each a private Section panel inside one FlowPanel. Every
 * public accessor goes through getSection, which checks the index and casts the child. A section
 * shows either plain text (with a tooltip) written straight into its element or a single widget,
 * and setting one clears the other. setSectionCount adds or removes sections at the end, and
 * setPanels resizes the bar and then applies a width and an alignment to each index. Alignment is
 * kept only as the element's textAlign style and is read back from there.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Tooltip;

/**
 * A bar of sections in a row, each showing a text or a widget.
 */
public class StatusBar extends Composite implements HasId {
	private final FlowPanel m_panel = new FlowPanel();

	public StatusBar() {
		// The default bar has one section.
		this(1);
	}

	public StatusBar(int sectionCount) {
		initWidget(m_panel);
		setStyleName("StatusBar");

		setSectionCount(sectionCount);
	}

	public void setSectionCount(int count) {
		// Sections are trimmed from the end so earlier sections keep their content; e.g. a count
		// of 2 on 4 sections removes index 3 and then index 2, and a negative count removes them
		// all.
		while (m_panel.getWidgetCount() > count) {
			m_panel.remove(m_panel.getWidgetCount() - 1);
		}

		while (m_panel.getWidgetCount() < count) {
			m_panel.add(new Section());
		}
	}

	/**
	 * One section for each width (in em), aligned as given; null or empty arrays leave no section.
	 */
	public void setPanels(int[] widths, HasHorizontalAlignment.HorizontalAlignmentConstant[] alignments) {
		// The count is the shorter array's length, so extra entries are ignored; e.g. 3 widths and
		// 2 alignments give two sections, and the third width is never read.
		setSectionCount(widths == null || alignments == null ? 0 : Math.min(widths.length, alignments.length));
		for (int i = 0; i < getSectionCount(); i++) {
			setSectionWidth(i, widths[i]);
			setSectionAlignment(i, alignments[i]);
		}
	}

	@Override
	public void setId(String id) {
		getElement().setId(id);
	}

	@Override
	public String getId() {
		return getElement().getId();
	}

	public int getSectionCount() {
		return m_panel.getWidgetCount();
	}

	public void setText(int section, String text) {
		// The text doubles as its own tooltip.
		setText(section, text, text);
	}

	public void setText(int section, String text, String tooltip) {
		Section s = getSection(section);
		// Clearing first drops any widget the section held.
		s.clear();
		s.getElement().setInnerText(text);
		Tooltip.setTooltip(s, tooltip);
	}

	public String getText(int section) {
		Section s = getSection(section);

		// A section holding a widget reports null rather than the widget's text.
		if (s.getWidget() != null) {
			return null; // not text, but actual widget
		}

		return s.getElement().getInnerText();
	}

	public void setWidget(int section, Widget w) {
		Section s = getSection(section);
		s.clear();
		s.setWidget(w);
	}

	public Widget getWidget(int section) {
		Section s = getSection(section);
		return s.getWidget();
	}

	public void setSectionWidth(int section, int width) {
		Section s = getSection(section);
		s.setWidth(width);
	}

	public int getSectionWidth(int section) {
		Section s = getSection(section);
		return s.getWidth();
	}

	public void setSectionAlignment(int section, HasHorizontalAlignment.HorizontalAlignmentConstant alignment) {
		Section s = getSection(section);
		// The alignment must be non-null, since its text-align string is read directly.
		s.getElement().getStyle().setProperty("textAlign", alignment.getTextAlignString());
	}

	public HasHorizontalAlignment.HorizontalAlignmentConstant getSectionAlignment(int section) {
		Section s = getSection(section);
		String textAlign = s.getElement().getStyle().getTextAlign();

		// Any other value, including an unset style, maps to ALIGN_LEFT, so a section that was
		// never aligned reads back as left.
		if ("right".equals(textAlign)) {
			return HasHorizontalAlignment.ALIGN_RIGHT;
		} else if ("center".equals(textAlign)) {
			return HasHorizontalAlignment.ALIGN_CENTER;
		} else if ("justify".equals(textAlign)) {
			return HasHorizontalAlignment.ALIGN_JUSTIFY;
		} else {
			return HasHorizontalAlignment.ALIGN_LEFT;
		}
	}

	private Section getSection(int section) {
		// Rejects indexes outside the current section count before casting.
		if (section < 0 || section >= m_panel.getWidgetCount()) {
			throw new IndexOutOfBoundsException();
		}

		Widget widget = m_panel.getWidget(section);
		assert (widget instanceof Section);
		return (Section) widget;
	}

	private static class Section extends SimplePanel {
		/**
		 * Width in em; 0 means no explicit width.
		 */
		private int m_width = 0;

		public void setWidth(int width) {
			// Negative widths are ignored and an unchanged width returns early, so the style is
			// only written when the value really changes.
			if (width < 0) {
				return;
			}

			if (m_width != width) {
				m_width = width;
			} else {
				return;
			}

			if (m_width > 0) {
				super.setWidth(width + "em");
			} else {
				// A width of 0 clears the style so the section sizes to its content.
				super.setWidth("");
			}
		}

		public int getWidth() {
			return m_width;
		}

		@Override
		public void clear() {
			super.clear();
			// Text set through setInnerText is a bare DOM node that super.clear does not remove,
			// so the children are stripped here as well.
			getElement().removeAllChildren();
			Tooltip.setTooltip(this, null);
		}
	};

}
