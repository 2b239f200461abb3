/*
 * Holds an ordered list of menu items in memory and keeps a count of how many non-separator items
 * are enabled. Items are inner-class instances, so each reports visual-state changes to the model
 * that created it. That model adjusts the count and switches itself on when an item becomes
 * enabled. Items and the model each own an event bus and fire a StateChangeEvent after any
 * effective property change, so listeners can redraw. A submenu item listens to its submenu model
 * and mirrors its enabled flag as its own visual state, while append builds a third model that
 * shares the item objects of two others.
 */
package com.branerix.component.client.widgets.menu;

import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasText;
import com.google.web.bindery.event.shared.HandlerRegistration;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.branerix.component.client.shortcut.ShortcutKey;
import com.branerix.component.client.utils.AcceleratorSupplier;
import com.branerix.component.client.widgets.Accelerator;
import com.branerix.component.client.widgets.Checkbox;
import com.branerix.component.client.widgets.HasAccelerator;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.events.StateChangeEvent;
import com.branerix.component.shared.QuickFlowState;
import com.branerix.component.shared.VisualState;

import java.util.ArrayList;

/**
 * Simple implementation of a {@link IMenuModel}.
 */
public class SimpleMenuModel
        implements IMenuModel
{
    
    /**
     * A menu item.
     */
    public class MenuItem
            implements IMenuModel.MenuItem, HasId, HasText, HasAccelerator
    {
        /**
         * Private to this item; handlers added through addStateChangeHandler hear only this item's
         * effective property changes.
         */
        private SimpleEventBus m_eventBus = new SimpleEventBus();
        private String m_id;
        private Type m_type;
        private String m_text;
        private boolean m_bold;
        private ImageResource m_image;
        private ShortcutKey m_shortcutKey;
        private Accelerator m_accelerator;
        private Command m_command;
        private Command m_quickFlowCommand;
        private SimpleMenuModel m_submenu;
        private boolean m_isRadioItem;
        /**
         * New items start hidden for quick flow, enabled and unchecked until a setter changes
         * them.
         */
        private QuickFlowState m_quickFlowState = QuickFlowState.HIDDEN;
        private VisualState m_visualState = VisualState.ENABLED;
        private Checkbox.State m_checked = Checkbox.State.UNSELECTED;
        private Menu m_contextMenu;
        
        /**
         * Used by Separator and by the public constructors; fields not set here keep their
         * defaults, so a separator has null text and ENABLED visual state.
         */
        private MenuItem(Type type)
        {
            m_type = type;
        }
        
        /** Convenience constructor */
        public MenuItem(String text, Command command)
        {
            // Passes a null image, accelerator, shortcut and quick flow command; the item is
            // neither bold nor a radio item.
            this((ImageResource) null,
                 text,
                 false,
                 (Accelerator) null, // no accelerator
                 false, // not a radio item
                 (ShortcutKey) null, // no key assigned
                 command,
                 (Command) null); // no quick flow
        }
        
        /** Convenience constructor */
        public MenuItem(String text, ShortcutKey shortcut, Command command)
        {
            this((ImageResource) null,
                 text,
                 false,
                 (Accelerator) null, // no accelerator
                 false, // not a radio item
                 shortcut, // with shortcut
                 command,
                 (Command) null); // no quick flow
        }
        
        public MenuItem(ImageResource image, String text, boolean isBold, Accelerator accelerator, boolean isRadioItem, ShortcutKey shortcutKey, Command command, Command quickFlowCommand)
        {
            this(Type.COMMAND);
            m_image = image;
            m_text = text;
            m_shortcutKey = shortcutKey;
            m_command = command;
            m_quickFlowCommand = quickFlowCommand;
            m_isRadioItem = isRadioItem;
            m_bold = isBold;
            
            // Goes through the setter: since m_accelerator is still null, the value is always
            // stored and an event is fired, though no handler can be registered yet.
            setAccelerator(accelerator);
        }
        
        public MenuItem(ImageResource image, String text, boolean isBold, SimpleMenuModel submenu)
        {
            this(Type.SUBMENU);
            m_image = image;
            m_text = text;
            m_bold = isBold;
            m_submenu = submenu;
            // Set straight into the field, so the parent model is not told here; the enabled count
            // rises only when add sees this item as ENABLED.
            m_visualState = (m_submenu.isEnabled() ? VisualState.ENABLED
                    : VisualState.DISABLED);
            // Keeps the item in step with the submenu: whenever the submenu fires a state change,
            // setVisualState runs and may adjust the parent's enabled count.
            submenu.addStateChangeHandler(new StateChangeEvent.Handler()
            {
                @Override
                public void onStateChange(StateChangeEvent event)
                {
                    setVisualState(m_submenu.isEnabled() ? VisualState.ENABLED
                            : VisualState.DISABLED);
                }
            });
        }
        
        @Override
        public void setId(String id)
        {
            m_id = id;
        }
        
        @Override
        public String getId()
        {
            return m_id;
        }
        
        @Override
        public Type getType()
        {
            return m_type;
        }
        
        @Override
        public ImageResource getImage()
        {
            return m_image;
        }
        
        @Override
        public boolean isBold()
        {
            return m_bold;
        }
        
        public void setImage(ImageResource image)
        {
            // Compares references, so a different ImageResource object for the same picture still
            // fires an event.
            if (m_image != image)
            {
                m_image = image;
                onStateChanged();
            }
        }
        
        @Override
        public ShortcutKey getShortcutKey()
        {
            return m_shortcutKey;
        }
        
        @Override
        public Accelerator getAccelerator()
        {
            return m_accelerator;
        }
        
        @Override
        public void setAccelerator(Accelerator accelerator)
        {
            // When no accelerator is stored yet, the new value is assigned and the event fired
            // without comparing, even when the new value is null.
            if (m_accelerator == null || !m_accelerator.equals(accelerator))
            {
                m_accelerator = accelerator;
                onStateChanged();
            }
        }
        
        @Override
        public QuickFlowState getQuickFlowState()
        {
            return m_quickFlowState;
        }
        
        public void setQuickFlowState(QuickFlowState quickFlowState)
        {
            if (m_quickFlowState != quickFlowState)
            {
                m_quickFlowState = quickFlowState;
                onStateChanged();
            }
        }
        
        @Override
        public String getText()
        {
            return m_text;
        }
        
        public void setText(String text)
        {
            if (!m_text.equals(text))
            {
                m_text = text;
                onStateChanged();
            }
        }
        
        @Override
        public boolean isRadioItem()
        {
            return m_isRadioItem;
        }
        
        @Override
        public VisualState getVisualState()
        {
            return m_visualState;
        }
        
        public void setVisualState(VisualState visualState)
        {
            assert m_visualState != VisualState.UNCHANGED;
            // UNCHANGED means keep the current state and is ignored, as is a request for the state
            // already held.
            if (visualState != VisualState.UNCHANGED && m_visualState != visualState)
            {
                // Inform parent
                if (m_type != Type.SEPARATOR)
                {
                    // Only crossings into or out of ENABLED matter. For example, ENABLED to
                    // DISABLED gives wasEnabled true and isEnabled false, so the parent count
                    // drops by one, while a move between two non-ENABLED states tells the parent
                    // nothing.
                    boolean wasEnabled = m_visualState == VisualState.ENABLED;
                    boolean isEnabled = visualState == VisualState.ENABLED;
                    if (isEnabled ^ wasEnabled)
                    {
                        // Reaches the model that created this item, which need not be the model
                        // holding it, because append adds the same items to another model.
                        SimpleMenuModel.this.onMenuItemEnabled(isEnabled);
                    }
                }
                // Assigned after the parent call, so the parent's state event fires before this
                // item's own.
                m_visualState = visualState;
                onStateChanged();
            }
        }
        
        public SimpleMenuModel getSubMenu()
        {
            return m_submenu;
        }
        
        @Override
        public void getChildren(AsyncCallback<IMenuModel> callback)
        {
            // Completes at once; a command item has no submenu and passes null.
            callback.onSuccess(m_submenu);
        }
        
        @Override
        public Command getCommand()
        {
            return m_command;
        }
        
        @Override
        public Command getQuickFlowCommand()
        {
            return m_quickFlowCommand;
        }
        
        @Override
        public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
        {
            return m_eventBus.addHandlerToSource(StateChangeEvent.getType(), this, handler);
        }
        
        private void onStateChanged()
        {
            m_eventBus.fireEventFromSource(new StateChangeEvent(), this);
        }
        
        public void setChecked(Checkbox.State state)
        {
            if (m_checked != state)
            {
                m_checked = state;
                onStateChanged();
            }
        }
        
        @Override
        public Checkbox.State getChecked()
        {
            return m_checked;
        }
        
        public void setRadioItem(boolean radio)
        {
            if (m_isRadioItem != radio)
            {
                m_isRadioItem = radio;
                onStateChanged();
            }
        }
        
        @Override
        public void setContextMenu(Menu menu)
        {
            m_contextMenu = menu;
        }
        
        @Override
        public Menu getContextMenu()
        {
            return m_contextMenu;
        }
        
    }
    
    /**
     * A separator menu item.
     */
    public class Separator
            extends SimpleMenuModel.MenuItem
    {
        public Separator()
        {
            super(Type.SEPARATOR);
        }
    }
    
    private SimpleEventBus m_eventBus = new SimpleEventBus();
    private ArrayList<SimpleMenuModel.MenuItem> m_items = new ArrayList<SimpleMenuModel.MenuItem>();
    private boolean m_enabled = true;
    /**
     * Number of non-separator items currently ENABLED, kept by add, clear and onMenuItemEnabled;
     * the asserts keep it between zero and the item count.
     */
    private int m_enabledItemCount = 0;
    
    public void add(SimpleMenuModel.MenuItem item)
    {
        m_items.add(item);
        // Separators and items that are not ENABLED are stored but not counted; a counted item
        // also switches the model on.
        if (item.getType() != Type.SEPARATOR && item.getVisualState() == VisualState.ENABLED)
        {
            m_enabledItemCount++;
            setEnabled(true);
        }
        onStateChanged();
    }
    
    public void addSeparator()
    {
        add(new Separator());
    }
    
    public void addSeparator(Separator separator)
    {
        add(separator);
    }
    
    /**
     * Called from items' setVisualState; adds one when an item becomes enabled and subtracts one
     * when it leaves ENABLED, so a count of 2 with one item disabled becomes 1. A drop to zero
     * leaves m_enabled unchanged, so only callers of setEnabled(false) turn the model off.
     */
    private void onMenuItemEnabled(boolean enabled)
    {
        assert m_enabledItemCount >= 0 && m_enabledItemCount <= m_items.size();
        m_enabledItemCount += enabled ? 1 : -1;
        if (enabled)
        {
            setEnabled(true);
        }
        assert m_enabledItemCount >= 0 && m_enabledItemCount <= m_items.size();
        onStateChanged();
    }
    
    @Override
    public int getItemCount()
    {
        return m_items.size();
    }
    
    @Override
    public int getEnabledItemCount()
    {
        return m_enabledItemCount;
    }
    
    @Override
    public SimpleMenuModel.MenuItem getItem(int index)
    {
        return m_items.get(index);
    }
    
    /**
     * Remove all the elements from this model.
     */
    public void clear()
    {
        // Resets the count but leaves m_enabled as it was.
        m_items.clear();
        m_enabledItemCount = 0;
        onStateChanged();
    }
    
    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        // Fires only on an actual change, so repeated setEnabled(true) calls from add raise no
        // event after the first.
        if (m_enabled != enabled)
        {
            m_enabled = enabled;
            onStateChanged();
        }
    }
    
    @Override
    public HandlerRegistration addStateChangeHandler(StateChangeEvent.Handler handler)
    {
        return m_eventBus.addHandlerToSource(StateChangeEvent.getType(), this, handler);
    }
    
    private void onStateChanged()
    {
        // Fired after each add, each enabled-count change, clear, and each real enable change.
        m_eventBus.fireEventFromSource(new StateChangeEvent(), this);
    }
    
    /**
     * Calculates and sets accelerators for declared menu items within this model.
     */
    public void setAccelerators()
    {
        // Copied into an array because the supplier takes HasAccelerator[]; every item, separators
        // included, is passed in list order.
        HasAccelerator[] items = new HasAccelerator[m_items.size()];
        for (int i = 0; i < items.length; i++)
        {
            items[i] = m_items.get(i);
        }
        AcceleratorSupplier.setAccelerators(items);
    }
    
    /**
     * Returns new menu model that is appending components of given 'model2' to this model.
     * 
     * <p>
     * If separator is specified and both this and given model contain items, then one
     * separator will be added to final result between those items.
     * 
     * <p>
     * Actual properties of menu items remain unmodified.
     * 
     * @param model2
     *            Second menu model
     * @param separator
     *            Flag that is controlling addition of separator or not.
     * @return New menu model that combines items of two menu models.
     */
    public SimpleMenuModel append(SimpleMenuModel model2, boolean separator)
    {
        // The item objects are added as they are, not copied, so a change to one shows in both
        // models; add recounts the enabled items for the result.
        SimpleMenuModel result = new SimpleMenuModel();
        
        for (int i = 0; i < getItemCount(); i++)
        {
            result.add(getItem(i));
        }
        
        // Tests result, which at this point has this model's size. For example, 3 items plus 2
        // gives 3, a separator, then 2, six entries in all, while 0 items plus 2 gives only the 2.
        if (separator && result.getItemCount() > 0 && model2.getItemCount() > 0)
        {
            // The separator is created by the result model's addSeparator, so it belongs to the
            // result.
            result.addSeparator();
        }
        
        for (int i = 0; i < model2.getItemCount(); i++)
        {
            result.add(model2.getItem(i));
        }
        
        return result;
    }
    
}
