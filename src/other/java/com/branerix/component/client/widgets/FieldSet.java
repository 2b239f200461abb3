/*
 * Shows a header above one content widget, and clicking the header toggles a collapsed state. That
 * state is shown through a "collapsed" dependent style and can also be announced with a
 * StateChangeEvent. The header holds either a plain label or, once made checkable, a
 * CheckboxControl with the same caption, and the HasValue methods forward to that checkbox.
 * Collapsing works only while the field set is collapsible. Element ids for the header, label,
 * checkbox and content are built from the widget id, and resize notifications pass on to content
 * that needs them.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.events.StateChangeEvent;

/**
 * A fieldset like "box" where the content can be collapsed by clicking the header.
 */
public class FieldSet
	extends Composite
	implements HasValue<Checkbox.State>, ProvidesResize, RequiresResize
{
	private static final String STYLENAME = "FieldSet";
	private static final String HEADERSTYLENAME = "Header";
	private static final String CONTENTSTYLENAME = "Content";
	private static final String COLLAPSIBLE = "Collapsible";
	private SimplePanel m_header = new SimplePanel();
	private SimplePanel m_content = new SimplePanel();
	/**
	 * Non-null only while the header shows the checkbox; other methods use this null check to
	 * choose between the label and the checkbox.
	 */
	private CheckboxControl m_checkbox;
	private Label m_label;

	private boolean	m_isCollapsible;
	private boolean	m_collapsed;

	public FieldSet()
	{
		m_label = new Label();
		m_isCollapsible = true;
		m_collapsed = false;

		FlowPanel panel = new FlowPanel();
		initWidget(panel);
		setStylePrimaryName(STYLENAME);
		setStyleName(COLLAPSIBLE, isCollapsible());

		panel.add(m_header);
		m_header.setStyleName(STYLENAME + HEADERSTYLENAME);
		m_header.setWidget(m_label);
		m_header.addDomHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clicks on the checkbox only change its value; without this check, ticking the
				// box would also collapse or expand the content.
				Element target = Element.as(event.getNativeEvent().getEventTarget());
				if (m_checkbox != null && m_checkbox.getElement().isOrHasChild(target))
					return;
				setCollapsed(!isCollapsed(), true);
			}
		}, ClickEvent.getType());

		panel.add(m_content);
		m_content.setStyleName(STYLENAME + CONTENTSTYLENAME);
	}

	public int getHeaderHeight()
	{
		return m_header.getOffsetHeight();
	}

	public int getMinimalHeaderWidth()
	{
		// Adds a fixed 20 pixels to the rendered width of the header widget in use, so an 80 px
		// label gives 100.
		final int extra = 20;
		if (m_checkbox != null)
			return m_checkbox.getOffsetWidth() + extra;
		else
			return m_label.getOffsetWidth() + extra;
	}

	public void setCaptionText(String captionText)
	{
		assert(m_header != null);
		m_label.setText(captionText);
		if (m_checkbox != null)
			m_checkbox.setText(captionText);
	}

	public void setCheckable(boolean checkable)
	{
		assert(m_header != null);
		if (checkable)
		{
			// Builds a checkbox only if the header does not already show one, so repeated calls
			// keep the existing checkbox. The caption is copied from the label, which
			// setCaptionText keeps current.
			if (!(m_header.getWidget() instanceof CheckboxControl))
			{
				m_checkbox = new CheckboxControl();
				if (getId() != null && getId().length() > 0)
					m_checkbox.setId(getId() + "-header-checkbox");
				m_header.setWidget(m_checkbox);
				m_checkbox.setText(m_label.getText());
			}
		}
		else
		{
			// Puts the label back and drops the checkbox. A later setCheckable(true) builds a new
			// checkbox, so value handlers added to the old one are not carried over.
			if (m_header.getWidget() instanceof CheckboxControl)
			{
				m_header.setWidget(m_label);
				m_checkbox = null;
			}
		}
	}

	public CheckboxControl getCheckbox()
	{
		return m_checkbox;
	}

	public void setCollapsible(boolean collapsible)
	{
		if (m_isCollapsible != collapsible)
		{
			m_isCollapsible = collapsible;
			setStyleName(COLLAPSIBLE, isCollapsible());
		}
	}

	@UiChild(limit = 1)
	public void addContent(Widget content)
	{
		// The UiBinder child slot takes a single widget, but setContentWidget can still replace it
		// directly.
		if (m_content.getWidget() != null)
			throw new IllegalStateException("FieldSet already has a widget");
		setContentWidget(content);
	}

	public void setContentWidget(Widget content)
	{
		m_content.setWidget(content);
	}

	public Widget getContentWidget()
	{
		return m_content.getWidget();
	}

	/**
	 * @return true if this container is collapsed
	 * @see #setCollapsed(boolean, boolean)
	 */
	public boolean isCollapsed()
	{
		return m_collapsed;
	}

	public boolean isCollapsible()
	{
		return m_isCollapsible;
	}

	public void setCollapsed(boolean collapse, boolean fireEvents)
	{
		if (isCollapsible())
		{
			// Reapplies the style for the current state first, so the style matches m_collapsed
			// even when the requested state is unchanged.
			setStyleDependentName("collapsed", isCollapsed());
			if (isCollapsed() != collapse)
			{
				m_collapsed = collapse;
				setStyleDependentName("collapsed", isCollapsed());
				if (fireEvents)
					fireEvent(new StateChangeEvent());
			}
		}
	}

	public String getId()
	{
		return getElement().getId();
	}

	public void setId(String id)
	{
		getElement().setId(id);
		m_header.getElement().setId(id + "-header");
		m_label.getElement().setId(id + "-header-label");
		if (m_checkbox != null)
			m_checkbox.getElement().setId(id + "-header-checkbox");
		m_content.getElement().setId(id + "-content");
	}

	public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
	{
		return addHandler(handler, StateChangeEvent.getType());
	}

	/** @see HasValue#addValueChangeHandler */
	public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Checkbox.State> handler)
	{
		// Returns null when the header has no checkbox, and no handler is registered.
		return m_checkbox != null ? m_checkbox.addValueChangeHandler(handler) : null;
	}

	/** @see HasValue#getValue */
	public Checkbox.State getValue()
	{
		// Without a checkbox the value reads as UNSELECTED, and the setValue methods do nothing.
		return m_checkbox == null ? Checkbox.State.UNSELECTED : m_checkbox.getValue();
	}

	/** @see HasValue#setValue(Object) */
	public void setValue(Checkbox.State value)
	{
		if (m_checkbox != null)
			m_checkbox.setValue(value);
	}

	/** @see HasValue#setValue(Object, boolean) */
	public void setValue(Checkbox.State value, boolean fireEvents)
	{
		if (m_checkbox != null)
			m_checkbox.setValue(value, fireEvents);
	}

	@Override
	public void onResize()
	{
		if (getContentWidget() instanceof RequiresResize)
			((RequiresResize)getContentWidget()).onResize();
	}
}
