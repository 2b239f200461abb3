package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DragSource;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Label;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Arranges its windows side by side (or stacked) in a split panel with draggable splitters. The
 * split panel is rebuilt from m_windows on every layout pass, so m_windows is the only record of
 * order and size.
 */
public class WindowLayoutPanel extends ResizeComposite implements DockLayoutContainer.IsDockPanelChild
{
   // CSS Helper constants
   private static final String STYLENAME = "WindowLayoutPanel";

   // Support for horizontal and vertical layouts. Default (false) is horizontal.
   // This flag is checked when we do the layout command
   private boolean m_verticalLayout;

   // Internal split panel
   private final SplitLayoutPanelEx m_splitPanel;

   // We don't do very much if we don't have a size
   // Wait until the first onResize() call before doing our logic
   private boolean m_firstResizeHandled;

   // Window that can be resized within the split panel
   private class WindowPanel extends HeaderLayoutPanel implements DragSource, HasId
   {
      private static final String STYLENAME = "WindowPanel";

      // Used for source support on HeaderLayoutPanel
      private final DragData<?> m_dragData;

      // Optional title for the panel
      private final WindowTitle m_windowTitle;

      // Our current preferred size. Used to determine our width or height at layout time
      // This value is checked when we do the layout command
      private int m_preferredSize = -1;

      // The requested size is applied as the preferred size on the next layout pass.
      private int m_requestedSize = -1;
      
      // Each window can optionally have its own focus chain
      private SimpleFocusChain m_focusChain;

      /**
       * A null title means no header and no drag support, so any dragData passed with it is
       * dropped.
       */
      public WindowPanel(Widget widget, String title, Widget titleWidget, DragData<?> dragData)
      {
         // Drag support is only available when there's a title
         if(title != null)
         {
            m_windowTitle = new WindowTitle(title, titleWidget);
            setHeaderWidget(m_windowTitle);
            m_dragData = dragData;
         }
         else
         {
            m_dragData = null;
            m_windowTitle = null;
         }

         setContentWidget(widget);
         addStyleName(STYLENAME);
      }

      /**
       * Records a splitter drag as the new preferred size and reports it. This only runs for
       * windows that have a preferred size. The last window is reset to -1 at layout, so it never
       * fires.
       */
      @Override
      public void onResize()
      {
         // Check if the preferred size was set at layout time
         if(m_preferredSize != -1)
         {
            // Check the parent element to determine our actual size in the
            // display. We can't check our element because then we could get a
            // partial size based on what the preferred size was if the parent 
            // dragged us too small to fit this panel.
            Element parent = getElement().getParentElement();
            assert parent != null;

            // Check the layout to grab the current size
            int newSize = isVerticalLayout() ? parent.getOffsetHeight() : parent.getOffsetWidth();
                     
            // Check if the preferred size has changed 
            if(newSize != 0 && newSize != m_preferredSize)
            {
               m_preferredSize = newSize;

               // When we reset the preference size we must notify the parent that
               // the child widget inside has changed sizes.
               fireResizedEvent(getContentWidget(), newSize);
            }
         }

         super.onResize();
      }

      @Override
      public void onAttach()
      {
         super.onAttach();

         // Registration lasts only while attached. It is made after super.onAttach and removed
         // before super.onDetach.
         if(m_dragData != null)
            DragDropHandler.getInstance().registerDragSource(this);
      }

      @Override
      protected void onDetach()
      {
         if(m_dragData != null)
            DragDropHandler.getInstance().unregisterDragSource(this);

         super.onDetach();
      }

      ///////////////////////////////////////////////////////////////////
      // DragSource interface

      @Override
      public Widget getDragWidget()
      {
         return getHeaderWidget();
      }

      @Override
      public Element getDragElement()
      {
         return getElement();
      }

      @Override
      public DragData<?> onDragStart(NativeEvent target)
      {
         return m_dragData;
      }

      @Override
      public void onDragEnd()
      {
      }

      ///////////////////////////////////////////////////////////////////
      // HasId interface
      
      @Override
      public String getId()
      {
         return getElement().getId();
      }

      @Override
      public void setId(String id)
      {
         getElement().setId(id);

      }

      ///////////////////////////////////////////////////////////////////
      // WindowPanel Support
      
      public int getPreferredSize()
      {
         return m_preferredSize;
      }

      public void setPreferredSize(int preferredSize)
      {
         m_preferredSize = preferredSize;
      }

      public void setRequestedSize(int requestedSize)
      {
         m_requestedSize = requestedSize;

      }

      public int getRequestedSize()
      {
         return m_requestedSize;
      }

      
      public SimpleFocusChain getFocusChain()
      {
         return m_focusChain;
      }

      
      public void setFocusChain(SimpleFocusChain focusChain)
      {
         m_focusChain = focusChain;
      }
   }

   private static class WindowTitle extends Composite
   {
      private static final String STYLENAME = "WindowTitle";
      private static final String TITLE_WIDGET_STYLENAME = "TitleWidget";

      private final Label m_label;

      public WindowTitle(String title, Widget titleWidget)
      {
         FlowPanel panel = new FlowPanel();
         initWidget(panel);

         setStylePrimaryName(STYLENAME);

         m_label = new Label();
         m_label.setText(title);
         panel.add(m_label);

         // Set the optional title widget shown in the title bar
         if(titleWidget != null)
         {
            titleWidget.addStyleName(TITLE_WIDGET_STYLENAME);
            panel.add(titleWidget);
         }
      }
   }

   // Support for de-cluttering windows
   private boolean m_hideTitleBars = false;

   // Support for resizing. Set when requested sizes wait for the next layout pass
   private boolean m_requestedSizeSet = false;

   // Top chain. Chain consists of sub chains from all windows inserted with a
   // focus chain.
   private SimpleFocusChain m_topChain = null;
   
   // Windows in display order
   private ArrayList<WindowPanel> m_windows = new ArrayList<WindowPanel>();

   // Layout command. Groups operations so that repeated changes to this panel
   // result in a single layout operation.
   private final SingleShotCommand m_layoutCmd = new SingleShotCommand(
      new Scheduler.ScheduledCommand()
      {
         @Override
         public void execute()
         {
            doLayout();
         }
      });

   public WindowLayoutPanel()
   {
      this(false);
   }

   /**
    * With hideTitleBars set, every window is created without a title, so none of them has a header
    * or can be dragged.
    */
   public WindowLayoutPanel(boolean hideTitleBars)
   {
      m_splitPanel = new SplitLayoutPanelEx(4);

      m_hideTitleBars = hideTitleBars;

      initWidget(m_splitPanel);

      addStyleName(STYLENAME);
   }

   @Override
   public void insert(Widget widget, String title, Widget titleWidget,
      DragData<?> dragData, int index)
   {
      // An index of -1 appends, which matches the -1 "append" result of getInsertBeforeIndex.
      WindowPanel panel = new WindowPanel(widget, 
         m_hideTitleBars ? null : title, titleWidget, dragData);
      
      if(index == -1)
      {
         m_windows.add(panel);
      }
      else
      {
         m_windows.add(index, panel);
      }

      // The top focus chain is rebuilt lazily from m_windows. Clearing it here keeps its order in
      // step with the window order.
      m_topChain = null;
      
      scheduleLayout();
   }

   @Override
   public void setFocusChain(SimpleFocusChain focusChain, int index)
   {
      WindowPanel panel = m_windows.get(index);
      if(panel!=null)
      {
         panel.setFocusChain(focusChain);
         m_topChain = null;
      }
   }


   // Requests a pixel size for the given widget's window.
   public void setWidgetPixelSize(Widget widget, int size)
   {
      int idx = getWidgetIndex(widget);
      if(idx >= 0)
      {
         // Rather than adjusting the size here, capture it
         // for adjustment on the next layout pass.
         m_windows.get(idx).setRequestedSize(size);
         // Without this flag, calculatedPreferredSizes would not copy the requested sizes over.
         m_requestedSizeSet = true;
         
         scheduleLayout();
      }
   }


   @Override
   protected void onLoad()
   {
      super.onLoad();
      // After a reattach, the next onResize must trigger a fresh layout instead of only passing
      // the resize down.
      m_firstResizeHandled = false;
   }

   private void doLayout()
   {
      // Guard on trying to schedule layout when we have no size
      int width = getOffsetWidth();
      int height = getOffsetHeight();
      // While attached with no size, the pass reschedules itself until the panel has a size.
      if(width == 0 || height == 0)
      {
         scheduleLayout();
         return;
      }

      int count;

      // Remove old widgets
      while(m_splitPanel.getWidgetCount() > 0)
         m_splitPanel.remove(0);

      // Process all but the last widget
      count = m_windows.size();
      if(count > 1)
      {
         // Grab the dragger size for slop and client size to get avaliable width/height
         int sliderSize = ((count-1) * m_splitPanel.getSplitterSize());
         int clientSize = m_verticalLayout ? height - sliderSize : width - sliderSize;
         
         calculatedPreferredSizes(clientSize);

         for(int pos=0; pos<count-1; pos++)
         {
            WindowPanel panel = m_windows.get(pos);
            if(m_verticalLayout)
            {
               // The last window is not added here. It fills whatever space remains.
               m_splitPanel.addNorth(panel, panel.getPreferredSize());
            }
            else
            {
               m_splitPanel.addLineStart(panel, panel.getPreferredSize());
            }
         }
      }

      // Add the last widget to the split panel
      if(count > 0)
      {
         WindowPanel panel = m_windows.get(count - 1);
         // The last window holds no preferred size, so its onResize never changes sizes or fires
         // events.
         panel.setPreferredSize(-1);
         m_splitPanel.add(panel);
      }

      // Force the resize
      m_splitPanel.onResize();
   }
   
   
   // Walk the preferred size list and determine if we have a requested size change due to a slider
   // drag move. If not then see if we have any available space when not all preferred sizes are set.
   private void calculatedPreferredSizes(int clientSize)
   {
      if(m_requestedSizeSet)
      {
         // Move the requested sizes set from a drag move to the preferred size vaule
         for(WindowPanel panel: m_windows)
         {
            // Every window takes its requested size, including -1. A window with no request
            // therefore becomes open again.
            panel.setPreferredSize(panel.getRequestedSize());
            panel.setRequestedSize(-1);
         }
         
         m_requestedSizeSet = false;   
      }
      
      int allocatedSize=0;
      
      // Windows without a preferred size split the remaining open space.
 
      // First we have our sizing logic
      int openCount=0;
      for(WindowPanel panel: m_windows)
      {
         // Walk the sizes in order to calculate the open "count" when we're done
         int prefSize = panel.getPreferredSize();
         if(prefSize > 0)
         {
            allocatedSize += prefSize;
         }
         else
         {
            // No preferred size, then increment the open count
            openCount++;            
         }
      }
      
      if(openCount > 0)
      {
         // When the fixed sizes already use all the space, open windows keep a size of 0 or below.
         if(allocatedSize < clientSize)
         {
            // Great theres some room to play
            int openSize = (clientSize - allocatedSize) / openCount;
            for(WindowPanel panel: m_windows)
            {
               int prefSize = panel.getPreferredSize();
               if(prefSize <= 0)
                  panel.setPreferredSize(openSize);
            }
         }
      }
      
   }

   // Layout guard for attach and resize
   private void scheduleLayout()
   {
      // While detached nothing is scheduled. The first onResize after onLoad catches up on any
      // changes.
      if(isAttached())
      {
         m_layoutCmd.schedule();
      }
   }

   @Override
   public void onResize()
   {
      // The first resize only schedules a layout and does not pass the resize to the children.
      // doLayout resizes them once the windows are placed.
      if(!m_firstResizeHandled)
      {
         // First time resize handled on any call, but set our flag
         m_firstResizeHandled = true;
         scheduleLayout();
      }
      else
      {
         super.onResize();
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // HasId methods

   @Override
   public String getId()
   {
      return getElement().getId();
   }

   @Override
   public void setId(String id)
   {
      getElement().setId(id);

      // Now update all the window IDs
      int index = 0;
      for(WindowPanel panel: m_windows)
      {
         // Ids follow the current window order. Windows inserted later get no id until setId is
         // called again.
         panel.setId("window-" + index);
         index++;
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Forwarding methods

   public int getWidgetIndex(IsWidget widget)
   {
      return getWidgetIndex(widget.asWidget());
   }

   public Widget getWidget(int index)
   {
      WindowPanel panel = m_windows.get(index);
      return panel.getContentWidget();
   }

   public int getWidgetCount()
   {
      return m_windows.size();
   }

   @Override
   public int getWidgetIndex(Widget widget)
   {
      // Walk our windows and compare for a match
      for(int pos=0; pos<m_windows.size(); pos++)
      {
         // This compares content widgets, not the WindowPanel wrappers.
         if(getWidget(pos).equals(widget))
            return pos;
      }
      
      return -1;
   }

   public boolean remove(int index)
   {
      WindowPanel panel = m_windows.get(index);
      return removeWindowPanel(panel);
   }

   public void add(Widget widget)
   {
      insert(widget, "", null, null, -1);
   }

   public void clear()
   {
      // Each removal schedules a layout, but the layout command groups them into one pass.
      while(!m_windows.isEmpty())
      {
         removeWindowPanel(m_windows.get(0));
      }
   }

   @Override
   public Iterator<Widget> iterator()
   {
      return new Iterator<Widget>()
      {
         private int m_index = -1;

         @Override
         public boolean hasNext()
         {
            return m_windows.size() > m_index + 1;
         }

         @Override
         public Widget next()
         {
            m_index++;
            if(m_index >= m_windows.size())
               throw new NoSuchElementException();

            return m_windows.get(m_index).getContentWidget();
         }

         @Override
         public void remove()
         {
            if(m_index >= m_windows.size())
               throw new IllegalStateException();

            WindowLayoutPanel.this.remove(m_index);
            m_index--;
         }
      };
   }

   ///////////////////////////////////////////////////////////////////////////
   // Special override support

   @Override
   public boolean remove(Widget widget)
   {
      boolean retval = false;
      for(WindowPanel panel: m_windows)
      {
         if(panel.getContentWidget().equals(widget))
         {
            retval = removeWindowPanel(panel);
            break;
         }
      }

      return retval;
   }

   private boolean removeWindowPanel(WindowPanel panel)
   {
      boolean retval = m_windows.remove(panel);
      if(retval)
      {
         // Only remove if and only if we removed from the array
         retval = m_splitPanel.remove(panel);
         m_topChain = null;
         scheduleLayout();
      }

      return retval;
   }

   ///////////////////////////////////////////////////////////////////////////
   // Visibility and layout

   @Override
   public void hide()
   {
      // Only this element and its direct element children are changed. Text nodes are skipped.
      getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
      for(int pos=0; pos<getElement().getChildCount(); pos++)
      {
         // Hide the child elements when we are hidden
         Node node = getElement().getChild(pos);
         if(node instanceof Element)
            ((Element)node).getStyle().setVisibility(Style.Visibility.HIDDEN);
      }

   }

   @Override
   public void show()
   {
      getElement().getStyle().setVisibility(Style.Visibility.VISIBLE);

      for(int pos=0; pos<getElement().getChildCount(); pos++)
      {
         // Show the child elements when we are shown
         Node node = getElement().getChild(pos);
         if(node instanceof Element)
            ((Element)node).getStyle().setVisibility(Style.Visibility.VISIBLE);
      }
   }

   @Override
   public void selectChild(int index)
   {

   }

   @Override
   public void setVerticalLayout(boolean verticalLayout)
   {
      m_verticalLayout = verticalLayout;
      scheduleLayout();
   }

   private boolean isVerticalLayout()
   {
      return m_verticalLayout;
   }

   // Calulate insert (check on attached state!)
   @Override
   public int getInsertBeforeIndex(int clientX, int clientY)
   {
      if(!isAttached())
         return -1;

      // Clear the before flag
      int beforeIndex = -1;

      int index = 0;
      for(WindowPanel panel: m_windows)
      {
         if(m_verticalLayout)
         {
            int panelTop = panel.getAbsoluteTop();
            int halfHeight = panel.getOffsetHeight() / 2;
            if(clientY < panelTop + halfHeight)
            {
               beforeIndex = index;
               break;
            }
         }
         else
         {
            int panelLeft = panel.getAbsoluteLeft();
            int halfWidth = panel.getOffsetWidth() / 2;
            if(clientX < panelLeft + halfWidth)
            {
               beforeIndex = index;
               break;
            }
         }

         index++;
      }

      return beforeIndex;
   }

   // Event strategy to notify parent if one of our components changed sizes.

   public HandlerRegistration addWindowPanelResizedHandler(WindowPanelResizedEvent.Handler handler)
   {
      return addHandler(handler, WindowPanelResizedEvent.getType());
   }

   private void fireResizedEvent(Widget widget, int size)
   {
      WindowPanelResizedEvent event = new WindowPanelResizedEvent(widget, size);
      fireEvent(event);
   }


   ////////////////////////////////////////////////////////////////////////////////////////
   // Focus chain
   
   @Override
   public boolean hasControl(Focusable control)
   {
      return getTopChain().hasControl(control);
   }

   @Override
   public Focusable getFirstControl()
   {
      return getTopChain().getFirstControl();
   }

   @Override
   public Focusable getLastControl()
   {
      return getTopChain().getLastControl();
   }

   @Override
   public Focusable getControlAfter(Focusable control)
   {
      return getTopChain().getControlAfter(control);
   }

   @Override
   public Focusable getControlBefore(Focusable control)
   {
      return getTopChain().getControlBefore(control);
   }

   /**
    * Sub-chains follow window order. Windows without a focus chain are skipped.
    */
   private SimpleFocusChain getTopChain()
   {
      // This list should only change for inserts and removes so its okay to only construct
      // the topr chain as needed.
      if(m_topChain == null)
      {
         m_topChain = new SimpleFocusChain();
         
         for(WindowPanel panel: m_windows)
         {
            if(panel.getFocusChain()!=null)
            {
               m_topChain.addChain(panel.getFocusChain());
            }
         }
      }

      return m_topChain;
   }

}
