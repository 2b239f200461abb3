package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An output field representation of a list.
 * Items may have an image and their text is shown in an output field. It may be multi selectable.
 */
public class ListOutputField 
	extends			Composite
	implements		HasId, 
					HasColor, 
					HasTooltip, 
					HasItems, 
					HasImageItems,
					IsEnumeration, 
					HasFontSize {

	private static final String STYLENAME = "ListOutputField";
	/*
	 * General design: this is a composite, m_label shows a text string, m_image shows an image
	 */
	
	private final Image m_image = new Image();
	
	/**
	 * The label carries the joined text of the selection. The image is added in front of it only
	 * while a single selected item has an image.
	 */
	private final Label m_label = new Label();
	
	/*
	 * This is used to maintain the panel hierarchy
	 * 	m_panel	<- m_image and m_label
	 */
	private final FlowPanel m_panel = new FlowPanel();
	
	/**
	 * The list of all items
	 */
	private ListItem[] m_items = null;
	
	/**
	 * The current selection
	 */
	private Set<Integer> m_selection = new HashSet<Integer>();

	/**
	 * Whether multi selection is enabled
	 */
	private boolean m_multiSelect;
	
	/**
	 * Whether a text has been provided as hint
	 */
	private boolean m_textSet = false;
	
	/**
	 * Whether the value is specified as image and text,
	 * and the text shall be understood as hint,
	 * or only as an image but with a text used (e.g. as alternative text)
	 */
	private boolean m_imageOnly = false;

	/**
	 * Creates a new list output field
	 */
	public ListOutputField() {
		/* 	 * The composite is 
		 * 	m_panel	<- m_label
		 */
		m_panel.add(m_label);
		initWidget(m_panel);
		// Must follow initWidget, because the style is applied to the wrapped panel's element.
		setStylePrimaryName(STYLENAME);
		
		setStaticAria();
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#setId(java.lang.String)
	 */
	@Override
	public final void setId(String id) {
		getElement().setId(id);
		// Child ids are derived from the root id, so "f1" gives "f1-label" and "f1-image".
		m_label.getElement().setId(id + "-label");
		m_image.getElement().setId(id + "-image");
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#getId()
	 */
	@Override
	public final String getId() {
		return getElement().getId();
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasColor#setForegroundColor(java.lang.String)
	 */
	@Override
	public void setForegroundColor(String color) {
		m_label.setForegroundColor(color);
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasColor#setBackgroundColor(java.lang.String)
	 */
	@Override
	public void setBackgroundColor(String color) {
		m_label.setBackgroundColor(color);
	}
	
	/**
	 * @return	the indices of the selected items (read-only)
	 */
	public Set<Integer> getSelection() {
		// A read-only view backed by the live set, so it reflects later selection changes.
		return Collections.unmodifiableSet(m_selection);
	}

	/**
	 * Sets whether multiple items can be selected.
	 * If multiple items are currently selected, only one will remain selected.
	 * 
	 * @param multiSelect	whether multi-selection is allowed.
	 */
	public void setMultiSelect(boolean multiSelect) {
		if (m_multiSelect != multiSelect) {
			m_multiSelect = multiSelect;
			if (!m_multiSelect) {
				// remove selection
				while (getSelection().size() > 1) {
					// HashSet order is unspecified, so which item stays selected is not defined.
					// Each pass goes through setItemSelected, which refreshes the display.
					setItemSelected(getSelection().iterator().next(), false);
				}
			}
		}
	}
	
	/**
	 * @return	whether multiple items can be selected
	 */
	public boolean isMultiSelect() {
		return m_multiSelect;
	}
	
	/**
	 * Selects or deselects an item; invalid indices are ignored.
	 * 
	 * @param index		the item's index
	 * @param selected	whether the item shall be selected
	 */
	public void setItemSelected(int index, boolean selected) {
		// Indices outside the current item array are ignored.
		if (m_items == null || index < 0 || index >= m_items.length) {
			return;
		}
		if (selected) {
			// Re-selecting an item that is already selected changes nothing and skips the redraw.
			if (m_selection.contains(index)) return;
			if (!m_multiSelect) {
				// In single-select mode, a new selection replaces the previous one.
				m_selection.clear();
			}
			m_selection.add(index);
		} else {
			// Deselecting an index that is not selected returns without redrawing.
			if (!m_selection.remove(index)) return;	// no relevant change
		}
		// While a hint is shown, the selection is still tracked but the display keeps the hint.
		if (!m_textSet) {
			updateDisplay();
		}
	}
	
	/**
	 * Resets the selection
	 */
	public void clearSelection() {
		m_selection.clear();
		if (!m_textSet) {
			updateDisplay();
		}
	}
		
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItemCount()
	 */
	@Override
	public int getItemCount() {
		return m_items != null ? m_items.length : 0;
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getItem(int)
	 */
	@Override
	public ListItem getItem(int index) {
		return m_items != null && index >= 0 && index < m_items.length ? m_items[index] : null;
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#setItems(com.branerix.component.client.widgets.ListItem[])
	 */
	@Override
	public void setItems(ListItem[] items) {
		m_items = items;
		// The old indices do not refer to the new array, so the selection is reset.
		clearSelection();
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#selectItem(int)
	 */
	@Override
	public void selectItem(int index) {
		// -1 means no selection. Other out-of-range values are ignored by setItemSelected.
		if (index == -1) {
			clearSelection();
		} else {
			setItemSelected(index, true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasItems#getSelectedIndex()
	 */
	@Override
	public int getSelectedIndex() {
		Set<Integer> selection = getSelection();
		// With several items selected, no particular one of them is guaranteed to be returned.
		return selection.isEmpty() ? -1 : selection.iterator().next();
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasTooltip#setTooltip(java.lang.String)
	 */
	@Override
	public void setTooltip(String text) {
		Tooltip.setTooltip(this, text);
	}

	/**
	 * Sets a fixed hint or reset to show items text
	 * 
	 * @param text	the hint or null
	 */
	public void setHint(String text) {
		if (text == null) {
			m_textSet = false;
			updateDisplay();
		} else {
			// hint
			m_textSet = true;
			// The hint replaces the text only; the imageonly style is turned off, and the image
			// element is not touched here.
			m_label.setText(text);
			setStyleDependentName("imageonly", false);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasImageItems#setImageOnly(boolean)
	 */
	@Override
	public void setImageOnly(boolean imageOnly) {
		// Takes effect at the next updateDisplay, not immediately.
		m_imageOnly = imageOnly;
	}
	
	/**
	 * Updates the display
	 */
	private void updateDisplay() {
		// set the label according to the text, if no hint
		boolean hasImage = false;
		StringBuilder text = new StringBuilder();
		for (int i : m_selection) {
			text.append(", ");
			text.append(m_items[i].getText());
		}
		// Every entry is prefixed with ", ", and the first separator is cut off. Example: the
		// items "A" and "C" build ", A, C", which becomes "A, C". The order follows the set's
		// iteration order.
		m_label.setText(text.length() == 0 ? "" : text.substring(2));
		// set the image, if one image is selected, otherwise remove
		m_panel.remove(m_image);
		if (m_selection.size() == 1) {
			final int idx = m_selection.iterator().next();
			final ListItem[] items = m_items;
			final AsyncResource<ImageResource> img = m_items[idx].getImage();
			if (img != null) {
				img.addLoadHandler(new LoadHandler() {
					
					@Override
					public void onLoad(LoadEvent event) {
						// ignore the image if the selection has changed meanwhile
						if (m_items != items || m_selection.size() != 1 || !m_selection.contains(idx)) {
							return;
						}
						ImageResource resource = img.getResource();
						// add the image only after loading
						if (resource != null) {
							m_image.setUrl(resource.getSafeUri());
						}
						// the image is inserted even if it could not be loaded
						m_panel.insert(m_image, 0);
					}
				});
				// no image display until loaded image is there
				hasImage = true;
			}
		}
		// Set before the image loads; it is true only when image-only mode is on and the single
		// selected item has an image.
		setStyleDependentName("imageonly", m_imageOnly && hasImage);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasFontSize#setFontSize(java.lang.String)
	 */
	@Override
	public void setFontSize(String size) {
		getElement().getStyle().setProperty("fontSize", size);	
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasFontSize#getFontSize()
	 */
	@Override
	public String getFontSize() {
		return getElement().getStyle().getProperty("fontSize");
	}
	
	/******************************** Generic ARIA  ***********************************/
	/**
	 * Sets initial values for <code>ListOutputField</code> ARIA properties and states.</br>
	 * All ARIA properties or states of the <code>ListOutputField</code> which do not depend on a particular state,
	 * should be set here only once.
	 */
	private void setStaticAria() {
		if(!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		// The image is hidden from assistive technology, leaving the label to carry the accessible
		// text.
		Roles.getPresentationRole().setAriaHiddenState(m_image.getElement(), true);
	}	
}
