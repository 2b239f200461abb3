package com.branerix.component.client.widgets;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.branerix.component.client.utils.AsyncResource;

/**
 * An item of a list or combobox. It is not a widget.
 */
public class ListItem implements HasText, HasEnabled {
	
	private AsyncResource<ImageResource> m_image;
	private String m_text;
	private String m_id;
	private boolean m_enabled;

	/**
	 * Creates a list item 
	 *  
	 * @param text	the item's text
	 */
	public ListItem(String text) {
		// New items are always enabled; the id and image stay null unless a constructor sets them.
		m_text = text;
		m_enabled = true;
	}

	
	/**
	 * Creates a list item 
	 * 
	 * @param id	item's identifier
	 * @param text	the item's text
	 */
	public ListItem(String id, String text) {
		this(text);
		m_id = id;
	}

	@Override
	public String toString() {
		// Only the text and id are printed; the image and enabled state are left out.
		return "ListItem [m_text=" + m_text + ", m_id=" + m_id + "]";
	}

	/**
	 * Creates a list item 
	 *  
	 * @param image	the item's image
	 * @param text	the item's text
	 */
	public ListItem(AsyncResource<ImageResource> image, String text) {
		this(text);
		m_image = image;
	}

	/**
	 * Creates a list item 
	 * 
	 * @param id	item's identifier
	 * @param image	the item's image
	 * @param text	the item's text
	 */
	public ListItem(String id, AsyncResource<ImageResource> image, String text) {
		// Chains through ListItem(id, text), so the text, id and enabled state are set before the
		// image.
		this(id, text);
		m_image = image;
	}

	/**
	 * @return	the image
	 */
	public AsyncResource<ImageResource> getImage() {
		return m_image;
	}
	
	/**
	 * Sets the item's image
	 * 
	 * @param image	the image
	 */
	public void setImage(AsyncResource<ImageResource> image) {
		m_image = image;
	}
	
	/**
	 * @return	the item's identifier
	 */
	public String getId() {
		return m_id;
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasText#getText()
	 */
	public String getText() {
		return m_text;
	}
	
	/**
	 * Sets the item's text
	 * 
	 * @param text	the text	
	 */
	public void setText(String text) {
		m_text = text;
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasEnabled#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return m_enabled;
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasEnabled#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}	
}
