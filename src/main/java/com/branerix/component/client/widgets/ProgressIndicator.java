package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.utils.AccessibilityUtils;

/**
 * Progress indicator widget
 */
public class ProgressIndicator extends Composite implements HasId {
	/**
	 * Default style name for the progress indicator widget
	 */
	private static final String STYLENAME = "ProgressIndicator";
	
	/**
	 * Style name for the shell that represents the 100% position
	 */
	private static final String STYLENAME_SHELL = "ProgressShell";
	
	/**
	 * Style name for the color bar
	 */
	private static final String STYLENAME_BAR = "ProgressBar";
	
	/**
	 * Contains the text for the progress bar
	 */
	private Label m_label;
	
	/**
	 * The progress indicator bar
	 */
	private FlowPanel m_bar;
	
	/**
	 * The current value of the indicator
	 */
	private int m_value = -1;
	
	/**
	 * Creates the progress indicator widget
	 */
	public ProgressIndicator() {
		// create the main panel
		FlowPanel fp = new FlowPanel();
		
		// create the label
		m_label = new Label(" ");
		
		// create the bar shell and inner bar
		FlowPanel fpShell = new FlowPanel();
		// The shell is the 100% reference; the bar's width is set as a percentage of it.
		fpShell.addStyleName(STYLENAME_SHELL);
		// setProgress sets this bar's width, so a value of 40 gives a width of "40%" of the shell.
		m_bar = new FlowPanel();
		m_bar.addStyleName(STYLENAME_BAR);
		fpShell.add(m_bar);
		
		// compose the main widget
		fp.add(m_label);
		// The label is added before the shell, so the text appears above the bar.
		fp.add(fpShell);
		
		// widget composition
		initWidget(fp);

		// styles
		setStylePrimaryName(STYLENAME);
		
		// ARIA attributes
		setStaticAria();
		
		// set to initial value of 0%
		setProgress(0);
	}
	
	/**
	 * Sets the ID for the progress indicator
	 */
	@Override
	public void setId(String id) {
		getElement().setId(id);
		// The label gets a derived ID, so "upload" gives "upload-label" on the label element.
		m_label.getElement().setId(id + "-label");
	}
	
	/**
	 * Gets the ID for the progress indicator
	 */
	@Override
	public String getId() {
		return getElement().getId();
	}
	
	/**
	 * Updates the progress of the indicator
	 * @param value the current progress (value must be within 0-100)
	 */
	public void setProgress(int value) {
		// guard against invalid values
		assert value >= 0 && value <= 100;
		
		// only act on different values
		if (value != m_value) {
			// update the internal store of the value
			m_value = value;
			
			// update the width of the progress bar
			m_bar.setWidth(m_value + "%");
			
			// update the text
			m_label.setText(m_value + "% " + LabelConstants.INSTANCE.ProgressCompleted());

			// update the aria properties of the widget
			updateDynamicAria();
		}
	}
	
	/**
	 * Updates the ARIA attributes of the widget
	 */
	private void setStaticAria() {
		// ARIA is checked only once, at construction, so role and range are never added later.
		if (!AccessibilityUtils.getAriaEnabled())
			return;
		
		// set the role
		Roles.getProgressbarRole().set(getElement());
		
		// set the attributes
		Roles.getProgressbarRole().setAriaAtomicProperty(getElement(), true);
		// The 0 to 100 range matches the values that setProgress asserts.
		Roles.getProgressbarRole().setAriaValueminProperty(getElement(), 0);
		Roles.getProgressbarRole().setAriaValuemaxProperty(getElement(), 100);
				
	}
	
	/**
	 * Updates the ARIA attributes of the widget
	 */
	private void updateDynamicAria() {
		// aria-valuenow is written only when setProgress sees a changed value.
		if (!AccessibilityUtils.getAriaEnabled())
			return;
		
		// set the current value
		Roles.getProgressbarRole().setAriaValuenowProperty(getElement(), m_value);
	}
}
