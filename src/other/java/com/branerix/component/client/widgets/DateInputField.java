/*
 * Date editor that wraps a text control inside a trigger field with a calendar icon, keeping the
 * typed or picked value in a State that holds either an absolute Date or a relative-date string,
 * never both. Typed text is sorted on value change into empty, relative or absolute; text that
 * does not parse shows an error dialog and restores the snapshot taken when the control gained
 * focus. The icon click or Alt+Down opens a calendar popup, created once on first use, and any
 * close that is not an auto-close writes the picked date back. Up and Down arrows step the day,
 * month or year under the cursor. A ValueChangeEvent carrying the absolute date fires only when
 * the current state differs from the snapshot, which is then refreshed.
 */
package com.branerix.component.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasAllFocusHandlers;
import com.google.gwt.event.dom.client.HasKeyDownHandlers;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.datepicker.client.CalendarUtil;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.DateInputFieldUtils;
import com.branerix.component.client.utils.DateUtils;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.widgets.windows.DialogBox;
import com.branerix.component.client.widgets.windows.WindowManager;

import java.util.Date;

/**
 * DateInputField widget.
 *
 * Provides calendar popup selector and validates input for allowed formats
 *
 */
public class DateInputField extends Composite implements HasId, HasColor,
      HasTooltip, HasAllFocusHandlers, Focusable, HasKeyDownHandlers,
      HasEnabled, HasDate, HasFlexibleWidth, HasTextSelection, HasReadOnly,
      HasValueChangeHandlers<Date>, KeyDownHandler {
      
   /**
    * resource for calendar button.
    */
   private static final Resources DEFAULT_RESOURCES = (Resources)GWT.create(DefaultResources.class);
   
   /**
    * style for DateInputField widget.
    */
   private static final String STYLENAME = "DateInputField";
      
   /**
    * Resources.
    */
   private final Resources m_resources;
   
   /**
    * TriggerInputField widget.
    */
   private final TriggerInputField m_field;
        
   /**
    * State holds current date/time data
    */
   private static final class State {
      /**
       * Absolute date value
       */
      private Date m_absoluteValue;
      
      /**
       * Relative time value
       */
      private String m_relativeValue;    
      
      /**
       * Default constructor
       */
      public State() {
         // A fresh state holds neither value, and equals treats two such states as equal, so an
         // untouched field never fires a change.
         m_absoluteValue = null;
         m_relativeValue = null;
      }
      
      /**
       * Copy constructor
       * @param state the state object to copy
       */
      public State(State state) {
         // Copies through the getters, so the absolute Date is a new instance; snapshots taken on
         // focus and in fireChangeEvent therefore stay unchanged when the current state is edited
         // later.
         m_absoluteValue = state.getAbsoluteDate();
         m_relativeValue = state.getRelativeDate();
      }
      
      /**
       * Getter for absolute date
       * @return the absolute date data
       */
      public Date getAbsoluteDate() {
         // Returns a copy, so callers that mutate the result in place, as onKeyDown does through
         // CalendarUtil, cannot alter the stored value; null stays null.
         return m_absoluteValue != null   ? new Date(m_absoluteValue.getTime() ): m_absoluteValue;
      }
      
      /**
       * Getter for relative date
       * @return the relative date data
       */
      public String getRelativeDate() {
         return m_relativeValue;
      }
      
      /**
       * Set absolute date.
       * @param date the date 
       */
      public void setAbsoluteDate(Date date) {
         // Setting an absolute date drops any relative text, so at most one of the two is set; a
         // null date leaves the state fully cleared.
         m_absoluteValue = date != null   ? new Date(date.getTime()): null;
         m_relativeValue = null;
      }
      
      /**
       * Set relative date.
       * @param date the relative date as a string
       */
      public void setRelativeDate(String date) {
         // Mirrors setAbsoluteDate: the absolute value is dropped so only the relative text
         // remains.
         m_relativeValue = date;
         m_absoluteValue = null;
      }

      /**
       * Clear values.
       */
      public void clear() {
         m_absoluteValue = null;
         m_relativeValue = null;
      }
      
      /** {@inheritDoc} */
      @Override
      public boolean equals(Object object) {
         // A null argument also fails this test and yields false.
         if ( !(object instanceof State) ) {
            return false;
         }
         
         State state = (State)object;
         
         // Each field is compared null-safely: both null counts as equal, exactly one null as
         // different, otherwise Date.equals compares the millisecond values.
         if (m_absoluteValue == null && state.m_absoluteValue != null) {
            return false;
         }
         
         if (m_absoluteValue != null && !m_absoluteValue.equals(state.m_absoluteValue) ) {
            return false;
         }
         
         // Same null-safe rule for the relative text, compared with String.equals, so letter case
         // matters.
         if (m_relativeValue == null && state.m_relativeValue != null) {
            return false;
         }
         
         if (m_relativeValue != null && !m_relativeValue.equals(state.m_relativeValue) ) {
            return false;
         }
         return true;
      }

      @Override
      public int hashCode() {
         // Combines the two field hashes in a way consistent with equals; a cleared state hashes
         // to 0.
         return (m_absoluteValue == null ? 0 : m_absoluteValue.hashCode()) * 17
               + (m_relativeValue == null ? 0 : m_relativeValue.hashCode());
      }
   }
   
   /**
    * Resources interface for themable resources.
    */
   public interface DefaultResources extends Resources, ThemedResources {

   }
      
   /**
    * Common resources interface
    */
   public interface Resources {      
      /**
       * enabled image
       */
      ImageResource btn_trigger_enabled();
      
       /**
        * year/month selected image
        */
      ImageResource btn_month_year_enabled();
        
       /**
        * previous button image
        */
      ImageResource btn_prev();
        
       /**
        * next button image
        */
      ImageResource btn_next();
   }
   
   /**
    * Text input control.
    */
   private final TextInputField m_control = new TextInputField();

   /**
    * CalendarPopup widget.
    */
   private CalendarPopup m_calendar = null;
   
   /**
    * Current state.
    */
   private State m_currentState = new State();
   
   /**
    * Original state, restored on invalid input.
    */
   private State m_originalState = new State();
   
   /**
    * day flag.
    */
   private static final char DAY = 'd';
   /**
    * month flag.
    */
   private static final char MONTH = 'M';
   /**
    * year flag.
    */
   private static final char YEAR = 'y';
      
   /**
    * Base constructor, uses default resources.
    */
   public DateInputField() {
      this(DEFAULT_RESOURCES);
   }
   
   /**
    * Constructor with resources parameter.
    * @param resources - Resources
    * the input resources parameter
    */
   public DateInputField(Resources resources) {
      
      // The resources supply the trigger icon here and are passed on to the calendar popup when it
      // is first created.
      this.m_resources = resources;;
      //get calendar button
      AsyncResource<Icon> icon = ImageUtils.createIcon(m_resources.btn_trigger_enabled(),
            ColorScheme.Type.TOOLBAR);
      
      // create TriggerInputField
      m_field = new TriggerInputField(m_control, icon);
      // The trigger field becomes the composite root, so id, enabled state and styles set on this
      // widget go to it, while text, focus and selection calls go to the inner text control.
      initWidget(m_field);
      
      addStyleName(STYLENAME);
      
      // click handler
      m_field.addClickHandler(new ClickHandler() {

         // Clicks reported by the trigger field open the popup.
         public void onClick(ClickEvent event) {
            openCalendarPopup();
         }
      });
      
      //focus handler
      m_control.addFocusHandler(new FocusHandler() {         
         @Override
         public void onFocus(FocusEvent event) {
            // Snapshot taken on every focus; fireChangeEvent compares against it and resetState
            // restores it after invalid input, so it must be a copy rather than the live state.
            m_originalState = new State(m_currentState);
         }
      });
      
      //blur handler
      m_control.addBlurHandler(new BlurHandler() {          
         @Override
         public void onBlur(BlurEvent event) {
            // Leaving the control fires a change only when the state differs from the snapshot; if
            // a value change already fired, the snapshot was updated then, so no second event
            // follows.
            fireChangeEvent();      
         }
      });
      
      // text field change handler
      m_control.addValueChangeHandler(new ValueChangeHandler<String>() {
         @Override
         public void onValueChange(ValueChangeEvent<String> event) {
            // Trimmed text is classified: blank clears the state, text DateUtils accepts as
            // relative is stored verbatim, anything else must parse as an absolute date.
            String text = event.getValue().trim();
            if ( text.isEmpty() ) {
               m_currentState.clear();
            } else if (DateUtils.isRelativeDate(text)){
               m_currentState.setRelativeDate(text);
            } else {
               Date date = DateUtils.parseInputDate(text);
               if ( date == null) {
                  // Unparseable text shows an error and puts the snapshot value back; returning
                  // skips fireChangeEvent, which would find no difference anyway.
                  DialogBox.error(WindowManager.getWindowManager(getElement()), null,
                        LabelConstants.INSTANCE.MessDateFormat());
                  resetState();     
                  return;
               }
               // Goes through setAbsoluteDate, which also rewrites the text in the display format,
               // so any input the lenient parser accepts is shown normalised.
               setAbsoluteDate(date);
            }
            fireChangeEvent();
         }
      });
      
      m_control.addKeyDownHandler(this);      
   }
   
   /**
    * Fires ValueChangeEvent  if field value had been changed. 
    */
   private void fireChangeEvent() {
      // The snapshot is replaced before firing, so a handler that reads or sets the value cannot
      // cause a repeat for the same change. The event value is null whenever the state holds
      // relative text or is empty.
      if ( !m_originalState.equals(m_currentState) ) {
         m_originalState = new State(m_currentState);
         ValueChangeEvent.fire(this, getAbsoluteDate());
      }
   }
   
   /**
    * Opens calendar popup.
    */
   private void openCalendarPopup() {
      
      if (m_calendar == null) {
         // The popup id is derived from this widget's id at first open, e.g. "start" gives
         // "start-popup"; a later setId does not rename it.
         m_calendar = new CalendarPopup(m_resources, getId() + "-popup", true);
         
         // Registering this element as an auto-hide partner keeps clicks on the field itself from
         // counting as outside clicks that auto-close the popup.
         m_calendar.addAutoHidePartner(getElement());
         
         m_calendar.addCloseHandler(new CloseHandler<PopupPanel>() {
            @Override
            public void onClose(CloseEvent<PopupPanel> event) {
               closeCalendarPopup(event);                 
            }
         });
      }
      
      // If the control was not focused, this runs the focus handler, so the snapshot is taken
      // before a picked date changes the state.
      setFocus(true);
      
      // set calendar popup value
      m_calendar.setDate(m_currentState.getAbsoluteDate() != null ? m_currentState.getAbsoluteDate() : new Date());
      
      // set popup position
      m_calendar.setPopupPositionAndShow(new PopupPanel.PositionCallback() {         
         @Override
         public void setPosition(int offsetWidth, int offsetHeight) {
            
            // The popup sits flush right of the widget with tops aligned; in RTL locales its right
            // edge meets the widget's left edge, e.g. widget left 400 and popup width 250 give x =
            // 150.
            int x = getAbsoluteLeft() + getOffsetWidth();
            int y = getAbsoluteTop();
            
            if (LocaleInfo.getCurrentLocale().isRTL()) {
               x = getAbsoluteLeft() - m_calendar.getOffsetWidth();
            }
            m_calendar.setPopupPosition(x, y);
         }
      });
   }
   
   /** 
    * Closes calendar popup.
    * @param event the event
    */
   private void closeCalendarPopup(CloseEvent<PopupPanel> event) {        
     
      // Only reached through the close handler registered in openCalendarPopup, after the popup
      // exists.
      assert m_calendar != null;
      
      // In read-only mode closing the popup never changes the value or takes focus.
      if ( isReadOnly() ) {
         return;
      }
      
      // An auto-close, such as a click outside, discards the popup date; any other close stores it
      // and fires a change if it differs from the snapshot.
      if ( !event.isAutoClosed()) {
         setAbsoluteDate(m_calendar.getDate());
         fireChangeEvent();
      }
      
      // Focus returns to the text control so keyboard use can continue after the popup closes.
      setFocus(true);
   }
   
   @Override
   public void setCursorPos(int pos) {      
      m_control.setCursorPos(pos);
   }
   
   @Override
   public int getCursorPos() {
      return m_control.getCursorPos();
   }

   @Override
   public String getSelectedText() {
      return m_control.getSelectedText();
   }

   @Override
   public int getSelectionLength() {     
      return m_control.getSelectionLength();
   }

   @Override
   public void setSelectionRange(int pos, int length) {
      m_control.setSelectionRange(pos, length);   
   }
   
   @Override
   public void selectAll() {
      m_control.selectAll();
   }
   
   @Override
   public void setTooltip(String tooltip) {
      Tooltip.setTooltip(this, tooltip);
   }
   
   @Override
   public void setForegroundColor(String color) {
      m_control.setForegroundColor(color);
   }

   @Override
   public void setBackgroundColor(String color) {
      m_control.setBackgroundColor(color);
   }

   /**
    * Not part of an interface; reads the color from the inner control.
    */
   public String getForegroundColor() {
      return m_control.getForegroundColor();
   }

   @Override
   public HandlerRegistration addFocusHandler(FocusHandler handler) {
      return m_control.addFocusHandler(handler);
   }

   @Override
   public HandlerRegistration addBlurHandler(BlurHandler handler) {
      return m_control.addBlurHandler(handler);
   }

   @Override
   public int getTabIndex() {
      return m_control.getTabIndex();
   }

   @Override
   public void setAccessKey(char key) {
      m_control.setAccessKey(key);
   }

   @Override
   public void setFocus(boolean focused) {
      m_control.setFocus(focused);
   }

   @Override
   public void setTabIndex(int index) {
      m_control.setTabIndex(index);
   }

   @Override
   public HandlerRegistration addKeyDownHandler(KeyDownHandler handler) {
      return m_control.addKeyDownHandler(handler);
   }

   @Override
   public boolean isReadOnly() {
      return m_control.isReadOnly();
   }

   @Override
   public void setReadOnly(boolean readOnly) {
      // Both parts become read-only: the text control blocks typing and the trigger field its own
      // input; closeCalendarPopup and onKeyDown check the control's flag.
      m_control.setReadOnly(readOnly);
      m_field.setReadOnly(readOnly);
   }
   
   @Override
   public void setAbsoluteDate(Date date) {
      // State first, then text; the text is written without events, so this never re-enters the
      // text value change handler and never fires a change itself, e.g. a null date just empties
      // the text.
      m_currentState.setAbsoluteDate(date);
      
      String text = date == null ? "" : DateUtils.getDateDisplayFormat().format(date);
      // do not set same value.
      if ( !m_control.getValue().equals(text) ) {
         m_control.setValue(text, false); 
      }
   }
   
   @Override
   public void setRelativeDate(String date) {
      // Same pattern as setAbsoluteDate: the text is replaced silently and no change is fired
      // here.
      m_currentState.setRelativeDate(date);
      // do not set same value.
      if ( !m_control.getValue().equals(date) ) {
         m_control.setValue(date, false);
      }
   }
   
   /**
    * Restores the original state after invalid input.
    */
   private void resetState() {
      // An absolute date wins over a relative one. When the snapshot holds neither, the text and
      // the state are cleared.
      if ( m_originalState.getAbsoluteDate() != null ) {
         setAbsoluteDate(m_originalState.getAbsoluteDate());
      } else if ( m_originalState.getRelativeDate() != null ) {
         setRelativeDate(m_originalState.getRelativeDate());
      } else {
         // Neither value in the snapshot: this empties the text and clears the current state.
         setAbsoluteDate(null);
      }
   }
   
   /**
    * Returns date value as a Date
    * @return the Date value.
    */
   @Override
   public Date getAbsoluteDate() {
      // A copy of the stored date; null when the field holds relative text or nothing.
      return m_currentState.getAbsoluteDate();
   }
      
   /**
    * Gets the relative date text representation.
    * @return relative date text representation
    */
   @Override
   public String getRelativeDate() {
      return m_currentState.getRelativeDate();
   }

   @Override
   public void setId(String id) {
      // The id lands on the trigger field root; the popup id is derived from it on first open.
      m_field.setId(id);
   }

   @Override
   public String getId() {      
      return  m_field.getId();
   }   

   @Override
   public boolean isEnabled() {
      return m_field.isEnabled();
   }
   
   @Override
   public void setEnabled(boolean enabled) {
      // Both parts are switched together; isEnabled reads only the trigger field's flag.
      m_field.setEnabled(enabled);
      m_control.setEnabled(enabled);
   }
   
   @Override
   public HandlerRegistration addValueChangeHandler(ValueChangeHandler<Date> handler) {
      // Handlers attach to the composite itself, so they receive only the Date events from
      // fireChangeEvent, not the inner control's text changes.
      return addHandler(handler, ValueChangeEvent.getType());
   }

   /**
    * Handles up and down arrow keys in input field. Makes possible to change 
    * date day, month or year pressing these keys.  
    * @param event the event
    */
   @Override
   public void onKeyDown(KeyDownEvent event) {
      
      // Read-only fields ignore both arrow stepping and Alt+Down.
      if ( isReadOnly() ) {
         return;
      }
      
      // Stepping needs Up or Down with no modifier and text that is not fully selected; otherwise
      // the key goes through normally, except Alt+Down, which opens the popup.
      int keyCode = event.getNativeKeyCode();
      // for arrow keys 
      if ( (keyCode == KeyCodes.KEY_UP || keyCode == KeyCodes.KEY_DOWN)  
            // with no modificators
            && !event.isControlKeyDown()
            && !event.isShiftKeyDown()
            && !event.isAltKeyDown()
            && !event.isMetaKeyDown()
            // and not all content is selected 
            && !m_control.isAllContentSelected()  ) {
         
         String dateText = m_control.getValue();
         // no value to process
         if ( dateText == null || dateText.isEmpty() || DateUtils.isRelativeDate(dateText) ) {
            // Returning before preventDefault lets the arrow key keep its normal behaviour on
            // empty or relative text.
            return ;
         }
        
         DateTimeFormat displayFormat = DateUtils.getDateDisplayFormat();
         Date date = null;
         
         // parse date to check it is correct according to date pattern 
         try {
            // A strict parse against the display pattern comes first; a parse failure just leaves
            // date null.
            date = displayFormat.parse(dateText);
         } catch ( IllegalArgumentException ex) {
         }
         
         if ( date == null ) {
            // try to parse date input somehow
            date = DateUtils.parseInputDate(dateText);
            // When the lenient parser also fails, nothing happens; otherwise the text is
            // re-rendered so that the pattern and the field positions match the text used below,
            // not the control's own text.
            if ( date == null ) {
               return;
            }
            dateText = displayFormat.format(date);
         }
         
         int cursorPosition = m_control.getCursorPos();
            
         // The helper receives the display pattern and the three field letters it may match.
         DateInputFieldUtils util = new DateInputFieldUtils(displayFormat.getPattern(),
               new char[]{DAY, MONTH, YEAR});
         
         // The result is the letter of the field under the cursor, or a space when the cursor is
         // on none.
         char dateCharMatched = util.match(dateText, cursorPosition);
         // value matched
         if ( dateCharMatched != ' ' ) {
            // Re-parsed from the display-format text, so the stepped date carries only what that
            // format holds.
            date = displayFormat.parse(dateText);
            int sign = keyCode == KeyCodes.KEY_UP ? 1: -1;
            switch(dateCharMatched) {
               case MONTH:
                  // CalendarUtil mutates the date in place; a year step is twelve months, e.g. Up
                  // on the day of 31 Jan gives 1 Feb.
                  CalendarUtil.addMonthsToDate(date, 1 * sign);
                  break;
               case DAY: 
                  CalendarUtil.addDaysToDate(date, 1 * sign);
                  break;
               case YEAR:
                  CalendarUtil.addMonthsToDate(date, 12 * sign);
                  break;
               default:
                  assert false;
            }
            // Updates the text and state but fires nothing; the change is reported on blur through
            // fireChangeEvent.
            setAbsoluteDate(date);
            
            dateText = m_control.getValue();
            // The same field is selected again in the new text, so repeated presses keep stepping
            // it; a null result leaves the selection as set by the text update.
            int[] selection = util.getSelectPart(dateText, cursorPosition, dateCharMatched);
            if ( selection != null ) {
               m_control.setSelectionRange(selection[0], selection[1]);
            }
         }      
         // prevent all the rest
         event.preventDefault();
         // The default caret move and other handlers are blocked even when the cursor is on no
         // field.
         event.stopPropagation();
      } else if ( keyCode == KeyCodes.KEY_DOWN && event.isAltKeyDown() 
            && !event.isShiftKeyDown() && !event.isControlKeyDown() && !event.isMetaKeyDown() ) {
         // Alt+Down opens the popup whatever the selection is.
         openCalendarPopup();
         event.preventDefault();
         event.stopPropagation();
      }
   }
   

}
