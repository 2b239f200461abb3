package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.widgets.events.LookupEvent;

/**
 * An input widget with a trigger button that requests a lookup.
 */
public class LookupField 
	extends		Composite
	implements	HasId, 
				HasEnabled, 
				HasFlexibleWidth, 
				HasBrowseButton, 
				HasAutoSuggest, 
				HasFontSize {

	/**
	 * The resources
	 */
	private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);
	
	private static final String STYLENAME = "LookupField";
		
	/**
	 * The resources
	 */
	private final Resources m_resources;
	
	/**
	 * The field itself
	 */
	private final TriggerInputField m_field;

	/**
	 * The input widget
	 */
	private final Widget m_widget;

	/**
	 * Creates a LookupField with an external input widget
	 * 
	 * @param control	external input widget
	 */
	public LookupField(Widget control) {
		this(DEFAULT_RESOURCES, control);
	}
	
	/**
	 * Creates a LookupField with an external input widget
	 * 
	 * @param resources	the resources
	 * @param control	external input widget
	 */
	public LookupField(Resources resources, Widget control) {
		m_resources = resources;
		m_widget = control;
		// The trigger starts with the lookup icon; setAutoSuggest swaps it for the auto-suggest
		// icon and back.
		m_field = new TriggerInputField(control, ImageUtils.createIcon(resources.btn_lookup_enabled(), ColorScheme.Type.TOOLBAR));
		initWidget(m_field);
		addStyleName(STYLENAME);
		setStaticAria();
		
		m_field.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				fireEvent(new LookupEvent());
			}
		});
		// Without sinking these events on the composite root, onBrowserEvent would not receive
		// them.
		sinkEvents(Event.ONKEYDOWN | Event.ONCLICK);
	}

	/**
	 * @return	the input widget
	 */
	@Override
	public Widget getWidget() {
		return m_widget;
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.Widget#onBrowserEvent(com.google.gwt.user.client.Event)
	 */
	@Override
	public void onBrowserEvent(Event event) {
		switch (event.getTypeInt()) {
		// A click anywhere in the composite moves focus to the input, when the input is Focusable.
		case Event.ONCLICK:
			// Forward the focus to the text field
			if (m_widget instanceof Focusable) {
				((Focusable) m_widget).setFocus(true);
			}
			break;
		case Event.ONKEYDOWN:
			switch (event.getKeyCode()) {
			// Only Ctrl+B with no Shift, Alt or Meta fires a lookup. The event is stopped and its
			// default prevented, so the browser's own Ctrl+B action does not run.
			case 'B': // ctrl B: browse
				if (event.getCtrlKey() && !event.getShiftKey() && !event.getAltKey() && !event.getMetaKey()) {
					event.stopPropagation();
					event.preventDefault();
					browse();
				}
				// fall through
			default:
				// Every key still reaches the superclass. The return prevents the second
				// superclass call below.
				super.onBrowserEvent(event);
				return;
			}
		default:
			break;
		}
		super.onBrowserEvent(event);
	}
   	
    /* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasBrowseButton#setBrowseEnabled(boolean)
	 */
	@Override
	public void setBrowseEnabled(boolean enabled) {
		m_field.setTriggerButtonEnabled(enabled);
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasBrowseButton#isBrowseEnabled()
	 */
	@Override
	public boolean isBrowseEnabled() {
		return m_field.isTriggerButtonEnabled();
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasAutoSuggest#setAutoSuggest(boolean)
	 */
	@Override
	public void setAutoSuggest(boolean enabled) {
		if (enabled) {
			m_field.setIcon(ImageUtils.createIcon(m_resources.btn_auto_suggest_enabled(), ColorScheme.Type.TOOLBAR));
		} else {
			m_field.setIcon(ImageUtils.createIcon(m_resources.btn_lookup_enabled(), ColorScheme.Type.TOOLBAR));
		}
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasBrowseButton#browse()
	 */
	@Override
	public void browse() {
		// A programmatic browse fires only when both the field and its trigger button are enabled.
		if (isEnabled() && isBrowseEnabled()) {
			fireEvent(new LookupEvent());
		}
	}

	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasEnabled#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return m_field.isEnabled();
	}
	
	/* (non-Javadoc)
	 * @see com.google.gwt.user.client.ui.HasEnabled#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		m_field.setEnabled(enabled);
	}

	@Override
	public void setVisible(boolean visible) {
		// Visibility is set on both the inner field and the composite.
		m_field.setVisible(visible);
		super.setVisible(visible);		
	}

	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#getId()
	 */
	@Override
	public String getId() {
		// The id lives on the inner TriggerInputField, not on this composite's root element.
		return m_field.getId();
	}
	
	/* (non-Javadoc)
	 * @see com.branerix.component.client.widgets.HasId#setId(java.lang.String)
	 */
	@Override
	public void setId(final String id) {			
		m_field.setId(id);
	}

    /**
     * Adds a handler for lookup requests
     * 
     * @param handler the lookup handler
     */
    public void addLookupHandler(LookupEvent.Handler handler) {
      addHandler(handler, LookupEvent.getType());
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
		return getElement().getStyle().getFontSize();
	}

	/******************************** Generic ARIA  ***********************************/
	/**
	 * Sets initial values for <code>LookupField</code> ARIA properties and states.</br>
	 * All ARIA properties or states of the <code>LookupField</code> which do not depend on a particular state,
	 * should be set here only once.
	 */
	private void setStaticAria() {
		if(!AccessibilityUtils.getAriaEnabled()) {
			return;
		}
		// role and modifications of the lookup field.
		Roles.getGroupRole().set(getElement());
		// set the group role's ARIA label 
		Roles.getGroupRole().setAriaLabelProperty(getElement(), LabelConstants.INSTANCE.LookupField());
		// the WAI-ARIA role :"button" must be applied on the first child of the trigger triggerbutton's element, which is the trigger button content,
		// because it is this first child element that have no role specified by native element.
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				// Deferred so it runs after the current event loop; if the trigger has no child
				// element by then, no button role is set.
				if(m_field.getTriggerElement().getFirstChildElement() != null) {
					Roles.getButtonRole().set(m_field.getTriggerElement().getFirstChildElement());
					// set the button role label by using the content ARIA label
					Roles.getButtonRole().setAriaLabelProperty(m_field.getTriggerElement().getFirstChildElement(), LabelConstants.INSTANCE.TriggerButton());
				}
			}
		});
	}	
	
	/**
	 * The images used by the lookup field
	 */
	public interface Resources {
		public ImageResource btn_lookup_enabled();
		public ImageResource btn_auto_suggest_enabled();
	}
	
	/**
	 * The interface passed to GWT.create for the default images.
	 */
	public interface DefaultResources extends Resources, ThemedResources {
	}
}
