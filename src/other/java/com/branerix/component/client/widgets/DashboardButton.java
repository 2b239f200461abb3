package com.branerix.component.client.widgets;

import com.google.gwt.aria.client.Roles;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;

/**
 * 
 * DashboardButton component: a two-state (checked/unchecked) link button.
 *
 */
public class DashboardButton extends Anchor implements HasId, HasColor,
         HasTooltip, HasItems, IsEnumeration {
   
   /**
    * the element style name.
    */
   private static final String STYLENAME = "DashboardButton";
   
   /**
    * the button state
    */
   public enum State {
      UNCHECKED,
      CHECKED
   }
      
   /**
    * Button state
    */
   private State m_state = State.UNCHECKED;    
         
   /**
    * Constructor with no parameter.
    */
   public DashboardButton() {
      
      // The primary style name has to be set before setEnabled, because setEnabled adds the
      // "disabled" dependent style name, which is built from the primary name.
      setStylePrimaryName(STYLENAME);
    
      // setEnabled also writes the state-based aria label. The constructor then overwrites it with
      // the plain style name, which stays until the state or the enabled flag changes.
      setEnabled(true);
      setTabIndex(0);
      
      // initial aria label
      Roles.getLinkRole().setAriaLabelProperty(getElement(), STYLENAME);
      // do not change the page address when navigation
      setHref("javascript:void(0)");
   }
   
   /**
    * Constructor with text tile parameter.
    * @param text - String
    * Initial DashboardButton text.
    */
   public DashboardButton(String text) {
      this();
      setText(text);
   }

   @Override
   public void setTooltip(String tooltip) {
      Tooltip.setTooltip(this, tooltip);
   }
   
   @Override
   public void setId(String id) {
      getElement().setId(id);
   }
   
   @Override
   public String getId() {
      return  getElement().getId();
   }         

   @Override
   public void setForegroundColor(String color) {
      Style style = getElement().getStyle();
      style.setColor(color);
   }

   @Override
   public void setBackgroundColor(String color) {
      Style style = getElement().getStyle();
      style.setBackgroundColor(color);
   }
   
   @Override
   public void onBrowserEvent(Event event) {
      switch (DOM.eventGetType(event)) {
      // These mouse and focus events always have their default action cancelled, even when the
      // button is enabled. When it is disabled, they also never reach the base handler. All other
      // event types always pass through.
      case Event.ONCLICK:
      case Event.ONDBLCLICK:
      case Event.ONMOUSEDOWN:
      case Event.ONMOUSEUP:
      case Event.ONFOCUS:   
         // Cancel default drag'n'drop behavior
         event.preventDefault();
         if ( !isEnabled() ) {
            return ;
         }
      }
      super.onBrowserEvent(event);
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      setStyleDependentName("disabled", !enabled);
      setAriaText();
   }

   /**
    * {@inheritDoc} 
    * 
    * for DashboardButton it returns 3.
    */
   @Override
   public int getItemCount() {
      // The count is fixed at 3, even though getSelectedIndex only ever reports 1 or 2.
      return 3;
   }

   /**
    * {@inheritDoc} 
    * 
    * for DashboardButton it returns null always, because
    * it has no stored list.
    */
   @Override
   public ListItem getItem(int index) {
      assert false; 
      return null;
   }

   /**
    * {@inheritDoc} 
    * 
    * for DashboardButton the items are not stored; exactly 3 are expected.
    */
   @Override
   public void setItems(ListItem[] items) {
      // Items are never stored; only their number is checked, and only when assertions are
      // enabled.
      assert items.length == 3;
   }
   
   @Override
   public void selectItem(int index) {
      // Index 1 means checked. Any other index, including 0 and 2, unchecks the button.
      setValue(index == 1 ? State.CHECKED : State.UNCHECKED);
   }


   /**
    * Sets the DashboardButton state, which determines whether it is checked
    * @param state
    */
   public void setValue(State state) {
      // Setting the current state again does nothing, so the style and the aria label are only
      // rewritten on a real change.
      if (m_state != state) {
         m_state = state;
         setStyleDependentName("checked", m_state == State.CHECKED);
         setAriaText();
      }
   }
   
   private void setAriaText()
   {
      // The label comes out as "DashboardButton checked " when enabled, or "DashboardButton not
      // checked unavailable" when disabled and unchecked.
      String text = STYLENAME;
      text += (m_state == State.CHECKED) ? " checked " : " not checked ";
      text += !isEnabled()?"unavailable":"";
      
      Roles.getLinkRole().setAriaLabelProperty(getElement(), text);  
   }
           
   /**
    * Returns the DashboardButton state, which determines whether it is checked
    * @return
    *    CHECKED when DashboardButton checked
    *    UNCHECKED when DashboardButton unchecked
    */
   public State getValue(){
      return m_state;
   }

   @Override
   public int getSelectedIndex() {
      // 1 means checked and 2 means unchecked, which matches selectItem.
      return getValue() == State.CHECKED ? 1 : 2;
   }
}
