package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DragEnterEvent;
import com.google.gwt.event.dom.client.DragLeaveEvent;
import com.google.gwt.event.dom.client.DragOverEvent;
import com.google.gwt.event.dom.client.DropEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.IndexedPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.google.gwt.user.client.ui.RequiresResize;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.utils.SingleShotCommand;
import com.branerix.component.client.utils.dnd.DragData;
import com.branerix.component.client.utils.dnd.DragDropHandler;
import com.branerix.component.client.utils.dnd.DropTarget;
import com.branerix.component.client.widgets.Button;
import com.branerix.component.client.widgets.HasFlexibleHeight;
import com.branerix.component.client.widgets.HasFlexibleWidth;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.Icon;
import com.branerix.component.client.widgets.Toolbar;
import com.branerix.component.client.widgets.Tooltip;
import com.branerix.component.client.widgets.focus.AbstractFocusManager;
import com.branerix.component.client.widgets.focus.FocusChain;
import com.branerix.component.client.widgets.focus.SimpleFocusChain;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Layout Container with five regions, north, south, east, west and center.
 * Dock sizes can be set by percentage or pixels, as well as individual widget
 * sizes(may be used in WindowLayoutPanel dock). This container can also
 * register a PersonalizationProvider that is informed of the layout.
 */
public class DockLayoutContainer extends ResizeComposite implements ProvidesResize, HasFlexibleWidth, HasFlexibleHeight,
        HasId, FocusChain {

    /**
     * Position used in docking the widget.
     *
     */
    public enum DockPosition {
        WEST, NORTH, EAST, SOUTH, CENTER;
    }

    /**
     * Callback order on load: initDockPanel and initWidget for each border panel, then for the
     * center, then initWidget for each minimized widget, and initialized() after the first layout.
     */
    public interface PersonalizationProvider {
        void initDockPanel(DockPosition position);

        void initWidget(DockPosition position, String name, boolean minimized);

        void initialized();
    }

    /**
     * State kept per added widget. The dock position is updated on every insert, so a minimized
     * widget remembers the panel it came from. The preferred sequence decides where it returns to.
     */
    private static class WidgetData {
        private final Widget m_widget;
        private final String m_title;
        private final String m_name;
        private DockPosition m_dockPosition;
        private int m_preferredSequence;
        private SimpleFocusChain m_focusChain;

        public WidgetData(Widget widget, String title, String name) {
            m_widget = widget;
            m_title = title;
            m_name = name;
        }

        public Widget getWidget() {
            return m_widget;
        }

        public String getTitle() {
            return m_title;
        }

        public String getName() {
            return m_name;
        }

        public DockPosition getDockPosition() {
            return m_dockPosition;
        }

        public void setDockPosition(DockPosition dockPosition) {
            m_dockPosition = dockPosition;
        }

        public int getPreferredSequence() {
            return m_preferredSequence;
        }

        public void setPreferredSequence(int preferredSequence) {
            m_preferredSequence = preferredSequence;
        }

        public SimpleFocusChain getFocusChain() {
            return m_focusChain;
        }

        public void setFocusChain(SimpleFocusChain focusChain) {
            m_focusChain = focusChain;
        }
    }

    /**
     * Interface for the panel that lays out the widgets of a dock panel.
     *
     */
    public interface IsDockPanelChild extends IndexedPanel.ForIsWidget, HasId, RequiresResize, ProvidesResize,
            HasWidgets, IsWidget, FocusChain {
        void insert(Widget widget, String title, Widget minimizeButton, DragData<?> dragData, int beforeIndex);

        void hide();

        void show();

        void selectChild(int index);

        void setVerticalLayout(boolean verticalLayout);

        int getInsertBeforeIndex(int x, int y);

        void setFocusChain(SimpleFocusChain focusChain, int index);
    }

    /**
     * 
     * Used behind the scene to manage docking the widget in a Panel.
     *
     */
    private class DockPanel extends SimplePanel implements DropTarget, RequiresResize, ProvidesResize, IsEmpty {
        private static final String STYLENAME = "DockPanel";
        private static final String DRAGOVER_STYLE = "dragover";

        private final DockPosition m_position;
        private IsDockPanelChild m_dockPanelChild;
        private DockStyle m_dockStyle;
        private boolean m_verticalLayout = false;

        /**
         * Stored without the extension. It stays null until a pixel size is set or the first
         * layout runs.
         */
        private Integer m_preferredPixelSize = null;
        private Integer m_requestedPercentageSize = null;
        private Integer m_minimumPixelSize = null;

        /**
         * Pixels of the empty center's space this panel is showing on top of its preferred size.
         */
        private int m_extendSize = 0;

        private ArrayList<WidgetData> m_widgets = new ArrayList<>();
        /**
         * 0 means there is no saved size to restore when a widget is added again.
         */
        private int m_restoreSize;
        /**
         * Post-incremented, so the first widget added gets -1, the next 0, and so on.
         */
        private int m_nextChildSequence = -1;
        /**
         * Coalesces repeated resize requests into one scheduled onResize.
         */
        private final SingleShotCommand m_resizeCommand = new SingleShotCommand(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                onResize();
            }
        });

        /**
         * Constructor
         * 
         * @param position
         *            Dock position of the Panel.
         */
        public DockPanel(DockPosition position) {
            m_position = position;
            setStylePrimaryName(STYLENAME);
            setDockStyle(DockStyle.TAB);
        }

        /**
         * Only allowed before attach. The content child is rebuilt for the new style and every
         * widget already recorded is inserted into it again. clear() drops the old child first.
         */
        public void setDockStyle(DockStyle style) {
            assert !isAttached();
            if (m_dockStyle != style) {
                clear();
                m_dockStyle = style;
                switch (m_dockStyle) {
                case WINDOW:
                case STATIC_WINDOW:
                    m_dockPanelChild = createWindowLayoutPanel(false);
                    break;
                case PANEL:
                    m_dockPanelChild = createWindowLayoutPanel(true);
                    break;
                default:
                    m_dockPanelChild = createTabPanel();
                }
                m_dockPanelChild.setVerticalLayout(m_verticalLayout);
                m_dockPanelChild.asWidget().setSize("100%", "100%");
                for (WidgetData widgetData : m_widgets) {
                    // -1 appends, which keeps the recorded order.
                    insertChildWidget(widgetData, -1);
                }
                add(m_dockPanelChild);
            }
        }

        private IsDockPanelChild createTabPanel() {
            FlexibleTabPanel tabPanel = new FlexibleTabPanel(false, false);
            if (m_focusManager != null) {
                tabPanel.attachFocusManager(m_focusManager);
            }
            return tabPanel;
        }

        private WindowLayoutPanel createWindowLayoutPanel(boolean hideTitleBars) {
            WindowLayoutPanel panel = new WindowLayoutPanel(hideTitleBars);
            panel.addWindowPanelResizedHandler(new WindowPanelResizedEvent.Handler() {
                @Override
                public void onWindowPanelResized(WindowPanelResizedEvent event) {
                    WidgetData widgetData = findWidget(event.getWidget(), null);
                    if (widgetData != null) {
                        fireDockWidgetResizedEvent(widgetData, event.getSize());
                    }
                }

            });
            return panel;
        }

        /**
         * Minimizes from this panel's own position, using the widget's current index there for the
         * event.
         */
        private void onWidgetMinimizeRequest(WidgetData widgetData) {
            int widgetIndex = m_widgets.indexOf(widgetData);
            if (widgetData != null) {
                moveToMinimizePanel(widgetData, m_position, widgetIndex, true);
            }
        }

        /**
         * Registers this panel as a drop target unless it is static.
         */
        @Override
        public void onAttach() {
            super.onAttach();
            // Static panels take no drops, so they are never registered. onDetach has to apply the
            // same check to keep registration balanced.
            if (!isStaticPanel()) {
                DragDropHandler.getInstance().registerDropTarget(this);
            }
        }

        /**
         * Unregisters this panel as a drop target unless it is static.
         */
        @Override
        public void onDetach() {
            if (!isStaticPanel()) {
                DragDropHandler.getInstance().unregisterDropTarget(this);
            }
            super.onDetach();
        }

        /**
         * Inserts after every widget whose sequence is less than or equal to its own, so among
         * equal sequences the returning widget goes last. Example: sequences 0,1,3 with 2 gives
         * index 2.
         */
        public int insertWidgetAtPreferredSequence(WidgetData widgetData) {
            int index = 0;
            for (WidgetData childData : m_widgets) {
                if (widgetData.getPreferredSequence() < childData.getPreferredSequence()) {
                    break;
                }
                index++;
            }
            return insertWidget(widgetData, index, false);
        }

        /**
         * Insert the widget into the panel.
         * 
         * @param widgetData
         *            The widget to be inserted, and its title.
         * @param beforeIndex
         *            before which index to insert widget, or -1 (append)
         * @return index where the widget was inserted
         */
        public int insertWidget(WidgetData widgetData, int beforeIndex, boolean updatePreferredSequence) {
            int returnIndex;
            // Any index past the end is treated like -1 and appends.
            if (beforeIndex == -1 || beforeIndex > m_widgets.size() - 1) {
                m_widgets.add(widgetData);
                returnIndex = m_widgets.size() - 1;
            } else {
                m_widgets.add(beforeIndex, widgetData);
                returnIndex = beforeIndex;
            }
            widgetData.setDockPosition(m_position);
            insertChildWidget(widgetData, returnIndex);
            // When the first widget comes back into a panel that was emptied, the size saved at
            // removal is restored. Any extension it held then is taken off. Example: restore 686
            // with extend 486 gives a preferred size of 200.
            if (m_widgets.size() == 1 && m_restoreSize > 0) {
                m_preferredPixelSize = m_restoreSize - m_extendSize;
                scheduleLayout();
                m_restoreSize = 0;
            }
            if (updatePreferredSequence) {
                // Renumbers 0..n-1 after a move, so a widget minimized later returns to the slot
                // it had after the move.
                calcPreferredSequence();
            }
            return returnIndex;
        }

        /**
         * PANEL, STATIC_TAB and STATIC_WINDOW get no minimize button, no drag data and no drop
         * registration.
         */
        private boolean isStaticPanel() {
            return m_dockStyle == DockStyle.PANEL || m_dockStyle == DockStyle.STATIC_TAB
                    || m_dockStyle == DockStyle.STATIC_WINDOW;
        }

        private void insertChildWidget(final WidgetData widgetData, int beforeIndex) {
            Button minimizeButton = null;
            DragData<PanelDragData> dragdata = null;
            if (!isStaticPanel()) {
                ImageResource image;
                // Tab headers use the small minimize icon; window title bars use the regular one.
                if (m_dockStyle == DockStyle.TAB) {
                    image = StandardIcons.INSTANCE.icn_minimizeSmall();
                } else {
                    image = StandardIcons.INSTANCE.icn_minimize();
                }
                AsyncResource<Icon> icon = ImageUtils.createIcon(image, ColorScheme.Type.TOOLBAR);
                minimizeButton = new Button(icon);
                Tooltip.setTooltip(minimizeButton, LabelConstants.INSTANCE.Minimize());
                minimizeButton.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        onWidgetMinimizeRequest(widgetData);
                    }
                });
                PanelDragData data = new PanelDragData(this, widgetData);
                // The data type is unique to this container, so tabs can only be dropped within
                // the same container.
                dragdata = new DragData<>(getDataType(), data);
            }
            m_dockPanelChild.insert(widgetData.getWidget(), widgetData.getTitle(), minimizeButton, dragdata,
                    beforeIndex);
            // The focus chain is registered at the same index as the widget so the two stay
            // aligned.
            m_dockPanelChild.setFocusChain(widgetData.getFocusChain(), beforeIndex);
        }

        public void removeWidget(WidgetData widgetData) {
            m_widgets.remove(widgetData);
            m_dockPanelChild.remove(widgetData.getWidget());
            // When the last widget leaves, the current split size is kept for a later restore. The
            // center has no split size of its own, so it records REMOVED_ALL_SIZE.
            if (m_widgets.size() == 0) {
                if (m_position == DockPosition.CENTER) {
                    m_restoreSize = REMOVED_ALL_SIZE;
                } else {
                    m_restoreSize = DockLayoutContainer.this.m_splitPanel.getWidgetSize(this).intValue();
                }
                scheduleLayout();
            }
        }

        public void initPersonalizationProvider() {
            if (m_personalizationProvider != null) {
                m_personalizationProvider.initDockPanel(m_position);
                for (WidgetData widget : m_widgets) {
                    m_personalizationProvider.initWidget(m_position, widget.getName(), false);
                }
            }
        }

        public void scheduleResize() {
            m_resizeCommand.schedule();
        }

        @Override
        public boolean isDropAllowed(String type) {
            // Only drags from this container, tagged with its own data type, are accepted.
            return getDataType().equals(type);
        }

        @Override
        public Widget getDropWidget() {
            return m_dockPanelChild.asWidget();
        }

        @Override
        public void showDropHint(String type, boolean show) {
        }

        @Override
        public void onDragEnter(DragEnterEvent event, DragData<?> data) {
            addStyleDependentName(DRAGOVER_STYLE);
        }

        @Override
        public void onDragOver(DragOverEvent event, DragData<?> data) {
            addStyleDependentName(DRAGOVER_STYLE);
        }

        @Override
        public void onDragLeave(DragLeaveEvent event, DragData<?> data) {
            removeStyleDependentName(DRAGOVER_STYLE);
        }

        @Override
        public void onDrop(DropEvent event, DragData<?> data) {
            Object value = data.getData();
            if (data.getData() instanceof PanelDragData) {
                int beforeIndex = m_dockPanelChild.getInsertBeforeIndex(event.getNativeEvent().getClientX(),
                        event.getNativeEvent().getClientY());
                int newIndex = beforeIndex;
                PanelDragData dragData = (PanelDragData) value;
                IsDockPanelChild sourcePanelChild = dragData.getSourcePanel().m_dockPanelChild;
                int currentIndex = sourcePanelChild.getWidgetIndex(dragData.getWidgetData().getWidget());
                boolean doDrop = true;
                if (dragData.getSourcePanel() == this) {
                    // Dropping a tab onto its own slot or the slot right after it would not move
                    // it, so nothing happens.
                    if (newIndex == currentIndex || (newIndex - 1) == currentIndex) {
                        doDrop = false;
                    }
                    // Removing the widget first shifts later indexes down by one. Example: current
                    // 1, drop before 4 gives a final index of 3.
                    if (currentIndex < newIndex) {
                        newIndex--;
                    }
                }
                if (doDrop) {
                    // The widget is removed from its source before it is inserted, so it is never
                    // in two panels at once. The event reports the index it had before the move.
                    dragData.getSourcePanel().removeWidget(dragData.getWidgetData());
                    int insertIndex = insertWidget(dragData.getWidgetData(), newIndex, true);
                    m_dockPanelChild.selectChild(insertIndex);
                    fireMovedEvent(dragData.getWidgetData(), false, dragData.getSourcePanel().getPosition(),
                            currentIndex, this.m_position, insertIndex);
                }
            }
            // The drag-over style is cleared on every drop, including payloads that are not
            // PanelDragData.
            removeStyleDependentName(DRAGOVER_STYLE);
        }

        private void calcPreferredSequence() {
            int index = 0;
            for (WidgetData widgetData : m_widgets) {
                widgetData.setPreferredSequence(index);
                index++;
            }
        }

        @Override
        public void onResize() {
            if (m_sizesInitialized) {
                int size = -1;
                switch (m_position) {
                case NORTH:
                case SOUTH:
                    size = getOffsetHeight();
                    break;
                case WEST:
                case EAST:
                    size = getOffsetWidth();
                    break;
                default:
                }
                if (size != -1) {
                    // This unboxes m_preferredPixelSize, so it must be set. doLayout sets it for
                    // each border panel before m_sizesInitialized can become true. The center
                    // falls to default with size -1 and never gets here.
                    int previousSize = m_preferredPixelSize;
                    // The extension is taken off so that listeners and restores see only the size
                    // that was configured or dragged.
                    m_preferredPixelSize = Math.max(size - m_extendSize, 0);
                    // The event fires only on an actual change. Before sizes are initialized it
                    // never fires, so the first layout is not reported as a user resize.
                    if (m_preferredPixelSize.intValue() != previousSize) {
                        fireResizedEvent(m_position, m_preferredPixelSize);
                    }
                }
            }
            m_dockPanelChild.onResize();
        }

        public DockPosition getPosition() {
            return m_position;
        }

        @Override
        public boolean isEmpty() {
            return m_widgets.isEmpty();
        }

        /**
         * foundIndex may be null. If given, it is written only when the widget is found. Widgets
         * are matched by identity.
         */
        public WidgetData findWidget(Widget childWidget, int[] foundIndex) {
            int i = 0;
            for (WidgetData widgetData : m_widgets) {
                if (widgetData.getWidget() == childWidget) {
                    if (foundIndex != null) {
                        foundIndex[0] = i;
                    }
                    return widgetData;
                }
                i++;
            }
            return null;
        }

        public Integer getPreferredPixelSize() {
            return m_preferredPixelSize;
        }

        public void setPreferredPixelSize(Integer preferredSize) {
            this.m_preferredPixelSize = preferredSize;
        }

        public Integer getRequestedPercentageSize() {
            return m_requestedPercentageSize;
        }

        public void setRequestedPercentageSize(Integer requestedPercentageSize) {
            this.m_requestedPercentageSize = requestedPercentageSize;
        }

        public Integer getMinSize() {
            return m_minimumPixelSize;
        }

        public void setMinSize(int size) {
            this.m_minimumPixelSize = size;
        }

        public void setRestoreSize(int size) {
            this.m_restoreSize = size;
        }

        public int getRestoreSize() {
            return m_restoreSize;
        }

        public void setExtendSize(int size) {
            this.m_extendSize = size;
        }

        public void setId(String id) {
            // Ids are derived from the container id and the position, e.g. "main" gives
            // "main-WEST" and "main-WEST-tabpanel".
            getElement().setId(id + "-" + m_position);
            m_dockPanelChild.setId(id + "-" + m_position + "-tabpanel");
        }

        public void setVerticalLayout(boolean verticalLayout) {
            m_verticalLayout = verticalLayout;
            m_dockPanelChild.setVerticalLayout(m_verticalLayout);
        }

        public void setWidgetPixelSize(Widget child, int size) {
            // Only window-style children support a pixel size; for tab panels this does nothing.
            if (m_dockPanelChild instanceof WindowLayoutPanel) {
                ((WindowLayoutPanel) m_dockPanelChild).setWidgetPixelSize(child, size);
            }
        }

        public int getNextChildSequence() {
            return this.m_nextChildSequence++;
        }

        public void setFocusChain(WidgetData widgetData, int index, SimpleFocusChain focusChain) {
            widgetData.setFocusChain(focusChain);
            m_dockPanelChild.setFocusChain(focusChain, index);
        }

        public FocusChain getFocusChain() {
            return m_dockPanelChild;
        }
    }

    /**
     * Panel that used to display minimized widgets.
     */
    private class MinimizePanel extends Composite implements IndexedPanel {
        private final Toolbar m_toolbar;
        private final ArrayList<WidgetData> m_widgets = new ArrayList<>();

        public MinimizePanel() {
            ToolbarContainer toolbarContainer = new ToolbarContainer();
            m_toolbar = new Toolbar();
            toolbarContainer.add(m_toolbar);
            initWidget(toolbarContainer);
        }

        public void addWidget(final WidgetData widgetData, final DockPosition fromPosition) {
            ImageResource image = StandardIcons.INSTANCE.icn_maximize();
            AsyncResource<Icon> icon = ImageUtils.createIcon(image, ColorScheme.Type.TOOLBAR);
            Button button = new Button(icon);
            button.setText(widgetData.getTitle());
            Tooltip.setTooltip(button, LabelConstants.INSTANCE.Maximize());
            button.addClickHandler(new ClickHandler() {
                @Override
                public void onClick(ClickEvent event) {
                    // Restores to the position the widget was minimized from.
                    moveFromMinimizePanel(widgetData, fromPosition, true);
                }
            });
            m_toolbar.add(button);
            m_widgets.add(widgetData);
        }

        public void initPersonalizationProvider() {
            if (m_personalizationProvider != null) {
                for (WidgetData widgetData : m_widgets) {
                    m_personalizationProvider.initWidget(widgetData.getDockPosition(), widgetData.getName(), true);
                }
            }
        }

        public WidgetData findWidget(Widget childWidget) {
            for (WidgetData widgetData : m_widgets) {
                if (widgetData.getWidget() == childWidget) {
                    return widgetData;
                }
            }
            return null;
        }

        @Override
        public Widget getWidget(int index) {
            return m_widgets.get(index).getWidget();
        }

        @Override
        public int getWidgetCount() {
            return m_widgets.size();
        }

        @Override
        public int getWidgetIndex(Widget child) {
            int i = 0;
            for (WidgetData widgetData : m_widgets) {
                if (widgetData.getWidget() == child) {
                    return i;
                }
                i++;
            }
            return -1;
        }

        @Override
        public boolean remove(int index) {
            // ArrayList.get throws for an index out of range and does not return null.
            WidgetData widgetData = m_widgets.get(index);
            if (widgetData != null) {
                return remove(widgetData);
            }
            return false;
        }

        public boolean remove(WidgetData widgetData) {
            int i = 0;
            for (WidgetData data : m_widgets) {
                if (data == widgetData) {
                    // Toolbar index i matches list index i, which is how the button for this
                    // widget is found.
                    Widget button = m_toolbar.getWidget(i);
                    if (button != null) {
                        m_toolbar.remove(button);
                    }
                    m_widgets.remove(widgetData);
                    return true;
                }
                i++;
            }
            return false;
        }
    }

    /**
     * Drag payload naming the source panel, so a drop can remove the widget from where it came
     * from.
     */
    private static class PanelDragData {
        private final DockPanel m_sourcePanel;
        private final WidgetData m_widgetData;

        public PanelDragData(DockPanel source, WidgetData widgetData) {
            m_sourcePanel = source;
            m_widgetData = widgetData;
        }

        public DockPanel getSourcePanel() {
            return m_sourcePanel;
        }

        public WidgetData getWidgetData() {
            return m_widgetData;
        }
    }

    /**
     * Used to control the splitterSizes and hide splitter for center dock
     * 
     *
     */
    private static class NestedSplitPanel extends SplitLayoutPanelEx {
        public NestedSplitPanel() {
            super(4);
        }

        /**
         * Hides or shows the splitter associated with the child.
         */
        public void setSplitterHidden(Widget child, boolean hidden) {
            Widget splitter = getAssociatedSplitter(child);
            if (splitter != null) {
                splitter.setVisible(!hidden);
            }
        }

        /**
         * Returns the splitter following the child widget, or null.
         */
        private Widget getAssociatedSplitter(Widget child) {
            // The splitter is taken to be the split panel child right after the widget. The last
            // child has none, and null comes back.
            int idx = getWidgetIndex(child);
            if (idx > -1 && idx < getWidgetCount() - 1) {
                Widget splitter = getWidget(idx + 1);
                return splitter;
            }
            return null;
        }
    }

    /**
     * Defines Dock style.
     * 
     * <br>
     * Tab: tabs that can be dragged and minimized.<br>
     * Window: widgets in resizable windows.<br>
     * Panel: windows without title bars.<br>
     * The static styles and Panel allow no dragging or minimizing.
     * 
     */
    public enum DockStyle {
        TAB, WINDOW, PANEL, STATIC_TAB, STATIC_WINDOW
    }

    /**
     * Border panel size used when inserting in onLoad, until doLayout sets real sizes.
     */
    private static final int DEFAULT_PANEL_SIZE = 50;
    /**
     * Pixel size kept by an empty panel. It is also taken off the space that an empty center hands
     * to a side panel.
     */
    private static final int REMOVED_ALL_SIZE = 6;

    private static final String STYLENAME = "DockLayoutContainer";

    private final HeaderLayoutPanel m_topPanel;
    private final NestedSplitPanel m_splitPanel;
    private DockPanel m_centerPanel;
    private final ArrayList<DockPanel> m_borderPanels = new ArrayList<>();

    private final MinimizePanel m_minimizePanel = new MinimizePanel();
    private final HashMap<String, Widget> m_widgetsByName = new HashMap<>();
    private boolean m_loaded;
    private PersonalizationProvider m_personalizationProvider;
    private boolean m_sizesInitialized = false;
    private final String m_dataType;
    private final AbstractFocusManager m_focusManager;

    /**
     * Static counter behind the unique drag data type of each instance.
     */
    private static int s_count;

    private final SingleShotCommand m_layoutCmd = new SingleShotCommand(new Scheduler.ScheduledCommand() {
        @Override
        public void execute() {
            doLayout();
        }
    });

    private final SingleShotCommand m_saveInitialSizeCommand = new SingleShotCommand(new Scheduler.ScheduledCommand() {
        @Override
        public void execute() {
            initPersonalizationProviderSizes();
        }
    });

    /**
     * Constructor.
     */
    public DockLayoutContainer() {
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param focusManager
     *            focus manager if container will be rendered within a focus
     *            manager context (tabpanels) otherwise null.
     */
    public DockLayoutContainer(AbstractFocusManager focusManager) {
        // focusManager may be null. Tab panels are then created without one.
        m_focusManager = focusManager;
        m_topPanel = new HeaderLayoutPanel();
        m_splitPanel = new NestedSplitPanel();
        m_splitPanel.setSize("100%", "100%");
        m_topPanel.setContentWidget(m_splitPanel);

        initWidget(m_topPanel);
        addStyleName(STYLENAME);

        // Unique per instance, e.g. "application/DockLayoutContainer-0" for the first container
        // created.
        m_dataType = "application/DockLayoutContainer-" + getNextId();

    }

    private static int getNextId() {
        return s_count++;
    }

    /**
     * Add a widget to the north section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     */
    @UiChild
    public void addNorth(Widget widget, String title, String name) {
        addNorth(widget, title, name, false);
    }

    /**
     * Add a widget to the north section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    @UiChild
    public void addNorth(Widget widget, String title, String name, boolean minimized) {
        addWidget(DockPosition.NORTH, widget, title, name, minimized);
    }

    /**
     * Add a widget to the east section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     */
    @UiChild
    public void addEast(Widget widget, String title, String name) {
        addEast(widget, title, name, false);
    }

    /**
     * Add a widget to the east section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    @UiChild
    public void addEast(Widget widget, String title, String name, boolean minimized) {
        addWidget(DockPosition.EAST, widget, title, name, minimized);
    }

    /**
     * Add a widget to the south section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     */
    @UiChild
    public void addSouth(Widget widget, String title, String name) {
        addSouth(widget, title, name, false);
    }

    /**
     * Add a widget to the south section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    @UiChild
    public void addSouth(Widget widget, String title, String name, boolean minimized) {
        addWidget(DockPosition.SOUTH, widget, title, name, minimized);
    }

    /**
     * Add a widget to the west section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     */
    @UiChild
    public void addWest(Widget widget, String title, String name) {
        addWest(widget, title, name, false);
    }

    /**
     * Add a widget to the west section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    @UiChild
    public void addWest(Widget widget, String title, String name, boolean minimized) {
        addWidget(DockPosition.WEST, widget, title, name, minimized);
    }

    /**
     * Add a widget to the Center section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     */
    @UiChild
    public void addCenter(Widget widget, String title, String name) {
        addCenter(widget, title, name, false);
    }

    /**
     * Add a widget to the Center section by using UIBinder.
     * 
     * @param widget
     *            The widget to add
     * @param title
     *            The title of the widget (used by tab panels etc.)
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    @UiChild
    public void addCenter(Widget widget, String title, String name, boolean minimized) {
        addWidget(DockPosition.CENTER, widget, title, name, minimized);
    }

    /**
     * Set the north section size by using UIBinder.
     * 
     * @param size
     *            The preferred size in px or %. i.e. 250px or 20%
     */
    public void setNorthSize(String size) {
        setPanelSize(DockPosition.NORTH, size);
    }

    /**
     * Set the south section size by using UIBinder.
     * 
     * @param size
     *            The preferred size in px or %. i.e. 250px or 20%
     */
    public void setSouthSize(String size) {
        setPanelSize(DockPosition.SOUTH, size);
    }

    /**
     * Set the east section size by using UIBinder.
     * 
     * @param size
     *            The preferred size in px or %. i.e. 250px or 20%
     */
    public void setEastSize(String size) {
        setPanelSize(DockPosition.EAST, size);
    }

    /**
     * Set the west section size by using UIBinder.
     * 
     * @param size
     *            The preferred size in px or %. i.e. 250px or 20%
     */
    public void setWestSize(String size) {
        setPanelSize(DockPosition.WEST, size);
    }

    private DockPosition rtlPosition(DockPosition position) {
        if (LocaleInfo.getCurrentLocale().isRTL()) {
            if (position == DockPosition.WEST) {
                return DockPosition.EAST;
            } else if (position == DockPosition.EAST) {
                return DockPosition.WEST;
            }
        }
        return position;
    }

    /**
     * Adds a widget to the Panel at the specified position.
     * 
     * @param position
     *            the position of widget in the container.
     * @param widget
     *            The widget to add.
     * @param title
     *            The title used in DockStyle.TAB(panel) style.
     * 
     * @param name
     *            The name for registration and personalization
     * @param minimized
     *            If true widget is placed in the minimized state
     */
    public void addWidget(DockPosition position, Widget widget, String title, String name, boolean minimized) {
        // Widgets may only be added before attach; panels are placed into the split panel only on
        // the first onLoad.
        assert (!isAttached());
        // In right-to-left locales WEST and EAST swap, so callers give logical positions.
        position = rtlPosition(position);
        DockPanel panel = getOrCreatePanel(position);
        WidgetData widgetData = new WidgetData(widget, title, name);
        widgetData.setDockPosition(position);
        // The sequence is taken even for widgets added minimized, so they return in the order they
        // were added.
        widgetData.setPreferredSequence(panel.getNextChildSequence());
        // A second widget with the same name replaces the first in this map; the first can then no
        // longer be reached by name.
        m_widgetsByName.put(name, widget);

        if (minimized) {
            addToMinimizePanel(widgetData, position);
        } else {
            panel.insertWidget(widgetData, -1, false);
        }
    }

    /**
     * Adds a widget to the Panel in the default state at specified position.
     * 
     * @param position
     *            the position of widget in the container.
     * @param widget
     *            The widget to add.
     * @param title
     *            The title used in DockStyle.TAB(panel) style.
     * 
     * @param name
     *            The name for registration and personalization
     */
    public void addWidget(DockPosition position, Widget widget, String title, String name) {
        addWidget(position, widget, title, name, false);
    }

    /**
     * Adds a widget to the Panel in the default state at specified position.
     * 
     * @param position
     *            the position of widget in the container.
     * @param widget
     *            The widget to add.
     * @param title
     *            The title used in DockStyle.TAB(panel) style.
     * 
     * @param name
     *            The name for registration and personalization
     */
    public void addWidget(DockPosition position, Widget widget, HasText title, String name) {
        // The title text is read once here; later changes to the HasText are not shown.
        addWidget(position, widget, title.getText(), name);
    }

    /**
     * Move the widget to a new position in the container by specifying the
     * associated name.
     * 
     * @param name
     *            The name used in addWidget().
     * @param toPosition
     *            the position of widget in the container.
     * @param beforeIndex
     *            before which index to insert widget, or -1
     * @param fireEvent
     *            if true then DockWidgetMovedEvent is fired.
     */
    public void moveWidget(String name, DockPosition toPosition, int beforeIndex, boolean fireEvent) {
        // Unknown names are ignored. The target panel must already exist, because it is not
        // created here. A minimized widget is restored to toPosition, not to the position it was
        // minimized from.
        Widget widget = m_widgetsByName.get(name);
        if (widget == null) {
            return;
        }
        DockPanel toPanel = getDockPanel(toPosition);
        if (toPanel != null) {
            DockPanel[] fromPanel = new DockPanel[1];
            int[] fromIndex = new int[1];
            WidgetData widgetData = findWidget(widget, fromPanel, fromIndex);
            if (widgetData == null) {
                widgetData = m_minimizePanel.findWidget(widget);
                if (widgetData != null) {
                    moveFromMinimizePanel(widgetData, toPosition, fireEvent);
                }
            } else {
                boolean moved = false;
                int newIndex = -1;
                // A move to another panel always happens. Within the same panel, -1 or the
                // widget's current index means no move and no event.
                if (toPanel != fromPanel[0]) {
                    fromPanel[0].removeWidget(widgetData);
                    newIndex = toPanel.insertWidget(widgetData, beforeIndex, true);
                    moved = true;
                } else if (beforeIndex != -1 && beforeIndex != fromIndex[0]) {
                    // Same shift as for drops: a forward move inside one panel needs the index
                    // adjusted by one for the removal. Unlike onDrop, a target one past the
                    // current index is still carried out here.
                    if (fromIndex[0] < beforeIndex) {
                        beforeIndex--;
                    }
                    fromPanel[0].removeWidget(widgetData);
                    newIndex = toPanel.insertWidget(widgetData, beforeIndex, true);
                    moved = true;
                }
                if (moved && fireEvent) {
                    fireMovedEvent(widgetData, false, fromPanel[0].getPosition(), fromIndex[0], toPanel.getPosition(),
                            newIndex);
                }
            }
        }
    }

    /**
     * Minimize the widget of the container by specifying the associated name.
     * 
     * @param name
     *            The name used in addWidget().
     * @param fireEvent
     *            if true then DockWidgetMovedEvent is fired.
     */
    public void minimizeWidget(String name, boolean fireEvent) {
        Widget widget = m_widgetsByName.get(name);
        if (widget != null) {
            minimizeWidget(widget, fireEvent);
        }
    }

    /**
     * Minimize the widget of the container.
     * 
     * @param widget
     *            The widget to be minimized.
     * @param fireEvent
     *            if true then DockWidgetMovedEvent is fired.
     */
    public void minimizeWidget(Widget widget, boolean fireEvent) {
        // A widget that is already minimized, or not found in any panel, is left alone.
        if (m_minimizePanel.findWidget(widget) == null) {
            DockPanel[] fromPanel = new DockPanel[1];
            int[] fromIndex = new int[1];
            WidgetData widgetData = findWidget(widget, fromPanel, fromIndex);
            if (widgetData != null) {
                moveToMinimizePanel(widgetData, fromPanel[0].getPosition(), fromIndex[0], fireEvent);
            }
        }
    }

    /**
     * Maximize the widget by specifying the associated name if minimized.
     * 
     * @param name
     *            The name used in addWidget().
     * @param fireEvent
     *            if true then DockWidgetMovedEvent is fired.
     */
    public void maximizeWidget(String name, boolean fireEvent) {
        Widget widget = m_widgetsByName.get(name);
        if (widget != null) {
            maximizeWidget(widget, fireEvent);
        }
    }

    /**
     * Maximize the widget if minimized.
     * 
     * @param widget
     *            The widget to be maximized.
     * @param fireEvent
     *            if true then DockWidgetMovedEvent is fired.
     */
    public void maximizeWidget(Widget widget, boolean fireEvent) {
        WidgetData widgetData = m_minimizePanel.findWidget(widget);
        // Restores to the position stored when the widget was minimized. Widgets that are not
        // minimized are ignored.
        if (widgetData != null) {
            moveFromMinimizePanel(widgetData, widgetData.getDockPosition(), fireEvent);
        }
    }

    /**
     * Set the widget size if residing in a WindowLayoutPanel, by specifying the
     * associated name.
     * 
     * @param name
     *            The name used in addWidget().
     * @param size
     *            The size specified in pixels.
     */
    public void setWidgetPixelSize(String name, int size) {
        Widget widget = m_widgetsByName.get(name);
        if (widget != null) {
            setWidgetPixelSize(widget, size);
        }
    }

    /**
     * Set the widget size if residing in a WindowLayoutPanel.
     * 
     * @param widget
     *            The widget to change the size of.
     * @param size
     *            The size specified in pixels.
     */
    public void setWidgetPixelSize(Widget widget, int size) {
        DockPanel[] fromPanel = new DockPanel[1];
        int[] fromIndex = new int[1];
        WidgetData widgetData = findWidget(widget, fromPanel, fromIndex);
        if (widgetData != null) {
            fromPanel[0].setWidgetPixelSize(widget, size);
        }
    }

    /**
     * Set the focus chain for the specified widget by specifying the
     * associated name.
     * 
     * @param name
     *            The name used in addWidget().
     * @param focusChain
     */
    public void setWidgetFocusChain(String name, SimpleFocusChain focusChain) {
        Widget widget = m_widgetsByName.get(name);
        if (widget != null) {
            setWidgetFocusChain(widget, focusChain);
        }
    }

    /**
     * Set the focus chain for the specified widget.
     * 
     * @param widget
     *            The widget to change focus chain of.
     * @param focusChain
     */
    public void setWidgetFocusChain(Widget widget, SimpleFocusChain focusChain) {
        DockPanel[] fromPanel = new DockPanel[1];
        int[] fromIndex = new int[1];
        WidgetData widgetData = findWidget(widget, fromPanel, fromIndex);
        if (widgetData != null) {
            fromPanel[0].setFocusChain(widgetData, fromIndex[0], focusChain);
        } else {
            // A minimized widget only stores the chain. It is registered with a panel when the
            // widget is inserted again.
            widgetData = m_minimizePanel.findWidget(widget);
            if (widgetData != null) {
                widgetData.setFocusChain(focusChain);
            }
        }
    }

    /**
     * Sets the initial size of the dock panel specified. The size is given in
     * pixels like '50px' or as a percent like '50%'; other values are
     * ignored. If the position is CENTER no action is taken
     */
    public void setPanelSize(DockPosition position, String size) {
        // "250px" gives 250 pixels and "20%" gives 20 percent. Other suffixes and non-numeric
        // values are ignored. A null size throws.
        try {
            if (size.endsWith("%")) {
                setDockPanelPercentageSize(position, Integer.parseInt(size.substring(0, size.length() - 1)));
            } else if (size.endsWith("px")) {
                setDockPanelPixelSize(position, Integer.parseInt(size.substring(0, size.length() - 2)));
            }
        } catch (NumberFormatException e) {
            // invalid
        }
    }

    /**
     * Sets the initial size of the dock panel specified. Can not be
     * called when LayoutPanel is loaded. If the position is CENTER no action is
     * taken
     */
    public void setDockPanelPercentageSize(DockPosition position, int size) {
        // With assertions disabled, CENTER is silently ignored.
        assert position != DockPosition.CENTER;
        assert (!isAttached());
        position = rtlPosition(position);
        if (position != DockPosition.CENTER) {
            DockPanel panel = getOrCreatePanel(position);
            panel.setRequestedPercentageSize(size);
        }
    }

    /**
     * Sets the initial size of the dock panel specified. Will create the
     * dock panel for this position.
     * 
     * If the position is CENTER no action is taken
     */
    public void setDockPanelPixelSize(DockPosition position, int size) {
        // Unlike the other size setters this also works after attach, and then it triggers a new
        // layout. Before attach, the layout from onLoad uses the value.
        assert position != DockPosition.CENTER;
        position = rtlPosition(position);
        if (position != DockPosition.CENTER) {
            DockPanel panel = getOrCreatePanel(position);
            panel.setPreferredPixelSize(size);
            if (isAttached()) {
                scheduleLayout();
            }
        }
    }

    /**
     * Sets the initial size of the dock panel specified. Will not create the
     * dock panel for this position.
     * 
     * @param position
     * @param size
     */
    void setDockPanelPixelSizeNoCreate(DockPosition position, int size) {
        // Only changes panels that already exist, so no empty panel appears as a side effect.
        DockPanel panel = getDockPanel(rtlPosition(position));
        if (panel != null) {
            setDockPanelPixelSize(position, size);
        }
    }

    /**
     * Sets the minimum size of the dock panel specified. Can not be
     * called when LayoutPanel is loaded. If the position is CENTER no action is
     * taken
     */
    public void setDockPanelMinSize(DockPosition position, int size) {
        assert position != DockPosition.CENTER;
        assert !isAttached();
        position = rtlPosition(position);
        if (position != DockPosition.CENTER) {
            DockPanel panel = getOrCreatePanel(position);
            panel.setMinSize(size);
        }
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setDockPanelStyle(DockPosition position, DockStyle style) {
        assert (!isAttached());
        position = rtlPosition(position);
        DockPanel panel = getOrCreatePanel(position);
        panel.setDockStyle(style);
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setNorthStyle(DockStyle style) {
        setDockPanelStyle(DockPosition.NORTH, style);
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setEastStyle(DockStyle style) {
        setDockPanelStyle(DockPosition.EAST, style);
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setSouthStyle(DockStyle style) {
        setDockPanelStyle(DockPosition.SOUTH, style);
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setWestStyle(DockStyle style) {
        setDockPanelStyle(DockPosition.WEST, style);
    }

    /**
     * Sets the DockStyle of the dock panel specified. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setCenterStyle(DockStyle style) {
        setDockPanelStyle(DockPosition.CENTER, style);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setDockPanelVerticalLayout(DockPosition position, boolean set) {
        assert (!isAttached());
        position = rtlPosition(position);
        DockPanel panel = getOrCreatePanel(position);
        panel.setVerticalLayout(set);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setNorthVerticalLayout(boolean set) {
        setDockPanelVerticalLayout(DockPosition.NORTH, set);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setEastVerticalLayout(boolean set) {
        setDockPanelVerticalLayout(DockPosition.EAST, set);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setSouthVerticalLayout(boolean set) {
        setDockPanelVerticalLayout(DockPosition.SOUTH, set);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setWestVerticalLayout(boolean set) {
        setDockPanelVerticalLayout(DockPosition.WEST, set);
    }

    /**
     * Sets the Vertical Layout style of the dock panel tabs. Can not be called
     * when LayoutPanel is loaded.
     */
    public void setCenterVerticalLayout(boolean set) {
        setDockPanelVerticalLayout(DockPosition.CENTER, set);
    }

    /**
     * Adds a DockWidgetMovedEvent handler.
     */
    public HandlerRegistration addDockWidgetMovedHandler(DockWidgetMovedEvent.Handler handler) {
        return addHandler(handler, DockWidgetMovedEvent.getType());
    }

    /**
     * Adds a DockWidgetResizedEvent handler.
     */
    public HandlerRegistration addDockWidgetResizedHandler(DockWidgetResizedEvent.Handler handler) {
        return addHandler(handler, DockWidgetResizedEvent.getType());
    }

    /**
     * Adds a DockPanelResizedEvent handler.
     */
    public HandlerRegistration addDockPanelResizedHandler(DockPanelResizedEvent.Handler handler) {
        return addHandler(handler, DockPanelResizedEvent.getType());
    }

    public PersonalizationProvider getPersonalizationProvider() {
        return m_personalizationProvider;
    }

    /**
     * Sets the PersonalizationProvider that is informed of the dock panels and
     * widgets when the container is loaded. Can not be called when
     * LayoutPanel is loaded.
     */
    public void setPersonalizationProvider(PersonalizationProvider personalizationProvider) {
        assert (!isAttached());
        m_personalizationProvider = personalizationProvider;
    }

    @Override
    public boolean hasControl(Focusable control) {
        return getTopFocusChain().hasControl(control);
    }

    @Override
    public Focusable getFirstControl() {
        return getTopFocusChain().getFirstControl();
    }

    @Override
    public Focusable getLastControl() {
        return getTopFocusChain().getLastControl();
    }

    @Override
    public Focusable getControlAfter(Focusable control) {
        return getTopFocusChain().getControlAfter(control);
    }

    @Override
    public Focusable getControlBefore(Focusable control) {
        return getTopFocusChain().getControlBefore(control);
    }

    /**
     * Rebuilt on each call, with tab order west, north, east, center, south regardless of RTL.
     */
    private SimpleFocusChain getTopFocusChain() {
        SimpleFocusChain chain = new SimpleFocusChain();
        DockPosition[] positions = new DockPosition[] { DockPosition.WEST, DockPosition.NORTH, DockPosition.EAST,
                DockPosition.CENTER, DockPosition.SOUTH };
        for (DockPosition position : positions) {
            DockPanel panel = getDockPanel(position);
            if (panel != null) {
                chain.addChain(panel.getFocusChain());
            }
        }
        return chain;
    }

    @Override
    public String getId() {
        return getElement().getId();
    }

    @Override
    public void setId(String id) {
        // Panels created later get this id in getOrCreatePanel.
        getElement().setId(id);
        for (DockPanel panel : m_borderPanels) {
            panel.setId(id);
        }
        if (m_centerPanel != null) {
            m_centerPanel.setId(id);
        }
    }

    /**
     * foundPanel and foundIndex are one-element output arrays, written only when the widget is
     * found. Border panels are searched before the center.
     */
    private WidgetData findWidget(Widget childWidget, DockPanel[] foundPanel, int[] foundIndex) {
        for (DockPanel panel : m_borderPanels) {
            WidgetData widgetData = panel.findWidget(childWidget, foundIndex);
            if (widgetData != null) {
                foundPanel[0] = panel;
                return widgetData;
            }
        }
        if (m_centerPanel != null) {
            WidgetData widgetData = m_centerPanel.findWidget(childWidget, foundIndex);
            if (widgetData != null) {
                foundPanel[0] = m_centerPanel;
                return widgetData;
            }
        }
        return null;
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // onLoad runs again on every re-attach, but the panels may be inserted into the split
        // panel only once.
        if (!m_loaded) {
            m_loaded = true;
            for (DockPanel panel : m_borderPanels) {
                // Border panels go in in creation order, the first getOrCreatePanel call per
                // position, and this order decides their nesting. DEFAULT_PANEL_SIZE only holds
                // until doLayout sets real sizes.
                m_splitPanel.insert(panel, toDirection(panel.getPosition()), DEFAULT_PANEL_SIZE, null);
                panel.initPersonalizationProvider();
            }
            if (m_centerPanel != null) {
                // The center must be added after all border panels, since it takes the remaining
                // space.
                m_splitPanel.add(m_centerPanel);
                m_centerPanel.initPersonalizationProvider();
            }
            // The provider is told about docked widgets panel by panel, then about minimized
            // widgets, and initialized() follows only after the first layout.
            m_minimizePanel.initPersonalizationProvider();
            if (m_personalizationProvider != null) {
                // The dock stays hidden while the provider may still rearrange it, so the default
                // layout is not seen.
                hide();
            }

            scheduleLayout();
        }
    }

    // Hides the dock while the personalization provider initializes; show()
    // makes it visible again once the sizes are initialized.
    private void hide() {
        // CSS visibility hidden keeps the element's box, so doLayout can still measure offset
        // sizes while the dock is hidden.
        m_splitPanel.getElement().getStyle().setVisibility(Style.Visibility.HIDDEN);
        for (DockPanel panel : m_borderPanels) {
            panel.m_dockPanelChild.hide();
        }
        if (m_centerPanel != null) {
            m_centerPanel.m_dockPanelChild.hide();
        }
    }

    private void show() {
        m_splitPanel.getElement().getStyle().setVisibility(Style.Visibility.VISIBLE);
        for (DockPanel panel : m_borderPanels) {
            panel.m_dockPanelChild.show();
        }
        if (m_centerPanel != null) {
            m_centerPanel.m_dockPanelChild.show();
        }
    }

    /**
     * Creation order fixes a panel's place in m_borderPanels and with it the nesting of the
     * layout.
     */
    private DockPanel getOrCreatePanel(DockPosition position) {
        DockPanel panel = getDockPanel(position);
        if (panel == null) {
            panel = new DockPanel(position);
            String id = getId();
            if (id != null && !id.isEmpty()) {
                panel.setId(id);
            }
            if (position == DockPosition.CENTER) {
                m_centerPanel = panel;
            } else {
                m_borderPanels.add(panel);
            }
        }
        return panel;
    }

    private DockPanel getDockPanel(DockPosition position) {
        if (position == DockPosition.CENTER) {
            return m_centerPanel;
        }
        for (DockPanel panel : m_borderPanels) {
            if (panel.getPosition() == position) {
                return panel;
            }
        }
        return null;
    }

    private void scheduleLayout() {
        m_layoutCmd.schedule();
    }

    /**
     * Lays out the border panels in two passes, first the width of west and east, then the height
     * of north and south. If the split panel has no size yet (not rendered, or inside a hidden
     * parent), the layout is scheduled again instead of working from zero sizes.
     */
    private void doLayout() {
        int width = m_splitPanel.getOffsetWidth();
        int height = m_splitPanel.getOffsetHeight();
        if (width == 0 || height == 0) {
            scheduleLayout();
        } else {
            DockPanel west = getDockPanel(DockPosition.WEST);
            DockPanel east = getDockPanel(DockPosition.EAST);
            DockPanel north = getDockPanel(DockPosition.NORTH);
            DockPanel south = getDockPanel(DockPosition.SOUTH);

            int splitterSize = m_splitPanel.getSplitterSize();

            if (west != null) {
                width -= splitterSize;
            }
            if (east != null) {
                width -= splitterSize;
            }
            boolean emptyCenter = m_centerPanel == null || m_centerPanel.isEmpty();

            int sizeWest = getPreferredPanelSize(west, width);
            int sizeEast = getPreferredPanelSize(east, width);

            int extendSize = 0;

            if (emptyCenter) {
                if (canUseCenterWidth()) {
                    // With an empty center, the width the center would have had goes to the first
                    // non-empty side panel. Example: width 1000, splitter 4, both sides present
                    // gives 992; west 200 and east 300 leave 992 - 200 - 300 - 6 = 486 extra, so
                    // west is set to 686.
                    extendSize = width - sizeWest - sizeEast - REMOVED_ALL_SIZE;
                }
            }
            // West is sized before east, so a non-empty west takes the extension and east gets 0.
            // If west is empty, the extension passes on to east.
            extendSize = setPanelSize(west, sizeWest, extendSize, width);
            extendSize = setPanelSize(east, sizeEast, extendSize, width);

            if (north != null) {
                height -= splitterSize;
            }
            if (south != null) {
                height -= splitterSize;
            }

            int sizeNorth = getPreferredPanelSize(north, height);
            int sizeSouth = getPreferredPanelSize(south, height);
            // The extension from the width pass must not carry into the height pass.
            extendSize = 0;
            if (emptyCenter) {
                if (canUseCenterHeight()) {
                    extendSize = height - sizeNorth - sizeSouth - REMOVED_ALL_SIZE;
                }
            }
            extendSize = setPanelSize(north, sizeNorth, extendSize, height);
            extendSize = setPanelSize(south, sizeSouth, extendSize, height);

            if (m_centerPanel != null) {
                m_splitPanel.setSingleSplitterForCenter(m_centerPanel.m_widgets.size() == 0);
                m_centerPanel.onResize();
            }
            if (!m_sizesInitialized) {
                // Runs only after the first successful layout, and only once, because the command
                // sets m_sizesInitialized.
                m_saveInitialSizeCommand.schedule();
            }
        }
    }

    /**
     * Sets one panel's split size and returns the extension still unused. A non-empty panel takes
     * the whole extension and returns 0. An empty panel keeps only its own size and hands the
     * extension on.
     */
    private int setPanelSize(DockPanel dockPanel, int size, int extendSize, int availSize) {
        if (dockPanel != null) {
            // A panel that is empty before the first layout has nothing to restore yet. Its
            // configured size is saved here so that adding its first widget can bring that size
            // back, e.g. 20% of 992 gives 198.
            if (!m_sizesInitialized && dockPanel.isEmpty() && dockPanel.getRestoreSize() == 0) {
                // hidden before any widget was added save the size prior to
                // hiding
                int restoreSize = 0;
                if (dockPanel.getPreferredPixelSize() != null) {
                    restoreSize = dockPanel.getPreferredPixelSize();
                } else if (dockPanel.getRequestedPercentageSize() != null) {
                    restoreSize = (dockPanel.getRequestedPercentageSize() * availSize) / 100;
                }
                dockPanel.setRestoreSize(restoreSize);
            }
            // The preferred size never includes the extension; the extension is stored separately
            // so onResize can subtract it again.
            dockPanel.setPreferredPixelSize(size);
            int useExtendSize = 0;
            if (!dockPanel.isEmpty()) {
                useExtendSize = extendSize;
                extendSize = 0;
            }
            dockPanel.setExtendSize(useExtendSize);
            m_splitPanel.setWidgetSize(dockPanel, size + useExtendSize);

            if (dockPanel.getMinSize() != null) {
                m_splitPanel.setWidgetMinSize(dockPanel, dockPanel.getMinSize());
            }

            // An empty panel keeps a strip of REMOVED_ALL_SIZE pixels but shows no splitter, so it
            // cannot be dragged.
            m_splitPanel.setSplitterHidden(dockPanel, dockPanel.isEmpty());
            dockPanel.scheduleResize();
        }
        return extendSize;
    }

    /**
     * An empty panel gets REMOVED_ALL_SIZE. Otherwise the pixel size wins over the percentage,
     * which is taken from the space left after splitters, with integer division (25% of 990 gives
     * 247). A panel with neither setting, or no panel, gives 0.
     */
    private int getPreferredPanelSize(DockPanel dockPanel, int availSize) {
        int size = 0;
        if (dockPanel != null) {
            if (dockPanel.isEmpty()) {
                size = REMOVED_ALL_SIZE;
            } else {
                if (dockPanel.getPreferredPixelSize() != null) {
                    size = dockPanel.getPreferredPixelSize();
                } else if (dockPanel.getRequestedPercentageSize() != null) {
                    size = (dockPanel.getRequestedPercentageSize() * availSize) / 100;
                }
            }
        }
        return size;
    }

    /**
     * Runs once after the first completed layout. The provider is told initialization is done.
     * Showing the dock and setting m_sizesInitialized happen on a later turn, so layout triggered
     * by initialized() is not reported as DockPanelResizedEvent.
     */
    private void initPersonalizationProviderSizes() {
        if (m_personalizationProvider != null) {
            m_personalizationProvider.initialized();
            Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                @Override
                public void execute() {
                    show();
                    m_sizesInitialized = true;
                }
            });
        } else {
            // Without a provider the dock was never hidden, so only the flag is needed.
            m_sizesInitialized = true;
        }
    }

    private static DockLayoutPanel.Direction toDirection(DockPosition position) {
        // Relies on the DockPosition names matching DockLayoutPanel.Direction constants.
        return DockLayoutPanel.Direction.valueOf(position.toString());
    }

    private String getDataType() {
        return m_dataType;
    }

    private void moveToMinimizePanel(WidgetData widgetData, DockPosition fromPosition, int fromIndex,
            boolean fireEvent) {
        // The source panel is looked up by position and assumed to exist. The footer is updated
        // before the widget is removed from the panel.
        addToMinimizePanel(widgetData, fromPosition);
        DockPanel fromPanel = getDockPanel(fromPosition);
        fromPanel.removeWidget(widgetData);

        if (fireEvent) {
            fireMovedEvent(widgetData, true, fromPosition, fromIndex, null, -1);
        }
    }

    private void addToMinimizePanel(WidgetData widgetData, DockPosition fromPosition) {
        m_minimizePanel.addWidget(widgetData, fromPosition);
        // The footer appears with the first minimized widget and is removed again once the last
        // one is restored.
        if (m_topPanel.getFooterWidget() == null) {
            m_topPanel.setFooterWidget(m_minimizePanel);
            scheduleLayout();
        }
    }

    private void moveFromMinimizePanel(WidgetData widgetData, DockPosition toPosition, boolean fireEvent) {
        if (m_minimizePanel.remove(widgetData)) {
            DockPanel toPanel = getDockPanel(toPosition);
            // The target panel is assumed to exist. The widget returns at its preferred sequence,
            // not at a given index.
            int toIndex = toPanel.insertWidgetAtPreferredSequence(widgetData);
            if (m_minimizePanel.getWidgetCount() == 0) {
                m_topPanel.remove(m_minimizePanel);
                scheduleLayout();
            }
            if (fireEvent) {
                fireMovedEvent(widgetData, false, null, -1, toPosition, toIndex);
            }
        }
    }

    private void fireMovedEvent(WidgetData widgetData, boolean minimized, DockPosition fromPosition, int fromIndex,
            DockPosition toPosition, int toIndex) {
        DockWidgetMovedEvent event = new DockWidgetMovedEvent(widgetData.getWidget(), widgetData.getName(), minimized,
                fromPosition, fromIndex, toPosition, toIndex);
        fireEvent(event);
    }

    private void fireResizedEvent(DockPosition position, int size) {
        DockPanelResizedEvent event = new DockPanelResizedEvent(position, size);
        fireEvent(event);
    }

    private void fireDockWidgetResizedEvent(WidgetData widgetData, int size) {
        DockWidgetResizedEvent event = new DockWidgetResizedEvent(widgetData.getWidget(), widgetData.getName(), size);
        fireEvent(event);
    }

    /**
     * Panels nest in the order they were inserted into m_borderPanels, and an earlier one spans
     * the full length. North or south can take the center's height only if both were inserted
     * after west and east. With neither north nor south present this returns false.
     */
    private boolean canUseCenterHeight() {
        int northIndex = getBorderPanelIndex(DockPosition.NORTH);
        int southIndex = getBorderPanelIndex(DockPosition.SOUTH);

        int westIndex = getBorderPanelIndex(DockPosition.WEST);
        int eastIndex = getBorderPanelIndex(DockPosition.EAST);

        if (northIndex > -1) {
            if (northIndex < westIndex || northIndex < eastIndex) {
                return false;
            }
        }
        if (southIndex > -1) {
            if (southIndex < westIndex || southIndex < eastIndex) {
                return false;
            }
        }
        return northIndex != -1 || southIndex != -1;
    }

    /**
     * The same rule for width: west or east must come after north and south in m_borderPanels.
     * With neither present this returns false.
     */
    private boolean canUseCenterWidth() {
        int northIndex = getBorderPanelIndex(DockPosition.NORTH);
        int southIndex = getBorderPanelIndex(DockPosition.SOUTH);

        int westIndex = getBorderPanelIndex(DockPosition.WEST);
        int eastIndex = getBorderPanelIndex(DockPosition.EAST);

        if (westIndex > -1) {
            if (westIndex < northIndex || westIndex < southIndex) {
                return false;

            }
        }
        if (eastIndex > -1) {
            if (eastIndex < northIndex || eastIndex < southIndex) {
                return false;
            }
        }
        return westIndex != -1 || eastIndex != -1;
    }

    /**
     * The index is the insertion order of the panel, which is also the nesting order used in
     * onLoad. -1 means that position has no panel.
     */
    private int getBorderPanelIndex(DockPosition position) {
        int i = 0;
        for (DockPanel panel : m_borderPanels) {
            if (panel.getPosition() == position) {
                return i;
            }
            i++;
        }
        return -1;
    }
}
