/*
 * Holds at most one left and one right Toolbar in a FlowPanel marked as an ARIA navigation region,
 * and moves keyboard focus across the items of both as one list. The left and right arrow keys
 * step through a combined index kept in m_focusedIndex, skipping items that are not both Focusable
 * and enabled and wrapping at the ends. A toolbar's own focus change events resynchronise that
 * index. In horizontal layout, doLayout pads the panel by the right toolbar's width. Tab calls
 * restoreFocus on the object given to setRestoreFocus.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.widgets.HasRestoreFocus;
import com.branerix.component.client.widgets.Toolbar;
import com.branerix.component.client.widgets.events.FocusChangeEvent;

import java.util.HashMap;
import java.util.Iterator;

public class ToolbarContainer extends Composite implements HasWidgets {

   private static final String STYLENAME_CONAINER = "ToolbarContainer";

   private FlowPanel m_panel = new FlowPanel();
   private Toolbar m_left = null;
   private Toolbar m_right = null;
   private boolean m_isVertical = false;
   private HasRestoreFocus m_restoreFocus;
   /**
    * Position in the combined list of left-toolbar items followed by right-toolbar items, as
    * getWidget counts them; -1 means nothing is focused, so the next focusNext starts at 0.
    */
   private int m_focusedIndex = -1;
   /**
    * One focus-change registration per added toolbar, kept so that clear and remove can detach the
    * handler.
    */
   private final HashMap<Toolbar, HandlerRegistration> m_focusHandlers = new HashMap<Toolbar, HandlerRegistration>();

   public ToolbarContainer() {

      initWidget(m_panel);

      setStylePrimaryName(STYLENAME_CONAINER);
      Roles.getNavigationRole().set(getElement());
      Roles.getNavigationRole().setAriaLabelProperty(getElement(), "Session toolbar");

      // Key-down must be sunk for onBrowserEvent to receive the arrow and Tab keys.
      sinkEvents(Event.ONKEYDOWN);
   }

   public ToolbarContainer(boolean isVertical) {
      this();

      setOrientation(isVertical);
   }

   /**
    * The "vertical" dependent style changes only when the value differs. Toolbars copy
    * m_isVertical when added, and this is called only from the constructor, before any add.
    */
   private void setOrientation(boolean isVertical) {
      if (isVertical != m_isVertical) {

         m_isVertical = isVertical;

         setStyleDependentName("vertical", m_isVertical);
      }
   }

   @Override
   public void onBrowserEvent(Event event) {

      switch (event.getTypeInt()) {
         case Event.ONKEYDOWN:

            // For the arrow keys, the default action and bubbling are stopped so outer handlers do
            // not also react; super still runs so handlers on this widget see the event.
            switch (event.getKeyCode()) {
               case KeyCodes.KEY_LEFT:
                  event.preventDefault();
                  event.stopPropagation();

                  focusPrevious(0);
                  
                  super.onBrowserEvent(event);
                  return;

               case KeyCodes.KEY_RIGHT:
                  event.preventDefault();
                  event.stopPropagation();

                  focusNext(0);
                  
                  super.onBrowserEvent(event);
                  return;
                  
               // Tab is cancelled only when restoreFocus returns true; otherwise the browser moves
               // focus as usual.
               case KeyCodes.KEY_TAB:               
                  if (m_restoreFocus != null && m_restoreFocus.restoreFocus(true)) {
                    event.preventDefault();
                    event.stopPropagation();
                  }
                  super.onBrowserEvent(event);
                  return;
            }
            
            super.onBrowserEvent(event);
            return;
      }

      super.onBrowserEvent(event);
   }

   /**
    * The code enforces one toolbar per side by throwing IllegalStateException on a second left or
    * a second right toolbar.
    */
   @UiChild(limit = 2)
   public void add(Toolbar toolbar) {

      if (toolbar.isRightAligned()) {

         if (m_right != null) {
            throw new IllegalStateException("ToolbarContainer already has a right toolbar");
         }

         m_right = toolbar;
         m_panel.add(m_right);

         // Padding is computed in a finally-scheduled command, so the right toolbar's offset width
         // is read after the current event's work, once it is in the panel.
         Scheduler.get().scheduleFinally(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
               doLayout();
            }
         });

      } else {

         if (m_left != null) {
            throw new IllegalStateException("ToolbarContainer already has a left toolbar");
         }

         m_left = toolbar;
         // Inserted at position 0 so the left toolbar precedes the right one in the panel whatever
         // order they were added in.
         m_panel.insert(m_left, 0);
      }

      // When a toolbar reports that focus moved to one of its items, m_focusedIndex becomes that
      // item's combined position and the item is focused if it is Focusable and enabled, so the
      // arrow keys continue from there.
      m_focusHandlers.put(toolbar, toolbar.addFocusChangeHandler(new FocusChangeEvent.Handler() {

        @Override
        public void onFocusChange(FocusChangeEvent a_event) {
          m_focusedIndex = getIndex(a_event.getCurrentWidget());
          Widget item = getWidget(m_focusedIndex);
          if (item instanceof Focusable 
              && item instanceof HasEnabled
              && ((HasEnabled)item).isEnabled()) {
            ((Focusable)item).setFocus(true);
          }            
        }
        
      }));
      toolbar.setOrientation(m_isVertical);
   }

   /**
    * Vertical layouts get no padding. Horizontally, the right toolbar's width is reserved on the
    * side it sits on: left in right-to-left locales, right otherwise. For example, a 120 px right
    * toolbar gives padding-right 120px in a left-to-right locale, and with no right toolbar the
    * padding is 0.
    */
   private void doLayout() {
      if (m_isVertical) {
         return;
      }

      int rightSize = 0;

      if (m_right != null) {
         rightSize = m_right.getOffsetWidth();
      }

      if (LocaleInfo.getCurrentLocale().isRTL()) {
         getElement().getStyle().setPaddingLeft(rightSize, Style.Unit.PX);

      } else {
         getElement().getStyle().setPaddingRight(rightSize, Style.Unit.PX);
      }
   }

    /**
     * Only Toolbar instances may be added, through add(Toolbar); generic widgets are rejected.
     */
    @Override
    public void add(Widget w) {
       throw new UnsupportedOperationException();
    }

    /**
     * doLayout runs after both sides are nulled, which resets the padding to 0.
     */
    @Override
    public void clear() {
       m_panel.clear();
       m_left = null;
       m_right = null;
       doLayout();
       for (HandlerRegistration reg : m_focusHandlers.values()) {
          reg.removeHandler();
       }
       m_focusHandlers.clear();
    }

    @Override
    public Iterator<Widget> iterator() {
       return m_panel.iterator();
    }

    /**
     * Padding is recomputed only when the right toolbar leaves, since the left one does not affect
     * it. The focus handler is removed whichever side the widget was on. A widget not in the panel
     * returns false and changes nothing.
     */
    @Override
    public boolean remove(Widget w) {
       if (m_panel.remove(w)) {

          if (w == m_left) {
             m_left = null;
             
          } else if (w == m_right) {
             m_right = null;
             doLayout();
          }
          HandlerRegistration focusReg = m_focusHandlers.remove(w);
          if (focusReg != null) {
             focusReg.removeHandler();
          }

          return true;
       }

       return false;
    }

    /**
     * Counts the items of both toolbars, not the toolbars themselves; the result is 0 when neither
     * is present.
     */
    private int getWidgetCount() {
      
      int count = 0;
      
      if(m_left != null) {
        count += m_left.getWidgetCount();
      }
      
      if(m_right != null) {
        count += m_right.getWidgetCount();
      }
      
      return count;
    }
    
    /**
     * Linear scan by identity over the combined list; returns -1 when the widget belongs to
     * neither toolbar.
     */
    private int getIndex(Widget a_widget) {
      
      for(int i=0; i<getWidgetCount(); i++) {
        if(getWidget(i) == a_widget) {
          return i;
        }
      }
      
      return -1;
    }
    
    /**
     * Indexes below the left toolbar's count go to the left toolbar; the rest go to the right
     * after subtracting that count. For example, with 3 left items, index 4 is right item 1. With
     * no left toolbar, the index is used on the right toolbar directly.
     */
    private Widget getWidget(int a_index) {

      if(m_left != null) {
        
        if (a_index < m_left.getWidgetCount()) {
          return m_left.getWidget(a_index);
          
        } else {
          return m_right.getWidget(a_index - m_left.getWidgetCount());
        }
      }
      
      return m_right.getWidget(a_index);
    }
    
    /**
     * Advances the index, wrapping past the last item to 0, and recurses until a Focusable,
     * enabled item takes focus. cnt caps the search at 50 tries, so a list with no such item ends
     * instead of recursing without limit.
     */
    private void focusNext(int cnt)   {
      if ( ++cnt > 50 ) {
        return;
      }
      
      m_focusedIndex++;
      
      if (m_focusedIndex > getWidgetCount() - 1) {
          m_focusedIndex = 0;
      }
        
      Widget item = getWidget(m_focusedIndex);
        
      if (item instanceof Focusable 
         && item instanceof HasEnabled 
         && ((HasEnabled) item).isEnabled()) {
        
        ((Focusable)item).setFocus(true);
      
      } else {
        focusNext(cnt);
      }
    }
    
    /**
     * Mirror of focusNext: steps back, wrapping below 0 to the last item. The upper check also
     * pulls an index left too high after a toolbar is removed back to the last item. The same
     * 50-try cap applies.
     */
    private void focusPrevious(int cnt) {
      if ( ++cnt > 50 ) {
        return;
      }
      
      m_focusedIndex--;
      
      if (m_focusedIndex < 0 || m_focusedIndex > getWidgetCount() - 1) {
          m_focusedIndex = getWidgetCount() - 1;
      }
        
      Widget item = getWidget(m_focusedIndex);
        
      if (item instanceof Focusable 
         && item instanceof HasEnabled 
         && ((HasEnabled) item).isEnabled()) {
        
        ((Focusable)item).setFocus(true);
        
      } else {
        focusPrevious(cnt);
      }
    }

  /**
   * Used only by the Tab branch of onBrowserEvent; null makes Tab go through uncancelled.
   */
  public void setRestoreFocus(HasRestoreFocus a_restoreFocus) {
    m_restoreFocus = a_restoreFocus;
  }
  
  /**
   * Resetting to -1 makes focusNext start at index 0, so the first Focusable, enabled item
   * receives focus.
   */
  public void setFocus() {
    
    m_focusedIndex = -1;
    
    focusNext(0);
  }
}
