package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.ExpandedValue;
import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;

/**
 * Button that executes a default command, with a trigger next to it that
 * opens a menu.
 */
public class SplitButton extends Composite implements IsButton, Focusable, HasAllFocusHandlers,
    SuccessCallback<Menu> {

  /**
   * The widget's style name
   */
  private static final String STYLENAME = "SplitButton";

  private Command m_defaultCommand;

  private AsyncMenu m_menu;

  private final Button m_button;
  private final TriggerButton m_trigger;

  private HandlerRegistration m_closeListener;

  private boolean m_enabled = true;

  /**
   * Create a {@link SplitButton}.
   */
  public SplitButton() {

    m_button = new Button();
    m_trigger = new TriggerButton();

    FlowPanel panel = new FlowPanel();
    panel.add(m_button);
    panel.add(m_trigger);

    initWidget(panel);

    setStylePrimaryName(STYLENAME);

    m_button.addClickHandler(new ClickHandler() {

      public void onClick(ClickEvent event) {
        if (m_defaultCommand != null) {
          m_defaultCommand.execute();
        }
      }
    });
    m_trigger.addClickHandler(new ClickHandler() {

      public void onClick(ClickEvent event) {
        showMenu();
      }
    });

    m_button.addKeyDownHandler(new KeyDownHandler() {

      public void onKeyDown(KeyDownEvent event) {
        // The down arrow on the main button opens the menu, like a trigger click.
        if (event.getNativeKeyCode() == KeyCodes.KEY_DOWN) {
          showMenu();
        }
      }
    });

    // Runs setEnabled once, so the main button and trigger start disabled until a command and a
    // menu are set.
    setDefaultCommand(null);

    Roles.getGroupRole().set(getElement());
    Roles.getGroupRole().setAriaLabelProperty(getElement(), "Split Button");
    // The trigger starts collapsed. onSuccess and the close handler toggle this state.
    Roles.getButtonRole().setAriaExpandedState(m_trigger.getElement(), ExpandedValue.FALSE);

  }

  /**
   * Create a {@link SplitButton}.
   * 
   * @param text
   *          the text
   */
  public SplitButton(String text) {
    this();

    setText(text);
  }

  /**
   * @param icon
   *          the icon
   */
  public SplitButton(Icon icon) {
    this();

    setIcon(icon);
  }

  /**
   * @param icon
   *          the icon resource
   */
  public SplitButton(AsyncResource<Icon> icon) {
    this();

    setIcon(icon);
  }

  /**
   * @param icon
   *          the icon
   * @param text
   *          the text
   */
  public SplitButton(Icon icon, String text) {
    this();

    setText(text);
    setIcon(icon);
  }

  /**
   * @param icon
   *          the icon resource
   * @param text
   *          the text
   */
  public SplitButton(AsyncResource<Icon> icon, String text) {
    this();

    setText(text);
    setIcon(icon);
  }

  /**
   * @param id
   *          {@inheritDoc}
   */
  @Override
  public void setId(String id) {
    getElement().setId(id);
    m_button.setId(id + "-button");
    m_trigger.setId(id + "-trigger");

  }

  /**
   * @return {@inheritDoc}
   */
  @Override
  public String getId() {
    return getElement().getId();
  }

  private void showMenu() {
    if (m_menu != null) {
      // The menu source may answer at once or later. Either way, onSuccess shows it. Without a
      // menu, nothing happens.
      m_menu.getMenu(this);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSuccess(Menu menu) {
    // A null menu is ignored, and the trigger stays collapsed.
    if (menu != null) {
      // A close handler is added on every open and removes itself on close. That keeps handlers
      // from stacking across repeated opens.
      m_closeListener = menu.addCloseHandler(new CloseHandler<PopupPanel>() {

        @Override
        public void onClose(CloseEvent<PopupPanel> event) {
          m_trigger.reset();
          m_closeListener.removeHandler();
          m_trigger.setStyleDependentName("active", false);
          Roles.getButtonRole().setAriaExpandedState(m_trigger.getElement(), ExpandedValue.FALSE);
          // Focus goes back to the main button after the menu closes.
          m_button.setFocus(true);
        }
      });
      menu.showRelative(m_button);
      menu.setFocusAndSelect();
      m_trigger.setStyleDependentName("active", true);
      Roles.getButtonRole().setAriaExpandedState(m_trigger.getElement(), ExpandedValue.TRUE);
      // Deferred so the pressed state is set after the event that opened the menu has finished
      // dispatching.
      Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

        @Override
        public void execute() {
          m_trigger.reset();
          m_trigger.setPressed(true);
        }
      });

    }
  }

  /**
   * @param menu
   *          the menu to display
   */
  public void setMenu(Menu menu) {
    // A plain menu is wrapped to answer synchronously. Null clears the menu and disables the
    // trigger.
    AsyncMenu asyncMenu = menu == null ? null : new AsyncMenu() {

      @Override
      public void getMenu(SuccessCallback<Menu> callback) {
        callback.onSuccess(menu);
      }
    };
    setMenu(asyncMenu);
  }

  /**
   * @param menu
   *          the menu to set
   */
  public void setMenu(AsyncMenu menu) {
    this.m_menu = menu;
    setEnabled(isEnabled());
  }

  /**
   * @param enabled
   *          sets the split button to enabled
   */
  @Override
  public void setEnabled(boolean enabled) {
    this.m_enabled = enabled;
    setStyleDependentName("disabled", !m_enabled);
    // Each half is usable only when the widget is enabled and has its own action: a command for
    // the button, a menu for the trigger.
    m_button.setEnabled(m_defaultCommand != null && m_enabled);
    m_trigger.setEnabled(m_enabled && m_menu != null);
    // These style names mark when only one half is active. When both halves are active, or
    // neither, both names are off.
    setStyleDependentName("triggeronly", m_trigger.isEnabled() && !m_button.isEnabled());
    setStyleDependentName("buttononly", !m_trigger.isEnabled() && m_button.isEnabled());
  }

  /**
   * @return the current state of the button
   */
  @Override
  public boolean isEnabled() {
    return m_enabled;
  }

  /**
   * @param command
   *          the command to execute from the left side
   */
  public void setDefaultCommand(Command command) {
    this.m_defaultCommand = command;
    // Re-applies the enable state, so the button follows whether a command is present.
    setEnabled(isEnabled());
  }

  /**
   * @return the command executed from the left side
   */
  public Command getDefaultCommand() {
    return m_defaultCommand;
  }

//-------------------------------------------------------------------------------------------------
//  Delegation
//-------------------------------------------------------------------------------------------------

  /**
   * @return the button's text
   */
  @Override
  public String getText() {
    return m_button.getText();
  }

  /**
   * @param text
   *          the text to set on the button
   */
  public void setText(String text) {
    m_button.setText(text);
    // The trigger's ARIA label comes from the text. Null text yields "null Trigger " through
    // string concatenation.
    Roles.getButtonRole().setAriaLabelProperty(m_trigger.getElement(), text + " Trigger ");
  }

  /**
   * @return the icon displayed in the button.
   */
  @Override
  public Icon getIcon() {
    return m_button.getIcon();
  }

  /**
   * @param icon
   *          the icon to display in the button
   */
  @Override
  public void setIcon(Icon icon) {
    m_button.setIcon(icon);
  }

  /**
   * @param icon
   *          the icon resource to set
   */
  @Override
  public void setIcon(AsyncResource<Icon> icon) {
    m_button.setIcon(icon);
  }

  /**
   * @return the accelerator for this button
   */
  @Override
  public Accelerator getAccelerator() {
    return m_button.getAccelerator();
  }

  /**
   * @param accelerator
   *          the accelerator to set
   */
  @Override
  public void setAccelerator(Accelerator accelerator) {
    m_button.setAccelerator(accelerator);
  }

  /**
   * @param handler
   *          the focus handler
   * @return the registration
   */
  @Override
  public HandlerRegistration addFocusHandler(FocusHandler handler) {
    // Focus and blur handlers attach only to the main button, not to the trigger.
    return m_button.addFocusHandler(handler);
  }

  /**
   * @param handler
   *          the blur handler
   * @return the registration
   */
  @Override
  public HandlerRegistration addBlurHandler(BlurHandler handler) {
    return m_button.addBlurHandler(handler);
  }

  /**
   * @return the button's tab index
   */
  public int getTabIndex() {
    return m_button.getTabIndex();
  }

  /**
   * @param key
   *          the key
   */
  public void setAccessKey(char key) {
    m_button.setAccessKey(key);
  }

  /**
   * @param focused
   *          whether the button should have focus
   */
  @Override
  public void setFocus(boolean focused) {
    m_button.setFocus(focused);
  }

  /**
   * @param index
   *          the tab index
   */
  public void setTabIndex(int index) {
    m_button.setTabIndex(index);
  }

  /**
   * @param tooltip
   *          the tooltip text
   */
  @Override
  public void setTooltip(String tooltip) {
    Tooltip.setTooltip(this, tooltip);

  }

}
