/*
 * Shows a percentage as a text label above a bar whose width tracks the value, and mirrors that
 * value into ARIA progressbar attributes on the root element. The constructor builds the label and
 * a shell that holds the bar. It fixes the ARIA range at 0 to 100, then calls setProgress(0) so
 * the label text, bar width and aria-valuenow start out in step.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.branerix.component.client.strings.LabelConstants;

/**
 * Progress status
 *
 */
public class ProgressIndicator extends Composite implements HasId
{

  private static final String STYLENAME = "ProgressIndicator";

  private static final String STYLENAME_SHELL = "ProgressShell";
  private static final String STYLENAME_BAR = "ProgressBar";

  private Label m_label;
  private FlowPanel m_bar;

  /**
   * Constructor
   */
  public ProgressIndicator()
  {
    FlowPanel container = new FlowPanel();
    m_label = new Label(" ");
    FlowPanel shell = new FlowPanel();
    shell.addStyleName(STYLENAME_SHELL);
    m_bar = new FlowPanel();
    m_bar.addStyleName(STYLENAME_BAR);
    shell.add(m_bar);
    container.add(m_label);
    container.add(shell);
    initWidget(container);
    setStylePrimaryName(STYLENAME);

    // Add aria role and properties
    Roles.getProgressbarRole().set(this.getElement());
    // Atomic makes assistive technology read the whole region again on each update rather than
    // only the part that changed.
    Roles.getProgressbarRole().setAriaAtomicProperty(this.getElement(), true);
    Roles.getProgressbarRole().setAriaValueminProperty(this.getElement(), 0);
    Roles.getProgressbarRole().setAriaValuemaxProperty(this.getElement(), 100);

    // Set default progress state
    setProgress(0);
  }

  @Override
  public void setId(String id)
  {
    getElement().setId(id);
    // The label's id is derived from the widget id; for example "upload" gives the label
    // "upload-label".
    m_label.getElement().setId(id + "-label");
  }

  @Override
  public String getId()
  {
    return getElement().getId();
  }

  public void setProgress(int value)
  {
    // The range is only checked with assertions enabled; otherwise the int flows unchanged into
    // the width, the label text and aria-valuenow.
    assert (value >= 0 && value <= 100);
    // For example, setProgress(45) makes the bar 45% of its shell's width and sets the label to
    // "45% " followed by the localized completed text.
    m_bar.setWidth(String.valueOf(value) + "%");
    m_label.setText(String.valueOf(value) + "% " + LabelConstants.INSTANCE.ProgressCompleted());
    Roles.getProgressbarRole().setAriaValuenowProperty(this.getElement(), value);
  }
}
