/*
 * Provides a pager control: first, previous, next and last buttons around a range area that embeds
 * an integer field showing the 1-based page number amid localized text. The page is held 0-based
 * in m_page within m_pageCount. setCurrentPage and setPageCount keep the field, the button states
 * and the range text in step, and they fire a ValueChangeEvent carrying the 0-based page. Typed
 * input is committed on Enter or on the field's own value change, and out-of-range input is reset
 * to the current page.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.IntegerInputField;
import com.branerix.component.client.widgets.Label;

public class PageSelector extends Composite implements HasValueChangeHandlers<Integer> {
	public interface Resources {
		ImageResource pageFirst();

		ImageResource pagePrev();

		ImageResource pageNext();

		ImageResource pageLast();
	}

	private final Button m_first, m_prev, m_next, m_last;
	private final FlowPanel m_range;
	private final IntegerInputField m_pageField;
	private int m_pageCount = 0;
	/**
	 * 0-based; the field always shows m_page + 1.
	 */
	private int m_page = 0;

	public PageSelector(Resources resources) {
		FlowPanel panel = new FlowPanel();
		initWidget(panel);
		setStyleName("PageSelector");

		LabelConstants constants = LabelConstants.INSTANCE;

		m_first = createButton(resources.pageFirst(), constants.GridPageFirst());
		m_prev = createButton(resources.pagePrev(), constants.GridPagePrev());
		m_next = createButton(resources.pageNext(), constants.GridPageNext());
		m_last = createButton(resources.pageLast(), constants.GridPageLast());

		m_pageField = new IntegerInputField(m_page + 1);
		m_range = new FlowPanel();

		m_pageField.setWidth("3em");
		m_pageField.addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				// Only a bare Enter commits the typed number, so modified Enter presses are left
				// alone.
				if (!event.isAnyModifierKeyDown() && event.getCharCode() == KeyCodes.KEY_ENTER) {
					onPageFieldChanged();
				}
			}
		});
		m_pageField.addValueChangeHandler(new ValueChangeHandler<Integer>() {
			@Override
			public void onValueChange(ValueChangeEvent<Integer> event) {
				onPageFieldChanged();
			}
		});

		panel.add(m_first);
		panel.add(m_prev);
		panel.add(m_range);
		panel.add(m_next);
		panel.add(m_last);

		m_first.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setCurrentPage(0);
			}
		});

		m_prev.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setCurrentPage(getCurrentPage() - 1);
			}
		});

		m_next.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setCurrentPage(getCurrentPage() + 1);
			}
		});

		m_last.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				setCurrentPage(m_pageCount - 1);
			}
		});

		// setPageCount(1) builds the range text and button states; setCurrentPage(0) then changes
		// nothing because the page is already 0, so no event fires during construction.
		setPageCount(1);
		setCurrentPage(0);
	}

	public void onPageFieldChanged() {
		Integer pageNo = m_pageField.getValue();

		// The field is 1-based; e.g. with 5 pages, typing 3 selects page index 2, while typing 7,
		// 0 or nothing restores the field to the current page + 1.
		if (pageNo != null && pageNo >= 1 && pageNo <= m_pageCount) {
			setCurrentPage(pageNo - 1);
		} else {
			m_pageField.setValue(getCurrentPage() + 1);
		}
	}

	public void setCurrentPage(int page) {
		setCurrentPage(page, true);
	}

	public void setCurrentPage(int page, boolean fireEvents) {
		// Out-of-range and unchanged pages are ignored, which is why previous on page 0 (page -1)
		// or next on the last page does nothing, and with a count of 0 no page is accepted.
		if (page >= 0 && page < m_pageCount && page != getCurrentPage()) {
			m_page = page;
			m_pageField.setValue(m_page + 1);
			updateButtons();

			if (fireEvents) {
				ValueChangeEvent.fire(this, getCurrentPage());
			}
		}
	}

	public int getCurrentPage() {
		return m_page;
	}

	public void setPageCount(int count) {
		if (m_pageCount != count) {
			m_pageCount = count;
			// A shrinking count clamps the page; e.g. going from 10 to 4 pages while on index 7
			// moves to index 3 and fires an event only after the range and buttons are updated,
			// and a count of 0 clamps to 0.
			int lastPage = Math.max(count - 1, 0);
			boolean pageChanged = m_page > lastPage;
			if (pageChanged) {
				m_page = lastPage;
				m_pageField.setValue(m_page + 1);
			}
			updateRange();
			updateButtons();
			if (pageChanged) {
				ValueChangeEvent.fire(this, getCurrentPage());
			}
		}
	}

	public int getPageCount() {
		return m_pageCount;
	}

	@Override
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Integer> handler) {
		return addHandler(handler, ValueChangeEvent.getType());
	}

	private void updateButtons() {
		int page = getCurrentPage();
		m_first.setEnabled(page > 0);
		m_prev.setEnabled(page > 0);
		// With a count of 0 or 1, the next and last buttons stay disabled, since the page is never
		// below the last index.
		m_next.setEnabled(page < m_pageCount - 1);
		m_last.setEnabled(page < m_pageCount - 1);
	}

	private Button createButton(ImageResource image, String title) {
		Button button = new Button(ImageUtils.createIcon(image, ColorScheme.Type.TOOLBAR));
		button.setTooltip(title);
		return button;
	}

	private void updateRange() {
		// The page range is specified in the form [0] of [1]
		// We need to insert the text field in there
		m_range.clear();
		// Formats the localized pattern with -1 as a marker for the page slot and splits the text
		// around it; e.g. "Page -1 of 5" becomes the label "Page", the field, and the label "of
		// 5".
		String rangeText = LabelConstants.INSTANCE.GridPageRange(-1, m_pageCount);
		int pos = rangeText.indexOf("-1");
		if (pos == -1) {
			// Without the marker, only the whole text is shown and the page field is left out of
			// the range area.
			assert (false); // malformed resource!
			m_range.add(new Label(rangeText));
		} else {
			String text0 = rangeText.substring(0, pos).trim();
			String text1 = rangeText.substring(pos + "-1".length()).trim();

			// Add label to the left, if any
			if (!text0.isEmpty()) {
				m_range.add(new Label(text0));
			}

			// Add the field
			m_range.add(m_pageField);

			// Add label to the right, if any
			if (!text1.isEmpty()) {
				m_range.add(new Label(text1));
			}
		}
	}
}
