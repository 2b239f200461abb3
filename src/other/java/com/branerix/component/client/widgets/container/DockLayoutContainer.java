/*
 * Arranges named widgets into up to four edge docks and a center dock, each dock a tabbed panel
 * inside a SplitLayoutPanelEx, and lets the user drag tabs from one dock to another. Widgets,
 * percentage and minimum sizes and the personalization provider are set before attach. On first
 * load the docks are inserted and the container is hidden, and a scheduled doLayout turns pixel
 * and percentage requests into splitter sizes once the container has a nonzero size. Docks report
 * moves and size changes to an optional PersonalizationProvider. After the first real layout the
 * initial sizes are reported and initialized() is called before the container is shown again, so
 * the provider can restore a saved layout through moveWidget and setDockPanelPixelSize.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.HasId;

import java.util.ArrayList;

public class DockLayoutContainer extends ResizeComposite implements ProvidesResize, HasFlexibleWidth, HasFlexibleHeight, HasId
{
    /**
     * Size each edge dock is inserted with in onLoad; doLayout replaces it once the container's
     * real dimensions are known.
     */
    private static final int DEFAULT_PANEL_SIZE = 50;
    private static final String STYLENAME = "DockLayoutContainer";

    /**
     * Constant names must match DockLayoutPanel.Direction constants, because toDirection converts
     * by name with valueOf.
     */
    public enum DockPosition
    {
        WEST,
        NORTH,
        EAST,
        SOUTH,
        CENTER
    };

    /**
     * Payload carried by each tab's drag data, so the dock that receives a drop knows which dock
     * to take the widget from and which entry to move, without searching by name.
     */
    private static class PanelDragData
    {
        private final DockPanel m_sourcePanel;

        private final WidgetData m_widgetData;

        public PanelDragData(DockPanel source, WidgetData widgetData)
        {
            m_sourcePanel = source;
            m_widgetData = widgetData;
        }

        public DockPanel getSourcePanel()
        {
            return m_sourcePanel;
        }

        public WidgetData getWidgetData()
        {
            return m_widgetData;
        }
    }

    /**
     * One docked widget with its tab title and the name that findWidget, moveWidget and the
     * personalization provider use to identify it.
     */
    private static class WidgetData
    {
        private final Widget m_widget;

        private final String m_title;

        private final String m_name;

        public WidgetData(Widget widget, String title, String name)
        {
            m_widget = widget;
            m_title = title;
            m_name = name;
        }

        public Widget getWidget()
        {
            return m_widget;
        }

        public String getTitle()
        {
            return m_title;
        }

        public String getName()
        {
            return m_name;
        }

    }

    /**
     * One dock position: a SimplePanel wrapping a FlexibleTabPanel that holds the dock's widgets
     * as tabs and the size requests doLayout reads. It is an inner class so it can reach the
     * container's split panel, provider and static counter.
     */
    private class DockPanel extends SimplePanel implements DropTarget, RequiresResize, ProvidesResize
    {
        private static final String STYLENAME = "DockPanel";

        private static final String DRAGOVER_STYLE = "dragover";

        /**
         * Every dock's drag type starts with this prefix; isDropAllowed uses it to recognise tabs
         * dragged from docks.
         */
        private static final String DATA_PREFIX = "application/" + STYLENAME + "-";

        private final DockPosition m_position;

        /**
         * Unique per dock, for example application/DockPanel-0, then -1 and so on from the static
         * counter, so a dock can reject drags of its own tabs.
         */
        private final String m_datatype;

        private final FlexibleTabPanel m_tabPanel;

        /**
         * Pending pixel request; the next onResize consumes it and resets it to null.
         */
        private Integer m_requestedPixelSize = null;

        /**
         * Percentage of the available edge length, applied by doLayout on every layout while no
         * pixel request is pending.
         */
        private Integer m_requestedPercentageSize = null;

        private Integer m_minimumPixelSize = null;

        /**
         * Becomes true once a pixel request has been consumed; from then on a dock with no request
         * keeps its current size in doLayout instead of being set to 0.
         */
        private boolean m_pixelSizeApplied = false;

        private ArrayList<WidgetData> m_widgets = new ArrayList<>();

        /**
         * Size the dock had before removeWidget shrank it to REMOVED_ALL_SIZE; 0 means there is
         * nothing to restore.
         */
        private int m_oldSize;
        /**
         * Split panel size of an emptied edge dock; addWidget also compares against it to tell
         * that the dock is still collapsed.
         */
        private static final int REMOVED_ALL_SIZE = 10;

        /**
         * Runs onResize from a scheduled command; doLayout triggers it through scheduleResize
         * after setting the dock's size.
         */
        private final SingleShotCommand m_resizeCommand = new SingleShotCommand(new Scheduler.ScheduledCommand() {
            @Override
            public void execute()
            {
                onResize();
            }
        });

        public DockPanel(DockPosition position)
        {
            m_position = position;
            setStylePrimaryName(STYLENAME);
            m_tabPanel = new FlexibleTabPanel(false, false);
            add(m_tabPanel);
            // s_count is static, so the counter grows across all containers and no two docks share
            // a type.
            m_datatype = DATA_PREFIX + s_count++;
        }

        @Override
        public void onAttach()
        {
            // Registration follows attach and detach, so the drag handler holds this dock only
            // while it is attached; unregistering happens before the superclass detaches.
            super.onAttach();
            DragDropHandler.getInstance().registerDropTarget(this);
        }

        @Override
        public void onDetach()
        {
            DragDropHandler.getInstance().unregisterDropTarget(this);
            super.onDetach();
        }

        public void addWidget(WidgetData widgetData)
        {
            m_widgets.add(widgetData);

            PanelDragData dragData = new PanelDragData(this, widgetData);
            // Each tab carries drag data of this dock's type wrapping this dock and the widget
            // entry.
            m_tabPanel.add(widgetData.getWidget(), widgetData.getTitle(), new DragData<>(m_datatype, dragData));

            // Restores a dock that removeWidget collapsed, only when this is its first widget
            // again, a size was saved, and the split panel still holds the collapsed size, so a
            // size set in between is kept. m_oldSize > 0 is tested first, so getWidgetSize is not
            // reached for a dock that never collapsed.
            if (m_widgets.size() == 1 && m_oldSize > 0 && m_splitPanel.getWidgetSize(this).intValue() == REMOVED_ALL_SIZE)
            {
                m_splitPanel.setWidgetSize(this, m_oldSize);
                if (m_personalizationProvider != null)
                    m_personalizationProvider.onPanelResized(m_position, m_oldSize);
                m_oldSize = 0;
            }
        }


        /**
         * An emptied edge dock shrinks to REMOVED_ALL_SIZE instead of vanishing and remembers its
         * size for addWidget; the center dock keeps its size. Example: a west dock of 240 losing
         * its last tab is set to 10 with m_oldSize 240, and adding a tab back sets 240 again and
         * clears m_oldSize.
         */
        public void removeWidget(WidgetData widgetData)
        {
            m_widgets.remove(widgetData);
            m_tabPanel.remove(widgetData.getWidget());

            if (m_widgets.size() == 0 && m_position != DockPosition.CENTER)
            {
                m_oldSize = m_splitPanel.getWidgetSize(this).intValue();
                m_splitPanel.setWidgetSize(this, REMOVED_ALL_SIZE);
                if (m_personalizationProvider != null)
                    m_personalizationProvider.onPanelResized(m_position, REMOVED_ALL_SIZE);
            }
        }

        /**
         * Called from onLoad after the dock is inserted: registers the position and every widget
         * it holds at that moment. Does nothing without a provider.
         */
        public void initPersonalizationProvider()
        {
            if (m_personalizationProvider != null)
            {
                m_personalizationProvider.initDockPanel(m_position);
                for (WidgetData widget : m_widgets)
                    m_personalizationProvider.initWidget(m_position, widget.getName());
            }
        }

        public void scheduleResize()
        {
            m_resizeCommand.schedule();
        }

        /**
         * True for the drag type of any other dock, including docks of another DockLayoutContainer
         * since the prefix is shared; false for this dock's own type and for types without the
         * prefix.
         */
        @Override
        public boolean isDropAllowed(String type)
        {
            return type.startsWith(DATA_PREFIX) && !type.equals(m_datatype);
        }

        @Override
        public Widget getDropWidget()
        {
            return m_tabPanel;
        }

        /**
         * Left empty; drop feedback comes from the dragover dependent style set by the drag
         * handlers below.
         */
        @Override
        public void showDropHint(String type, boolean show)
        {
        }

        /**
         * Adds the dependent style, DockPanel-dragover, on enter and again on every drag-over
         * event; onDragLeave and onDrop remove it.
         */
        @Override
        public void onDragEnter(DragEnterEvent event, DragData<?> data)
        {
            addStyleDependentName(DRAGOVER_STYLE);
        }

        @Override
        public void onDragOver(DragOverEvent event, DragData<?> data)
        {
            addStyleDependentName(DRAGOVER_STYLE);
        }

        @Override
        public void onDragLeave(DragLeaveEvent event, DragData<?> data)
        {
            removeStyleDependentName(DRAGOVER_STYLE);
        }

        /**
         * Only PanelDragData payloads are handled; for any other data nothing happens, and the
         * dragover style is not removed here.
         */
        @Override
        public void onDrop(DropEvent event, DragData<?> data)
        {
            if (data.getData() instanceof PanelDragData)
            {
                PanelDragData dragData = (PanelDragData)data.getData();

                // The source is emptied before the widget is added here, so a source dock that
                // loses its last tab collapses, and this dock, if it was collapsed, restores its
                // saved size.
                dragData.getSourcePanel().removeWidget(dragData.getWidgetData());
                addWidget(dragData.getWidgetData());

                removeStyleDependentName(DRAGOVER_STYLE);

                // Unlike moveWidget, a drop reports the move to the provider, with the source
                // position taken from the payload.
                if (m_personalizationProvider != null)
                    m_personalizationProvider.onWidgetMoved(dragData.getWidgetData().getName(), dragData.getSourcePanel()
                            .getPosition(), m_position);
            }
        }

        /**
         * While no pixel request is pending, an edge dock reports its inner size to the provider:
         * client height for north and south, client width for west and east. The resize that
         * consumes a pixel request is not reported.
         */
        @Override
        public void onResize()
        {
            if (m_personalizationProvider != null && m_requestedPixelSize == null && m_position != DockPosition.CENTER)
            {
                int size;
                switch (m_position)
                {
                    case NORTH:
                    case SOUTH:
                    {
                        size = getElement().getClientHeight();
                        break;
                    }
                    case WEST:
                    case EAST:
                    {
                        size = getElement().getClientWidth();
                        break;
                    }
                    default:
                    {
                        size = 0;
                        // Unreachable, since CENTER was excluded by the condition above.
                        assert false;
                        break;
                    }
                }

                m_personalizationProvider.onPanelResized(m_position, size);
            }

            // A pixel request is consumed by one resize. Later layouts fall back to the percentage
            // request, or keep the current size if there is none.
            if (m_requestedPixelSize != null)
                m_pixelSizeApplied = true;
            m_requestedPixelSize = null;
            // Passes the resize on to the tab panel, which this dock provides resize to.
            m_tabPanel.onResize();
        }

        public DockPosition getPosition()
        {
            return m_position;
        }

        /**
         * Linear search by name over this dock's widgets; returns the first match, or null when
         * none has the name.
         */
        public WidgetData findWidget(String name)
        {
            for (WidgetData widgetData : m_widgets)
            {
                if (widgetData.getName().equals(name))
                    return widgetData;
            }

            return null;
        }

        public Integer getRequestedPixelSize()
        {
            return m_requestedPixelSize;
        }

        public void setRequestedPixelSize(Integer requestSize)
        {
            this.m_requestedPixelSize = requestSize;
        }

        public Integer getRequestedPercentageSize()
        {
            return m_requestedPercentageSize;
        }

        public void setRequestedPercentageSize(Integer requestedPercentageSize)
        {
            this.m_requestedPercentageSize = requestedPercentageSize;
        }

        public Integer getMinSize()
        {
            return m_minimumPixelSize;
        }

        public void setMinSize(int size)
        {
            m_minimumPixelSize = size;
        }

        /**
         * Ids are derived from the container id and the position; container id dock gives
         * dock-WEST for the dock and dock-WEST-tabpanel for its tab panel.
         */
        public void setId(String id)
        {
            getElement().setId(id + "-" + m_position);
            m_tabPanel.setId(id + "-" + m_position + "-tabpanel");
        }
    }

    /**
     * Root widget of the composite; onLoad inserts every dock into it and doLayout sizes docks
     * through it.
     */
    private final SplitLayoutPanelEx m_splitPanel;

    /**
     * Edge docks in the order their positions were first used; onLoad inserts them and findWidget
     * searches them in this order.
     */
    private final ArrayList<DockPanel> m_borderPanels = new ArrayList<>();

    private DockPanel m_centerPanel;

    /**
     * Keeps onLoad from inserting the docks again when the container is detached and attached
     * again.
     */
    private boolean m_loaded;

    private PersonalizationProvider m_personalizationProvider;

    /**
     * Makes doLayout schedule the initial size report at most once.
     */
    private boolean m_persSizesinitialized = false;

    private static int s_count;

    /**
     * doLayout runs only through this command, started by scheduleLayout, including doLayout's own
     * retry.
     */
    private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand() {
        @Override
        public void execute()
        {
            doLayout();
        }
    });

    private final SingleShotCommand m_saveInitialSizeCommand = new SingleShotCommand(new Scheduler.ScheduledCommand() {
        @Override
        public void execute()
        {
            initPersonalizationProviderSizes();
        }
    });


    /**
     * Callbacks from the container: initDockPanel and initWidget during first load,
     * initDockPanelSize for each edge dock and then initialized once after the first real layout,
     * onPanelResized on resize and when an edge dock empties or refills, and onWidgetMoved on drag
     * and drop only.
     */
    public interface PersonalizationProvider
    {
        void onWidgetMoved(String name, DockPosition fromPosition, DockPosition toPosition);

        void onPanelResized(DockPosition position, int size);

        void initDockPanel(DockPosition position);

        void initDockPanelSize(DockPosition position, int size);

        void initWidget(DockPosition position, String name);

        void initialized();
    }

    /**
     * Constructor.
     */
    public DockLayoutContainer()
    {
        m_splitPanel = new SplitLayoutPanelEx();
        initWidget(m_splitPanel);
        addStyleName(STYLENAME);
    }

    /**
     * Add the specified widget as the north dock with the specified title and name.  
     * 
     * @param widget        the widget
     * @param title         the dock title
     * @param name          the dock name or id
     */
    @UiChild
    public void addNorth(Widget widget, String title, String name)
    {
        addWidget(DockPosition.NORTH, widget, title, name);
    }

    /**
     * Add the specified widget as the east dock with the specified title and name.  
     * 
     * @param widget        the widget
     * @param title         the dock title
     * @param name          the dock name or id
     */
    @UiChild
    public void addEast(Widget widget, String title, String name)
    {
        addWidget(DockPosition.EAST, widget, title, name);
    }

    /**
     * Add the specified widget as the south dock with the specified title and name.  
     * 
     * @param widget        the widget
     * @param title         the dock title
     * @param name          the dock name or id
     */
    @UiChild
    public void addSouth(Widget widget, String title, String name)
    {
        addWidget(DockPosition.SOUTH, widget, title, name);
    }

    /**
     * Add the specified widget as the west dock with the specified title and name.  
     * 
     * @param widget        the widget
     * @param title         the dock title
     * @param name          the dock name or id
     */
    @UiChild
    public void addWest(Widget widget, String title, String name)
    {
        addWidget(DockPosition.WEST, widget, title, name);
    }

    /**
     * Add the specified widget as the center dock with the specified title and name.  
     * 
     * @param widget        the widget
     * @param title         the dock title
     * @param name          the dock name or id
     */
    @UiChild
    public void addCenter(Widget widget, String title, String name)
    {
        addWidget(DockPosition.CENTER, widget, title, name);
    }

    /**
     * Set the northern dock panel size.
     * @param size  the size
     */
    public void setNorthSize(String size)
    {
        setPanelSize(DockPosition.NORTH, size);
    }

    /**
     * Set the southern dock panel size.
     * @param size  the size
     */
    public void setSouthSize(String size)
    {
        setPanelSize(DockPosition.SOUTH, size);
    }

    /**
     * Set the east dock panel size.
     * @param size  the size
     */
    public void setEastSize(String size)
    {
        setPanelSize(DockPosition.EAST, size);
    }

    /**
     * Set the west dock panel size.
     * @param size  the size
     */
    public void setWestSize(String size)
    {
        setPanelSize(DockPosition.WEST, size);
    }

    /**
     * Add a widget to a dock with the specified name and position.
     * 
     * @param position  the dock position 
     * @param widget    the widget
     * @param title     the widget/tab title
     * @param name      the dock name or id
     */
    public void addWidget(DockPosition position, Widget widget, String title, String name)
    {
        // Widgets must be added before attach: a dock created after the first load would never be
        // inserted into the split panel, since onLoad inserts docks only once.
        assert !isAttached();

        DockPanel panel = getOrCreatePanel(position);
        panel.addWidget(new WidgetData(widget, title, name));
    }

    /**
     * Add a widget to a dock with the specified name and position.
     * 
     * @param position  the dock position 
     * @param widget    the widget
     * @param title     the widget/tab title
     * @param name      the dock name or id
     */
    public void addWidget(DockPosition position, Widget widget, HasText title, String name)
    {
        // The title text is read once here; later changes to the HasText are not passed on to the
        // tab.
        addWidget(position, widget, title.getText(), name);
    }

    /**
     * Move the specified widget to the specified dock position.
     * 
     * @param name          the widget name
     * @param toPosition    the new dock position
     */
    public void moveWidget(String name, DockPosition toPosition)
    {
        // Does nothing when no dock exists at the target, no widget has the name, or the widget is
        // already there. The provider is not told of the move, though removeWidget and addWidget
        // may still report a collapse or a restored size.
        DockPanel toPanel = getDockPanel(toPosition);
        if (toPanel != null)
        {
            // One-element array used as an out parameter; findWidget writes the dock that holds
            // the widget into it.
            DockPanel fromPanel[] = new DockPanel[1];
            WidgetData widgetData = findWidget(name, fromPanel);
            if (widgetData != null && toPanel != fromPanel[0])
            {
                fromPanel[0].removeWidget(widgetData);
                toPanel.addWidget(widgetData);
            }
        }
    }

    /**
     * Sets the size of the panel associated with the specified position.
     * 
     * @param position  the dock position 
     * @param size      this string can be one of two things percent ( 10% ) or pixel based (150px).
     */
    public void setPanelSize(DockPosition position, String size)
    {
        // Accepts only a whole number followed by % or px: 25% requests 25 percent and 150px
        // requests 150 pixels. Other suffixes and numbers Integer.parseInt rejects, such as 1.5px,
        // are ignored; a null size throws NullPointerException.
        try
        {
            if (size.endsWith("%"))
            {
                setDockPanelPercentageSize(position, Integer.parseInt(size.substring(0, size.length()-1)));
            }
            else if (size.endsWith("px"))
            {
                setDockPanelPixelSize(position, Integer.parseInt(size.substring(0, size.length()-2)));
            }
        }
        catch (NumberFormatException e)
        {    
        }
    }

    /**
     * Set the dock panel percentage size.
     * 
     * @param position  the dock position 
     * @param size      the requested size
     */
    public void setDockPanelPercentageSize(DockPosition position, int size)
    {
        // Percentages are only read by layouts after attach, so they must be set before. The if
        // repeats the assert's check so a CENTER request is ignored when assertions are disabled.
        assert position != DockPosition.CENTER;
        assert !isAttached();

        if (position != DockPosition.CENTER)
        {
            DockPanel panel = getOrCreatePanel(position);
            panel.setRequestedPercentageSize(size);
        }
    }

    /**
     * Set the dock panel pixel size.
     * 
     * @param position  the dock position 
     * @param size      the requested size
     */
    public void setDockPanelPixelSize(DockPosition position, int size)
    {
        // Unlike the percentage and minimum setters, this may be called after attach, as the JSON
        // personalizer does when restoring sizes, and then schedules a layout that applies the
        // request.
        assert position != DockPosition.CENTER;

        if (position != DockPosition.CENTER)
        {
            DockPanel panel = getOrCreatePanel(position);
            panel.setRequestedPixelSize(size);

            if (isAttached())
                scheduleLayout();
        }
    }

    /**
     * Set the dock panel minimum size.
     * 
     * @param position  the dock position 
     * @param size      the requested size
     */
    public void setDockPanelMinSize(DockPosition position, int size)
    {
        assert position != DockPosition.CENTER;
        assert !isAttached();

        if (position != DockPosition.CENTER)
        {
            DockPanel panel = getOrCreatePanel(position);
            panel.setMinSize(size);
        }
    }

    public PersonalizationProvider getPersonalizationProvider()
    {
        return m_personalizationProvider;
    }

    public void setPersonalizationProvider(PersonalizationProvider personalizationProvider)
    {
        // Must be set before attach, because onLoad registers docks and widgets with the provider
        // only on the first load.
        assert !isAttached();
        this.m_personalizationProvider = personalizationProvider;
    }

    @Override
    public String getId()
    {
        return getElement().getId();
    }

    /**
     * Existing docks are renamed too; docks created later get the id in getOrCreatePanel.
     */
    @Override
    public void setId(String id)
    {
        getElement().setId(id);
        for (DockPanel panel : m_borderPanels)
            panel.setId(id);
        if (m_centerPanel != null)
            m_centerPanel.setId(id);
    }

    /**
     * Edge docks are searched before the center, so with duplicate names the first match wins.
     * foundPanel[0] is written only when a widget is found.
     */
    private WidgetData findWidget(String name, DockPanel[] foundPanel)
    {
        for (DockPanel panel : m_borderPanels)
        {
            WidgetData widgetData = panel.findWidget(name);
            if (widgetData != null)
            {
                foundPanel[0] = panel;
                return widgetData;
            }
        }

        if (m_centerPanel != null)
        {
            WidgetData widgetData = m_centerPanel.findWidget(name);
            if (widgetData != null)
            {
                foundPanel[0] = m_centerPanel;
                return widgetData;
            }
        }

        return null;
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();

        if (!m_loaded)
        {
            m_loaded = true;

            for (DockPanel panel : m_borderPanels)
            {
                // Every edge dock starts at DEFAULT_PANEL_SIZE, appended in list order; the center
                // dock is added after all edge docks.
                m_splitPanel.insert(panel, toDirection(panel.getPosition()), DEFAULT_PANEL_SIZE, null);
                panel.initPersonalizationProvider();
            }

            if (m_centerPanel != null)
            {
                m_splitPanel.add(m_centerPanel);
                m_centerPanel.initPersonalizationProvider();
            }
            // Hidden while the first layout computes real sizes. initPersonalizationProviderSizes,
            // or doLayout when there is no provider, shows it again.
            hide();
            scheduleLayout();
        }
    }

    /**
     * CSS visibility hidden keeps the split panel in the layout, so doLayout can still measure
     * nonzero offset sizes while nothing is visible.
     */
    private void hide()
    {
        m_splitPanel.getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
        for (DockPanel panel : m_borderPanels)
            panel.m_tabPanel.hide();
        if (m_centerPanel != null)
            m_centerPanel.m_tabPanel.hide();
    }

    private void show()
    {
        m_splitPanel.getElement().getStyle().setVisibility(Style.Visibility.VISIBLE);
        for (DockPanel panel : m_borderPanels)
            panel.m_tabPanel.show();
        if (m_centerPanel != null)
            m_centerPanel.m_tabPanel.show();
    }  

    /**
     * Keeps at most one dock per position. A new dock gets the container id only if one is already
     * set; setId covers docks that exist when the id is set later.
     */
    private DockPanel getOrCreatePanel(DockPosition position)
    {
        DockPanel panel = getDockPanel(position);
        if (panel == null)
        {
            panel = new DockPanel(position);
            String id = getId();
            if (id != null && !id.isEmpty())
                panel.setId(id);
            if (position == DockPosition.CENTER)
                m_centerPanel = panel;
            else
                m_borderPanels.add(panel);
        }

        return panel;
    }

    private DockPanel getDockPanel(DockPosition position)
    {
        if (position == DockPosition.CENTER)
        {
            return m_centerPanel;
        }

        for (DockPanel panel : m_borderPanels)
        {
            if (panel.getPosition() == position)
                return panel;
        }

        return null;
    }

    private void scheduleLayout()
    {
        m_layoutCmd.schedule();
    }

    private void doLayout()
    {
        // When width or height is still 0, doLayout sizes nothing and schedules itself again,
        // repeating until the container has a size.
        int width = getOffsetWidth();
        int height = getOffsetHeight();

        if (width == 0 || height == 0)
        {
            scheduleLayout();
        }
        else
        {
            DockPanel west = getDockPanel(DockPosition.WEST);
            DockPanel east = getDockPanel(DockPosition.EAST);
            DockPanel north = getDockPanel(DockPosition.NORTH);
            DockPanel south = getDockPanel(DockPosition.SOUTH);

            int splitterSize = m_splitPanel.getSplitterSize();

            // Each edge dock present on an axis takes one splitter from the space that percentages
            // are measured against. Example: width 1000, splitter 8, west and east docks give 984,
            // so a west request of 25% becomes 246.
            int availableHorizontalSize = width;

            if (west != null)
                availableHorizontalSize -= splitterSize;
            if (east != null)
                availableHorizontalSize -= splitterSize;

            setPanelSize(west, availableHorizontalSize);
            setPanelSize(east, availableHorizontalSize);

            int availableVerticalSize = height;

            if (north != null)
                availableVerticalSize -= splitterSize;
            if (south != null)
                availableVerticalSize -= splitterSize;

            setPanelSize(north, availableVerticalSize);
            setPanelSize(south, availableVerticalSize);

            // With a provider, the first real layout schedules the initial size report, which then
            // shows the container; without a provider the container is shown at the end of every
            // layout.
            if (!m_persSizesinitialized && m_personalizationProvider != null)
            {
                m_persSizesinitialized = true;
                m_saveInitialSizeCommand.schedule();
            }
            else if (m_personalizationProvider == null)
            {
                show();
            }
        }
    }

    private void setPanelSize(DockPanel dockPanel, int availSize)
    {
        // Null docks are skipped, so doLayout can pass positions that have no dock.
        if (dockPanel != null)
        {
            // A pixel request wins over a percentage. A panel with neither request keeps its size
            // once a pixel request was applied, and is sized 0 otherwise.
            int size = 0;
            if (dockPanel.getRequestedPixelSize() == null)
            {
                if(dockPanel.getRequestedPercentageSize() != null)
                    size = (dockPanel.getRequestedPercentageSize() * availSize)/100;
                else if (dockPanel.m_pixelSizeApplied)
                    size = m_splitPanel.getWidgetSize(dockPanel).intValue();
            }
            else
            {
                size = dockPanel.getRequestedPixelSize().intValue();
            }
            m_splitPanel.setWidgetSize(dockPanel,size);
            // The minimum is passed to the split panel after the size on every layout, not only
            // once.
            if (dockPanel.getMinSize() != null)
                m_splitPanel.setWidgetMinSize(dockPanel, dockPanel.getMinSize());
            // The scheduled onResize reports the new size to the provider and consumes a pending
            // pixel request.
            dockPanel.scheduleResize();
        }
    }

    /**
     * Reports each edge dock's outer size, offset width for west and east and offset height for
     * north and south, then calls initialized(), which lets the provider apply stored data. The
     * center dock is not reported. Showing runs in a later deferred command, after initialized()
     * has returned.
     */
    private void initPersonalizationProviderSizes()
    {
        for (DockPanel panel : m_borderPanels)
        {
            int size;
            if (panel.getPosition() == DockPosition.WEST || panel.getPosition() == DockPosition.EAST)
                size = panel.getOffsetWidth();
            else
                size = panel.getOffsetHeight();
            m_personalizationProvider.initDockPanelSize(panel.getPosition(), size);
        }

        m_personalizationProvider.initialized();

        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand()
        {
            @Override
            public void execute()
            {
                show();
            }
        });
    }

    /**
     * Maps by enum name, so WEST becomes Direction.WEST; this relies on every DockPosition name
     * also being a Direction constant.
     */
    private static DockLayoutPanel.Direction toDirection(DockPosition position)
    {
        return DockLayoutPanel.Direction.valueOf(position.toString());
    }
}
