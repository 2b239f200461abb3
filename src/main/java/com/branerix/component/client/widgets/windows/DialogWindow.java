package com.branerix.component.client.widgets.windows;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasFocusHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.FormButton;
import com.branerix.component.client.widgets.events.BeforeCloseListener;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A small popup window used to interact with the user about certain actions or
 * notifications.
 * 
 * It uses the basic {@link FramedWindow} as it already provides most basics
 * that are needed for a dialog.
 */
@SuppressWarnings("deprecation")
public class DialogWindow extends FramedWindow implements HasSelectionHandlers<Integer> {

  /**
   * The CSS style name used for this class.
   */
  private static final String STYLENAME = "DialogWindow";

  /**
   * Enumeration of the image types of the dialog.
   */
  public enum ImageType {
    None, Error, Warning, Confirmation, Information
  }

  /**
   * The owner of the dialog window.
   */
  private final FramedWindow m_owner;

  /**
   * The content panel.
   */
  private final SimplePanel m_content = new SimplePanel();

  /**
   * The footer panel with the buttons.
   */
  private final FlowPanel m_footer = new FlowPanel();

  /**
   * A list with all the buttons.
   */
  private List<FormButton> m_buttons = new ArrayList<>();

  /**
   * The indices of the positive and the negative default buttons; -1 for none.
   */
  private int m_defaultPositive = -1;
  private int m_defaultNegative = -1;

  /**
   * Focus chain for the dialog's controls.
   */
  private final SimpleFocusChain m_focusChain = new SimpleFocusChain();

  /**
   * Focus manager for this dialog.
   */
  private final SimpleFocusManager m_focusManager = new SimpleFocusManager(m_focusChain);

  /**
   * Creates a new dialog window.
   * 
   * @param windowManager
   *          the WindowManager that manages all views
   * @param title
   *          the title <code>String</code>
   * @param owner
   *          the owning window for a modal window. Use <code>null</code> to
   *          make the dialog a non-modal window.
   */
  public DialogWindow(WindowManager windowManager, String title,
      FramedWindow owner) {
    super(windowManager, title);

    // Basic initialization
    m_owner = owner;
    addStyleName(STYLENAME);
    setResizable(false, false);

    // Role and label
    Roles.getDialogRole().set(getElement());
    // The screen-reader label is the title given at construction.
    Roles.getDialogRole().setAriaLabelProperty(getElement(), title);

    // Inner panel
    FlowPanel inner = new FlowPanel();
    m_content.setStylePrimaryName("DialogWindowContent");
    m_footer.setStylePrimaryName("DialogWindowFooter");
    inner.add(m_content);
    inner.add(m_footer);

    // Add it to the native content panel
    super.setContent(inner);

    // Set roles
    Roles.getPresentationRole().set(inner.getElement());
    Roles.getPresentationRole().set(m_content.getElement());
    Roles.getPresentationRole().set(m_footer.getElement());

    // Add an ENTER handler
    addDomHandler(new KeyDownHandler() {
      public void onKeyDown(KeyDownEvent event) {
        // Only a bare ENTER counts. Stopping propagation keeps outer handlers from acting on the
        // same key press.
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER
            && !event.isAnyModifierKeyDown()) {
          handleEnterKey();

          // Avoid any further handling here
          event.stopPropagation();
          event.preventDefault();
        }
      }
    }, KeyDownEvent.getType());

    // Add the focus manager and bind its listeners
    addKeyDownHandler(m_focusManager);
    // Arrow keys move focus between the chain's controls as well as TAB.
    m_focusManager.setSupportArrowKeys(true);
    setRestoreFocus(m_focusManager);

    // Make it the default image
    setImage(ImageType.None);

    // In any case, we want to handle closing...
    addBeforeCloseHandler(new BeforeCloseListener<WindowBase>() {
      @Override
      public boolean onBeforeClose(WindowBase window) {
        // Closing fires the negative default's selection, if any. Returning false keeps the window
        // open, so the selection handler must close it.
        if (m_defaultNegative >= 0) {
          SelectionEvent.fire(DialogWindow.this, m_defaultNegative);
        }

        // We will close the dialog on our own.
        return false;
      }
    });
  }

  /**
   * Do the actual handling of an ENTER key press.
   */
  private void handleEnterKey() {
    // ENTER picks, in order, the focused dialog button, then the positive default. With neither,
    // nothing is fired.
    int index = -1;

    // If there is a button with the focus, use it
    Focusable currentFocus = m_focusManager.getCurrentFocusOwner();
    if (currentFocus instanceof FormButton) {
      // indexOf gives -1 for a focused FormButton that isn't one of this dialog's buttons.
      index = m_buttons.indexOf(currentFocus);
    }

    // Check if there is a default button set
    if (index < 0) {
      index = m_defaultPositive;
    }

    // Fire the selection event.
    if (index >= 0) {
      SelectionEvent.fire(this, index);
    }
  }

  @Override
  public void setContent(Widget widget) {
    m_content.setWidget(widget);
  }

  @Override
  public Widget getContent() {
    return m_content.getWidget();
  }

  /**
   * Set the image to be used. This determines the "color" of the dialog
   * usually.
   * 
   * @param type
   *          the type of the image
   */
  public void setImage(ImageType type) {
    for (ImageType t : ImageType.values()) {
      // Exactly one type style is on at a time, e.g. Warning sets "Warning" and removes "Error"
      // and the others.
      setStyleName(t.toString(), t == type);
    }
  }

  /**
   * Set the buttons to be shown by the dialog. The close button is shown only
   * when a negative default is given.
   * 
   * @param buttons
   *          the buttons to be used.
   * @param defaultPositive
   *          the index of the positive default button. Use -1 to define none.
   * @param defaultNegative
   *          the index of the negative default button. Use -1 to define none.
   */
  public void setButtons(String[] buttons, int defaultPositive,
      int defaultNegative) {
    m_defaultPositive = defaultPositive;
    m_defaultNegative = defaultNegative;

    m_footer.clear();
    // Old buttons leave the focus chain before the list is cleared; otherwise the chain would keep
    // controls that are no longer shown.
    for (FormButton button : m_buttons) {
      removeFocusControl(button);
    }

    m_buttons.clear();
    for (int i = 0; i < buttons.length; ++i) {
      final FormButton btn = new FormButton(buttons[i]);
      // Ids are derived only if the dialog already has one, e.g. "dlg" gives "dlg-button-0".
      if (getId() != null) {
        btn.setId(getId() + "-button-" + String.valueOf(i));
      }

      // Captured per iteration, so each click handler fires its own index.
      final int index = i;
      btn.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          SelectionEvent.fire(DialogWindow.this, index);
        }
      });

      m_footer.add(btn);
      m_buttons.add(btn);
      addFocusControl(btn);
    }

    // Apply the correct default button
    if (m_defaultPositive >= 0 && m_defaultPositive < m_buttons.size()) {
      m_buttons.get(m_defaultPositive).setDefault(true);
    }

    // Enable the close button if we have a negative default
    setCloseButton(m_defaultNegative >= 0);
  }

  /**
   * Enable or disable a single button.
   * 
   * @param index
   *          the index of the button
   * @param enabled
   *          {@code true} to enable it; {@code false} to disable it
   */
  public void setButtonEnabled(int index, boolean enabled) {
    // An index outside the button list throws IndexOutOfBoundsException.
    m_buttons.get(index).setEnabled(enabled);
  }

  /**
   * Set the focus on a single button.
   * 
   * @param index
   *          the index of the button
   */
  public void setButtonFocused(int index) {
    m_buttons.get(index).setFocus(true);
  }

  /**
   * Add an handler that is called when a dialog button is pressed. The event
   * carries the index of the pressed button.
   * 
   * @param handler
   *          the handler to be added.
   * @return the registration for the handler
   */
  public HandlerRegistration addSelectionHandler(
      SelectionHandler<Integer> handler) {
    return addHandler(handler, SelectionEvent.getType());
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.branerix.component.client.widgets.windows.WindowBase#show()
   */
  @Override
  public void show() {
    // A null owner shows a non-modal dialog; otherwise the dialog is modal to the owner.
    if (m_owner == null) {
      super.show();
    } else {
      showModal(m_owner);
    }
  }

  /**
   * Convenience method for opening a modal dialog.
   */
  public void showModal() {
    showModal(m_owner);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.google.gwt.user.client.ui.Widget#onLoad()
   */
  @Override
  public void onLoad() {
    super.onLoad();

    // Set the default focus
    Focusable focusable = m_focusManager.getFirstValidControl(false);
    if (focusable != null) {
      // Don't cycle through the buttons.
      if (m_buttons.contains(focusable)) {
        Focusable defaultButton = null;

        if (m_defaultPositive != -1) {
          defaultButton = m_buttons.get(m_defaultPositive);

        } else if (m_defaultNegative != -1) {
          defaultButton = m_buttons.get(m_defaultNegative);
        }

        if (defaultButton != null) {
          focusable = defaultButton;
        }
      }

      final Focusable f = focusable;
      // Deferred until the current event loop ends, when the dialog is in the DOM and can take
      // focus.
      Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
        @Override
        public void execute() {
          f.setFocus(true);
        }

      });
    }
  }

  /**
   * Add a control to the list that can be the current focus owner.
   * 
   * @param a_control
   *          the control to be added
   */
  public void addFocusControl(final Focusable a_control) {
    // The instanceof check below still guards when assertions are off.
    assert a_control instanceof HasFocusHandlers;

    // Add the control to the chain
    m_focusChain.addControl(a_control);

    // Add a focus handler so the manager can react to this.
    if (a_control instanceof HasFocusHandlers) {
      ((HasFocusHandlers) a_control).addFocusHandler(new FocusHandler() {
        @Override
        public void onFocus(FocusEvent event) {
          // Reports focus gained by mouse or TAB, so ENTER and the arrow keys start from the right
          // control.
          m_focusManager.onFocus(a_control);
        }
      });
    }
  }

  /**
   * Remove a control from the list of possible focus recipients.
   * 
   * @param a_control
   *          the control to be removed
   */
  public void removeFocusControl(final Focusable a_control) {
    // Remove the control from the chain.
    m_focusChain.removeControl(a_control);
  }
}
