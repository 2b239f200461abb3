/*
 * Two-part button. The main Button runs a default command. The TriggerButton, or the Down key on
 * the main button, asks an AsyncMenu for its menu. The menu arrives in onSuccess, which shows it
 * under the main button and marks the trigger active and expanded until the menu's close handler
 * resets everything and returns focus. Each half is enabled only when the overall flag is on and
 * it has a target (a command or a menu), so setDefaultCommand and setMenu both re-run setEnabled.
 * Focus, tab index, access key, text, icon and accelerator all delegate to the main button.
 */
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
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branerix.component.client.utils.AccessibilityUtils;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.SuccessCallback;
import com.branerix.component.client.widgets.menu.AsyncMenu;
import com.branerix.component.client.widgets.menu.Menu;

/**
 * A composite of a {@link Button} and {@link TriggerButton} that sits side by
 * side.
 */
public class SplitButton extends Composite implements IsButton, Focusable, HasAllFocusHandlers, SuccessCallback<Menu> {
    private static final String STYLENAME = "SplitButton";

    /**
     * When null, the main button is disabled.
     */
    private Command m_defaultCommand;
    /**
     * When null, the trigger is disabled; showMenu does nothing.
     */
    private AsyncMenu m_menu;
    private final Button m_button;
    private final TriggerButton m_trigger;
    /**
     * Replaced each time a menu is shown and removed by its own close handler, so handlers do not
     * pile up on a reused Menu.
     */
    private HandlerRegistration m_closeListener;
    private boolean m_enabled = true;

    /**
     * True from showing the menu until it closes; drives aria-expanded on the trigger.
     */
    private boolean m_showing;
    
    public SplitButton() {
        m_button = new Button();
        m_trigger = new TriggerButton();

        FlowPanel panel = new FlowPanel();

        panel.add(m_button);
        panel.add(m_trigger);

        initWidget(panel);

        setStylePrimaryName(STYLENAME);
        // Adds the rtl style when the current locale reads right to left.
        setStyleName("rtl", LocaleInfo.getCurrentLocale().isRTL());
        //
        // Wire up events
        //
        m_button.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (m_defaultCommand != null) {
                    m_defaultCommand.execute();
                }
            }
        });

        m_trigger.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                showMenu();
            }
        });

        m_button.addKeyDownHandler(new KeyDownHandler() {
            @Override
            public void onKeyDown(KeyDownEvent event) {
                // Down arrow on the main button opens the menu just as a trigger click does.
                if (event.getNativeKeyCode() == KeyCodes.KEY_DOWN) {
                    showMenu();
                }
            }
        });

        // Runs setEnabled, so both halves start disabled and the widget carries the disabled style
        // until a command and a menu are set.
        setDefaultCommand(null);
        setStaticAria();
    }

    public SplitButton(String text) {
        this();
        setText(text);
    }

    public SplitButton(Icon icon) {
        this();
        setIcon(icon);
    }

    public SplitButton(AsyncResource<Icon> icon) {
        this();
        setIcon(icon);
    }

    public SplitButton(Icon icon, String text) {
        this();
        setText(text);
        setIcon(icon);
    }

    public SplitButton(AsyncResource<Icon> icon, String text) {
        this();
        setText(text);
        setIcon(icon);
    }

    @Override
    public void setId(String id) {
        getElement().setId(id);
        m_button.setId(id + "-button");
        m_trigger.setId(id + "-trigger");
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    /**
     * Displays the full menu below the button after it has been loaded.
     */
    private void showMenu() {
        if (m_menu != null) {
            // The menu is delivered to onSuccess, synchronously or later, depending on the
            // AsyncMenu.
            m_menu.getMenu(this);
        }
    }

    @Override
    public void onSuccess(Menu menu) {
        // A null menu is ignored, leaving the trigger and ARIA state unchanged.
        if (menu != null) {
            m_closeListener = menu.addCloseHandler(new CloseHandler<PopupPanel>() {
                @Override
                public void onClose(CloseEvent<PopupPanel> event) {
                    m_trigger.reset();
                    // The close handler removes itself, so a later show registers a fresh one.
                    m_closeListener.removeHandler();
                    m_trigger.setStyleDependentName("active", false);
                    m_showing = false;
                    updateDynamicAria();
                    // Returns keyboard focus to the main button once the menu closes.
                    m_button.setFocus(true);
                }
            });

            menu.showRelative(m_button);
            menu.setFocusAndSelect();
            m_trigger.setStyleDependentName("active", true);
            m_showing = true;
            updateDynamicAria();
            
            //
            // Mark the trigger as pressed once the current event has finished.
            //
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
     * Sets the menu for this button.
     */
    public void setMenu(final Menu menu) {
        // Wraps a plain Menu in an AsyncMenu that answers at once, so onSuccess runs during the
        // showMenu call.
        AsyncMenu asyncMenu = menu == null ? null : new AsyncMenu() {
            @Override
            public void getMenu(SuccessCallback<Menu> callback) {
                callback.onSuccess(menu);
            }
        };
        
        setMenu(asyncMenu);
    }
    
    /**
     * Sets the menu for this button. Loads asynchronously.
     */
    public void setMenu(AsyncMenu menu) {
        m_menu = menu;
        // Re-applies the current flag so the trigger's enabled state follows whether a menu is now
        // set.
        setEnabled(isEnabled());
    }

    @Override
    public void setEnabled(boolean enabled) {
        m_enabled = enabled;
        // Each half needs both the overall flag and its own target.
        m_button.setEnabled(m_defaultCommand != null && m_enabled);
        m_trigger.setEnabled(m_menu != null && m_enabled);

        //
        // Set the disabled style if either the trigger or the button is disabled.
        //
        setStyleDependentName("disabled", (!m_trigger.isEnabled() || !m_button.isEnabled() || !m_enabled));
    }

    @Override
    public boolean isEnabled() {
        return m_enabled;
    }

    public void setDefaultCommand(Command command) {
        m_defaultCommand = command;
        // Re-applies the enabled state so the main button follows whether a command is now set.
        setEnabled(isEnabled());
    }

    public Command getDefaultCommand() {
        return m_defaultCommand;
    }

    @Override
    public String getText() {
        return m_button.getText();
    }

    public void setText(String text) {
        m_button.setText(text);
    }

    @Override
    public Icon getIcon() {
        return m_button.getIcon();
    }

    @Override
    public void setIcon(Icon icon) {
        m_button.setIcon(icon);
    }

    @Override
    public void setIcon(AsyncResource<Icon> icon) {
        m_button.setIcon(icon);
    }

    @Override
    public Accelerator getAccelerator() {
        return m_button.getAccelerator();
    }

    @Override
    public void setAccelerator(Accelerator accelerator) {
        m_button.setAccelerator(accelerator);
    }

    @Override
    public HandlerRegistration addFocusHandler(FocusHandler handler) {
        // Focus and blur handlers go to the main button only, matching setFocus and the tab index.
        return m_button.addFocusHandler(handler);
    }

    @Override
    public HandlerRegistration addBlurHandler(BlurHandler handler) {
        return m_button.addBlurHandler(handler);
    }

    @Override
    public int getTabIndex() {
        return m_button.getTabIndex();
    }

    @Override
    public void setAccessKey(char key) {
        m_button.setAccessKey(key);
    }

    @Override
    public void setFocus(boolean focused) {
        m_button.setFocus(focused);
    }

    @Override
    public void setTabIndex(int index) {
        m_button.setTabIndex(index);
    }

    @Override
    public void setTooltip(String text) {
        Tooltip.setTooltip(this, text);
    }

    @Override
    public void setFontSize(String size) {
        // The font size is set on the outer element, not on either button.
        getElement().getStyle().setProperty("fontSize", size);
    }

    @Override
    public String getFontSize() {
        return getElement().getStyle().getProperty("fontSize");
    }
    
    /**
     * Sets accessibility roles and properties that do not change again.
     */
    private void setStaticAria() {
        if (!AccessibilityUtils.getAriaEnabled()) return;
        
        Roles.getGroupRole().set(this.getElement());
        // The group label is a fixed English string.
        Roles.getGroupRole().setAriaLabelProperty(this.getElement(), "Split Button");
        updateDynamicAria();
    }
    
    /**
     * Sets dynamic accessibility roles and properties.
     */
    public void updateDynamicAria(){
        if (!AccessibilityUtils.getAriaEnabled()) return;
        
        // aria-expanded on the trigger mirrors m_showing, which onSuccess and the close handler
        // toggle.
        Roles.getButtonRole().setAriaExpandedState(m_trigger.getElement(), ExpandedValue.of(m_showing));
    }
}
