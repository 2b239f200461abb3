/*
 * Hosts an SVG canvas inside a layout panel and lays out an optional title, an optional legend and
 * a renderer group that draws the series. The chart keeps an ordered list of series and a handler
 * on each series' state changes; any data change refreshes the legend and then re-runs the canvas
 * layout. Layout only happens while attached: onLoad marks the canvas attached, then onResize
 * measures the element in a deferred command and passes the size down. Mouse events on series
 * elements are wired by attachHandlers and sent to a separate event bus for each series.
 */
package com.branerix.component.client.widgets.chart;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimpleLayoutPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branerix.component.client.utils.Color;
import com.branerix.component.client.utils.SVGUtils;
import com.branerix.component.client.utils.StringUtils;
import com.branerix.component.client.widgets.HasId;
import com.branerix.component.client.widgets.chart.events.SeriesClickEvent;
import com.branerix.component.client.widgets.chart.events.SeriesContextMenuEvent;
import com.branerix.component.client.widgets.chart.events.SeriesDoubleClickEvent;
import com.branerix.component.client.widgets.chart.events.SeriesMouseOutEvent;
import com.branerix.component.client.widgets.chart.events.SeriesMouseOverEvent;
import com.branerix.component.client.widgets.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.vectomatic.dom.svg.OMElement;
import org.vectomatic.dom.svg.OMSVGDefsElement;
import org.vectomatic.dom.svg.OMSVGDocument;
import org.vectomatic.dom.svg.OMSVGElement;
import org.vectomatic.dom.svg.OMSVGGElement;
import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGSVGElement;
import org.vectomatic.dom.svg.OMSVGTextElement;
import org.vectomatic.dom.svg.utils.OMSVGParser;

/**
 * Chart widget
 * 
 */
public abstract class Chart<T>
    extends ResizeComposite
    implements HasId
{

    /**
     * Lets a renderer register SVG definitions under a short id and reference them by url; Canvas
     * is the implementation handed to renderers.
     */
    public static interface DefinitionsProvider
    {
        void setDefinition(String id,
            OMSVGElement element);

        String getDefinitionUrl(String id);

        void clearDefinition(String id);
    }

    /**
     * Gives a fill url for a pattern drawn in a given color, so equal pattern and color pairs can
     * share one definition.
     */
    public static interface PatternProvider
    {
        String getPatternUrl(Pattern pattern,
            Color color);
    }

    /**
     * Widget whose DOM element is the SVG root; it owns the defs block, the title, the legend and
     * the renderer, and positions them in refresh.
     */
    private static final class Canvas
        extends Widget
        implements DefinitionsProvider,
        PatternProvider
    {

        /**
         * Cache key for generated pattern definitions; two keys are equal only when both the
         * pattern and the color are equal.
         */
        private static final class PatternKey
        {

            private final Pattern m_pattern;
            private final Color m_color;

            public PatternKey(Pattern pattern,
                Color color)
            {
                assert pattern != null;
                assert color != null;
                m_pattern = pattern;
                m_color = color;
            }

            @Override
            public int hashCode()
            {
                // Mixes both fields, matching equals, which compares both.
                return 31 * (31 + m_color.hashCode()) + m_pattern.hashCode();
            }

            @Override
            public boolean equals(Object obj)
            {
                if (this == obj)
                {
                    return true;
                }
                if (!(obj instanceof PatternKey))
                {
                    return false;
                }
                PatternKey other = (PatternKey) obj;
                return m_color.equals( other.m_color ) && m_pattern.equals( other.m_pattern );
            }

        }

        private final Chart<?> m_chart;
        /**
         * Maps the caller's short id to the element now inside m_defs, so that replacing or
         * clearing an id can remove the old node.
         */
        private final Map<String, OMSVGElement> m_defElements = new HashMap<String, OMSVGElement>();
        private final OMSVGSVGElement m_svg;
        private final OMSVGDefsElement m_defs;

        /**
         * Pattern cache; entries are only added, so a given pattern and color pair always yields
         * the same definition id.
         */
        private final Map<PatternKey, String> m_patterns = new HashMap<Canvas.PatternKey, String>();
        /**
         * Counter for generated ids: the first new pair gets "pattern-0", the next "pattern-1".
         */
        private int m_nextPatternId = 0;

        private int m_width = 0;
        private int m_height = 0;

        /**
         * While false, refresh returns at once and lays out nothing.
         */
        private boolean m_attached = false;
        private Renderer<?> m_renderer;
        private Legend m_legend;
        private LegendPosition m_legendPosition = LegendPosition.BOTTOM;
        private OMSVGTextElement m_title;

        public Canvas(
            Chart<?> chart)
        {
            m_chart = chart;
            OMSVGDocument doc = OMSVGParser.currentDocument();
            m_svg = doc.createSVGSVGElement();
            m_svg.setAttribute( "version", "1.1" );
            m_svg.setAttribute( "xmlns", "http://www.w3.org/2000/svg" );
            m_svg.setAttribute( "xmlns:xlink", "http://www.w3.org/1999/xlink" );

            // The defs block is appended first, so the title, legend and renderer added later come
            // after it in the SVG.
            m_defs = new OMSVGDefsElement();
            m_svg.appendChild( m_defs );
            // Makes the SVG root this widget's element, so the panel shows the SVG directly.
            setElement( (com.google.gwt.dom.client.Element) m_svg.getElement() );
        }

        @Override
        public void setDefinition(
            String id,
            OMSVGElement element)
        {
            assert StringUtils.isNotEmpty( id );
            assert element != null;

            OMSVGElement oldElement;
            oldElement = m_defElements.get( id );
            // Setting the same element again does nothing; otherwise the old node is removed
            // before the new one is appended, so each id has at most one node in the defs.
            if (oldElement != element)
            {
                if (oldElement != null)
                {
                    m_defs.removeChild( oldElement );
                }
                // The DOM id gets the chart instance prefix so that charts on one page don't share
                // ids: for instance 3 and id "grad" it is "3-grad", and the url is "url(#3-grad)".
                element.setAttribute( "id", getInstanceDefinitionId( id ) );
                m_defs.appendChild( element );
                m_defElements.put( id, element );
            }

        }

        @Override
        public String getDefinitionUrl(
            String id)
        {
            // Builds the url from the id alone, whether or not a definition is registered.
            return "url(#" + getInstanceDefinitionId( id ) + ")";
        }

        @Override
        public void clearDefinition(
            String id)
        {
            OMSVGElement oldElement;
            oldElement = m_defElements.get( id );
            if (oldElement != null)
            {
                m_defs.removeChild( oldElement );
            }
            m_defElements.remove( id );
        }

        private String getInstanceDefinitionId(
            String id)
        {
            return m_chart.getInstanceId() + "-" + id;
        }

        @Override
        public String getPatternUrl(
            Pattern pattern,
            Color color)
        {
            PatternKey key = new PatternKey( pattern, color );
            String id = m_patterns.get( key );
            if (id == null)
            {
                id = "pattern-" + m_nextPatternId++;
                // The new pattern element is registered through setDefinition, so it gets the
                // instance-prefixed id like any other definition.
                setDefinition( id, pattern.createPattern( color.toCssString() ) );
                m_patterns.put( key, id );
            }
            return getDefinitionUrl( id );
        }

        /**
         * A non-empty title creates the text element once and updates its text; a null or empty
         * title removes it. Both cases refresh, because the title changes the top padding.
         */
        public void setTitle(
            String title)
        {
            if (StringUtils.isNotEmpty( title ))
            {
                if (m_title == null)
                {
                    m_title = new OMSVGTextElement();
                    m_title.setClassNameBaseVal( "Title" );
                    m_svg.appendChild( m_title );
                }
                SVGUtils.setElementText( m_title, title );
                refresh();
            }
            else if (m_title != null)
            {
                m_svg.removeChild( m_title );
                m_title = null;
                refresh();
            }
        }

        public void setRenderer(
            Renderer<?> renderer)
        {
            if (m_renderer != renderer)
            {
                if (m_renderer != null)
                {
                    m_svg.removeChild( m_renderer );
                }
                m_renderer = renderer;
                if (m_renderer != null)
                {
                    m_svg.appendChild( m_renderer );
                    // Gives the new renderer the full canvas size at once; the next refresh
                    // resizes it to the area left after the title and legend.
                    m_renderer.onResize( m_width, m_height );
                }
            }
        }

        public void setLegend(
            Legend legend)
        {
            if (m_legend != legend)
            {
                if (m_legend != null)
                {
                    m_svg.removeChild( m_legend );
                }
                m_legend = legend;
                if (m_legend != null)
                {
                    m_svg.appendChild( m_legend );
                    // A legend added later picks up the current attached state.
                    m_legend.setAttached( m_attached );
                }
            }
        }

        public void setLegendPosition(
            LegendPosition legendPosition)
        {
            if (m_legendPosition != legendPosition)
            {
                m_legendPosition = legendPosition;
                refresh();
            }
        }

        public OMSVGSVGElement getSVGElement()
        {
            return m_svg;
        }

        public void onResize(
            int width,
            int height)
        {
            // Refreshes only when the size really changes, so repeated equal resize calls cost
            // nothing.
            if (m_width != width || m_height != height)
            {
                m_width = width;
                m_height = height;
                refresh();
            }
        }

        public void setAttached(
            boolean attached)
        {
            if (m_attached != attached)
            {
                m_attached = attached;
                if (m_renderer != null)
                {
                    m_renderer.setAttached( attached );
                }
                if (m_legend != null)
                {
                    m_legend.setAttached( attached );
                }
            }
        }

        /**
         * Builds the layout in steps: the title takes a band at the top, the legend then takes a
         * band on its side, and the renderer gets the rest. The four padding values collect the
         * space reserved on each edge.
         */
        public void refresh()
        {
            if (!m_attached)
            {
                return;
            }
            int paddingBottom = 0;
            int paddingLeft = 0;
            int paddingRight = 0;
            int paddingTop = 0;

            if (m_title != null)
            {
                // y is reset to 0 before measuring, so the bounding box shows the text's own
                // offset; setting y to minus that offset puts the top of the text at 0. Example:
                // box y -14 and height 18 gives y 14 and paddingTop 18.
                m_title.setAttribute( "y", "0" );
                OMSVGRect bounds = m_title.getBBox();
                // Centers the title: for a width of 600 and a text width of 100, x is 250.
                m_title.setAttribute( "x", String.valueOf( (m_width - bounds.getWidth()) / 2d ) );
                m_title.setAttribute( "y", String.valueOf( -bounds.getY() ) );
                paddingTop += Math.ceil( bounds.getHeight() );
            }

            if (m_legend != null)
            {
                int x;
                int y;

                assert m_legendPosition != LegendPosition.HIDDEN;
                int maxWidth;
                int maxHeight;
                // Compute legend space
                switch (m_legendPosition)
                {
                    // Side legends may use a third of the width and top or bottom legends a third
                    // of the height that is left. Example: 600x400 with an 18 px title gives a
                    // bottom legend a maximum of 600 by 127.
                    case RIGHT:
                    case LEFT:
                        maxWidth = (m_width - paddingLeft - paddingRight) / 3;
                        maxHeight = m_height - paddingTop - paddingBottom;
                        break;
                    case BOTTOM:
                    case TOP:
                    default:
                        maxWidth = m_width - paddingLeft - paddingRight;
                        maxHeight = (m_height - paddingBottom - paddingTop) / 3;
                        break;
                }
                // LEGEND_PADDING is kept free on both sides of the legend, so with the example
                // above the size passed to the legend is 580 by 107.
                maxWidth -= 2 * LEGEND_PADDING;
                maxHeight -= 2 * LEGEND_PADDING;
                m_legend.setMaximumSize( maxWidth, maxHeight );
                // Measured after setMaximumSize, so the box reflects the size limit just applied.
                OMSVGRect bounds = m_legend.getBBox();
                int width = (int) Math.ceil( bounds.getWidth() );
                int height = (int) Math.ceil( bounds.getHeight() );
                switch (m_legendPosition)
                {
                    case TOP:
                        // Centered across the available width: maxWidth 580 and legend width 200
                        // give x = 0 + 190.
                        x = paddingLeft + (maxWidth - width) / 2;
                        y = paddingTop + LEGEND_PADDING;
                        paddingTop += height + 2 * LEGEND_PADDING;
                        break;
                    case RIGHT:
                        x = m_width - paddingRight - width - LEGEND_PADDING;
                        y = paddingTop + (maxHeight - height) / 2;
                        paddingRight += width + 2 * LEGEND_PADDING;
                        break;
                    case LEFT:
                        x = LEGEND_PADDING;
                        y = paddingTop + (maxHeight - height) / 2;
                        paddingLeft += width + 2 * LEGEND_PADDING;
                        break;
                    case BOTTOM:
                    default:
                        x = paddingLeft + (maxWidth - width) / 2;
                        // Sits above the bottom edge with padding: for height 400 and legend
                        // height 50, y is 340, and paddingBottom grows by 70.
                        y = m_height - paddingBottom - height - LEGEND_PADDING;
                        paddingBottom += height + 2 * LEGEND_PADDING;
                }
                // Put the legend in the middle of the reserved space
                if (!m_legend.isShowPager())
                {
                    m_legend.setAttribute( "transform", "translate(" + x + " " + y + ")" );
                }
                else
                {
                    if (m_legendPosition == LegendPosition.TOP
                        || m_legendPosition == LegendPosition.BOTTOM)
                    {
                        m_legend.setAttribute( "transform", "translate(" + LEGEND_PADDING + " " + y
                            + ")" );
                    }
                    else
                    {
                        m_legend.setAttribute( "transform", "translate(" + x + " " + LEGEND_PADDING
                            + ")" );
                    }

                }
            }

            if (m_renderer != null)
            {
                // Moves the renderer past the reserved left and top bands and gives it what is
                // left. Continuing the example, it is placed at (0, 18) with size 600 by 312.
                m_renderer.setAttribute( "transform", "translate(" + paddingLeft + " " + paddingTop
                    + ")" );
                m_renderer.onResize( m_width - paddingLeft - paddingRight, m_height - paddingTop - paddingBottom );
            }
            // In a right-to-left locale the renderer also gets the full canvas width, not the
            // reduced plot width.
            if (m_renderer != null && LocaleInfo.getCurrentLocale().isRTL()){
                m_renderer.setRendererRTL(m_width);
            }
        }
    }

    /**
     * HIDDEN makes setLegendPosition drop the legend; the other values choose the edge that
     * refresh reserves for it.
     */
    public static enum LegendPosition
    {
        HIDDEN,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    }

    private static final String STYLENAME = "Chart";
    private static final int LEGEND_PADDING = 10;

    /**
     * Shared counter starting at 1; each chart takes the next value in its constructor to prefix
     * its definition ids.
     */
    private static int s_nextInstanceId = 1;

    /**
     * SVG group that draws the chart; Canvas places it with a transform and tells it the size of
     * its plot area through onResize.
     */
    public static abstract class Renderer<T>
        extends OMSVGGElement
        implements HasId
    {

        private DefinitionsProvider m_defsProvider;
        private int m_width = 0;
        private int m_height = 0;

        /**
         * Stores the plot area size returned by getWidth and getHeight.
         */
        public void onResize(
            int width,
            int height)
        {
            m_width = width;
            m_height = height;
        }

        protected final int getWidth()
        {
            return m_width;
        }

        protected final int getHeight()
        {
            return m_height;
        }

        public void setAttached(
            boolean attached)
        {
            // Nothing to do by default
        }

        /**
         * Chart.setRenderer sets this to the canvas; until then, the definition helpers below do
         * nothing.
         */
        final void setDefinitionsProvider(
            DefinitionsProvider provider)
        {
            m_defsProvider = provider;
        }

        protected final void setDefinition(
            String id,
            OMSVGElement element)
        {
            if (m_defsProvider != null)
            {
                m_defsProvider.setDefinition( id, element );
            }
        }

        protected final String getDefinitionUrl(
            String id)
        {
            if (m_defsProvider != null)
            {
                return m_defsProvider.getDefinitionUrl( id );
            }
            // Without a provider there is no url, so an empty string is returned.
            return "";
        }

        protected final void clearDefinition(
            String id)
        {
            if (m_defsProvider != null)
            {
                m_defsProvider.clearDefinition( id );
            }
        }
        
        /**
         * Called by Canvas.refresh only in a right-to-left locale, with the full canvas width.
         */
        abstract void setRendererRTL(int width);
    }

    /**
     * Created while the fields are set up, before the constructor body runs, so the constructor
     * can put it into the panel.
     */
    private final Canvas m_canvas = new Canvas( this );
    private final int m_instanceId;

    private Renderer<T> m_renderer = null;
    private Legend m_legend = null;
    /**
     * Series in display order; m_dataRegs is kept in step with it, so the registration at index i
     * belongs to the series at index i.
     */
    private List<Series<? extends T, ?>> m_data = new ArrayList<Series<? extends T, ?>>();
    private List<HandlerRegistration> m_dataRegs = new ArrayList<HandlerRegistration>();
    private boolean m_showLegendPager = false;
    /**
     * Event bus for each series, created on first use by getSeriesEventBus.
     */
    private final Map<Series<?, ?>, SimpleEventBus> m_seriesEventBus = new HashMap<Series<?, ?>, SimpleEventBus>();

    protected Chart()
    {
        // Takes a distinct number for this chart, used to prefix its SVG definition ids.
        m_instanceId = s_nextInstanceId++;

        SimpleLayoutPanel panel = new SimpleLayoutPanel();
        panel.addStyleName( STYLENAME );
        panel.setWidget( m_canvas );
        m_canvas.setWidth( "100%" );
        m_canvas.setHeight( "100%" );
        // Creates the legend at the bottom as the starting layout before the panel becomes this
        // composite's widget.
        setLegendPosition( LegendPosition.BOTTOM );
        initWidget( panel );
        // Schedules a measurement only if attached; normally the first real sizing comes from
        // onLoad.
        onResize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.branerix.component.client.widgets.HasId#getId()
     */
    @Override
    public String getId()
    {
        return getElement().getId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.branerix.component.client.widgets.HasId#setId(java.lang.String)
     */
    @Override
    public void setId(
        String id)
    {
        // Changing the id also renames the renderer to id + "-renderer".
        getElement().setId( id );
        updateSubIds();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.gwt.user.client.ui.Widget#onLoad()
     */
    @Override
    public void onLoad()
    {
        super.onLoad();
        // The canvas is marked attached before onResize, so the deferred size update can lay out
        // instead of returning early.
        m_canvas.setAttached( true );
        onResize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.gwt.user.client.ui.Widget#onUnload()
     */
    @Override
    public void onUnload()
    {
        // Detaches the canvas, renderer and legend before the widget itself unloads.
        m_canvas.setAttached( false );
        super.onUnload();
    }

    /**
     * Set the title of the chart
     * 
     * @param title
     */
    public void setTitle(
        String title)
    {
        m_canvas.setTitle( title );
    }

    /**
     * Remove all the data
     */
    public void clear()
    {
        // An empty chart skips the work and the refresh.
        if (!m_data.isEmpty())
        {
            m_data.clear();
            // Removing the handlers stops cleared series from refreshing this chart later.
            for (HandlerRegistration reg : m_dataRegs)
            {
                reg.removeHandler();
            }
            m_dataRegs.clear();
            onDataChanged();
        }
    }

    /**
     * Add a chart series at the end of the chart data
     * 
     * @param series
     *            the data to add
     */
    public void addSeries(
        final Series<? extends T, ?> series)
    {
        insertSeries( m_data.size(), series );
    }

    /**
     * Insert series at the given position in the chart data
     * 
     * @param index
     * @param series
     *            the data to add
     */
    public void insertSeries(
        int index,
        Series<? extends T, ?> series)
    {
        assert series != null;
        // The index follows List.add rules, 0 to size; an index out of range throws here, before
        // any handler is registered.
        m_data.add( index, series );
        // The registration goes in at the same index so both lists stay in step; any later state
        // change of the series refreshes the chart.
        m_dataRegs.add( index, series.addStateChangeHandler( new StateChangeEvent.Handler()
        {

            @Override
            public void onStateChange(
                StateChangeEvent event)
            {
                onDataChanged();
            }
        } ) );
        onDataChanged();
    }

    /**
     * Remove a chart series
     * 
     * @param series
     */
    public void removeSeries(
        Series<?, ?> series)
    {
        int index;
        // indexOf compares with equals and finds the first match only.
        index = m_data.indexOf( series );
        if (index != -1)
        {
            // The handler is removed before either list shrinks, so it is read at the index that
            // still matches the series.
            m_dataRegs.get( index ).removeHandler();
            m_data.remove( index );
            m_dataRegs.remove( index );
            onDataChanged();
        }
    }

    /**
     * @return the chart series
     */
    public final List<Series<? extends T, ?>> getData()
    {
        // Read-only view of the live list, so it shows later adds and removes.
        return Collections.unmodifiableList( m_data );
    }

    /**
     * @param position
     *            the position of the legend
     */
    public void setLegendPosition(
        LegendPosition position)
    {
        if (position != LegendPosition.HIDDEN)
        {
            // The legend is created only once while visible; after HIDDEN drops it, a new one is
            // made and receives the current pager setting.
            if (m_legend == null)
            {
                m_legend = new Legend( this );
                m_canvas.setLegend( m_legend );
                m_legend.setShowPager( m_showLegendPager );
            }
            // Left and right legends stack items vertically; top and bottom legends lay them out
            // horizontally.
            switch (position)
            {
                case RIGHT:
                case LEFT:
                    m_legend.setLayoutDirection( Legend.LayoutDirection.VERTICAL );
                    break;
                case BOTTOM:
                case TOP:
                default:
                    m_legend.setLayoutDirection( Legend.LayoutDirection.HORIZONTAL );
                    break;
            }
        }
        else if (m_legend != null)
        {
            m_legend = null;
            m_canvas.setLegend( null );
        }
        // The canvas refreshes only if the position really changed.
        m_canvas.setLegendPosition( position );
    }

    /**
     * @param show
     *            <code>true</code> to show pager legend
     */
    public void setShowLegendPager(
        boolean show)
    {
        // The flag is stored even when there is no legend, so a legend created later starts with
        // it.
        if (m_showLegendPager != show)
        {
            if (m_legend != null)
            {
                m_legend.setShowPager( show );
            }
            m_showLegendPager = show;
            refresh();
        }
    }

    /**
     * Force chart refresh.
     */
    protected void refresh()
    {
        m_canvas.refresh();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.google.gwt.user.client.ui.ResizeComposite#onResize()
     */
    @Override
    public void onResize()
    {
        if (isAttached())
        {
            // Measured in a deferred command so the browser has applied layout; a zero width or
            // height is skipped, so a hidden chart keeps its last layout instead of collapsing.
            Scheduler.get().scheduleDeferred( new Scheduler.ScheduledCommand()
            {
                @Override
                public void execute()
                {
                    int width = getElement().getOffsetWidth();
                    int height = getElement().getOffsetHeight();
                    if (width != 0 && height != 0)
                    {
                        m_canvas.onResize( width, height );
                    }
                }
            } );
        }
    }

    final OMSVGSVGElement getSVGElement()
    {
        return m_canvas.getSVGElement();
    }

    protected void setRenderer(
        Renderer<T> renderer)
    {
        // The old renderer is told it is detached; the new one gets the canvas as its definitions
        // provider, the current attached state and, through updateSubIds, its id.
        if (m_renderer != renderer)
        {
            if (m_renderer != null)
            {
                m_renderer.setAttached( false );
            }
            m_renderer = renderer;
            m_canvas.setRenderer( m_renderer );
            if (m_renderer != null)
            {
                m_renderer.setDefinitionsProvider( m_canvas );
                m_renderer.setAttached( m_canvas.m_attached );
            }
            updateSubIds();
        }
    }

    private void updateSubIds()
    {
        String id = getId();
        // A renderer id is only set when the chart has a non-empty id.
        if (m_renderer != null && StringUtils.isNotEmpty( id ))
        {
            m_renderer.setId( id + "-renderer" );
        }
    }

    /**
     * The legend is refreshed first because the canvas layout measures the legend's bounding box.
     */
    protected void onDataChanged()
    {
        if (m_legend != null)
        {
            m_legend.refresh();
        }
        m_canvas.refresh();
    }

    protected PatternProvider getPatternProvider()
    {
        return m_canvas;
    }

    int getInstanceId()
    {
        return m_instanceId;
    }

    /**
     * Subclasses return the SVG element that stands for the given series.
     */
    abstract OMSVGSVGElement getLegendElement(
        Series<?, ?> series);

    /**
     * Creates a bus the first time a series is seen, so handlers and fired events for the same
     * series meet on one bus.
     */
    private SimpleEventBus getSeriesEventBus(
        Series<?, ?> series)
    {
        SimpleEventBus bus;
        bus = m_seriesEventBus.get( series );
        if (bus == null)
        {
            bus = new SimpleEventBus();
            m_seriesEventBus.put( series, bus );
        }
        return bus;
    }

    /**
     * Adds a series click handler. This handler will receive a clicked event
     * when a user clicks a series element on the chart.
     * 
     * @param series
     * @param handler
     *            the handler that will receive events
     * @return the registration for the event
     */
    public HandlerRegistration addSeriesClickEventHandler(
        Series<?, ?> series,
        SeriesClickEvent.Handler handler)
    {
        // The handler is registered on the bus of this series only, so events from other series
        // never reach it.
        return getSeriesEventBus( series ).addHandler( SeriesClickEvent.getType(), handler );
    }

    public void onSeriesClicked(
        SeriesClickEvent<?> event)
    {
        // Sends the event on the bus of the series the event carries, reaching only handlers added
        // for that series.
        getSeriesEventBus( event.getSeries() ).fireEvent( event );
    }

    /**
     * Adds a series context menu handler. This handler will receive a context
     * menu event when a user right-clicks a series element on the chart.
     * 
     * @param series
     * @param handler
     *            the handler that will receive events
     * 
     * @return the registration for the event
     */
    public HandlerRegistration addSeriesContextMenuEventHandler(
        Series<?, ?> series,
        final SeriesContextMenuEvent.Handler handler)
    {
        return getSeriesEventBus( series ).addHandler( SeriesContextMenuEvent.getType(), handler );
    }

    /**
     * @param event
     */
    public void onSeriesContextMenu(
        SeriesContextMenuEvent<T> event)
    {
        getSeriesEventBus( event.getSeries() ).fireEvent( event );
    }

    /**
     * Adds a series double click handler. This handler will receive a double
     * click event when a user double-clicks a series element on the chart.
     * 
     * @param series
     * @param handler
     *            the handler that will receive events
     * 
     * @return the registration for the event
     */
    public HandlerRegistration addSeriesDoubleClickEventHandler(
        Series<?, ?> series,
        final SeriesDoubleClickEvent.Handler handler)
    {
        return getSeriesEventBus( series ).addHandler( SeriesDoubleClickEvent.getType(), handler );
    }

    /**
     * @param event
     */
    public void onSeriesDoubleClicked(
        SeriesDoubleClickEvent<T> event)
    {
        getSeriesEventBus( event.getSeries() ).fireEvent( event );
    }

    /**
     * Adds a series mouse over handler. This handler will receive a mouse over
     * event when a user hover over a series element on the chart.
     * 
     * @param series
     * @param handler
     *            the handler that will receive events
     * 
     * @return the registration for the event
     */
    public HandlerRegistration addSeriesMouseOverEventHandler(
        Series<?, ?> series,
        SeriesMouseOverEvent.Handler handler)
    {
        return getSeriesEventBus( series ).addHandler( SeriesMouseOverEvent.getType(), handler );
    }

    /**
     * @param event
     */
    public void onSeriesMouseOver(
        SeriesMouseOverEvent<T> event)
    {
        getSeriesEventBus( event.getSeries() ).fireEvent( event );
    }

    /**
     * Adds a series mouse out handler. This handler will receive a mouse out
     * event when a user hover out a series element on the chart.
     * 
     * @param series
     * @param handler
     *            the handler that will receive events
     * 
     * @return the registration for the event
     */
    public HandlerRegistration addSeriesMouseOutEventHandler(
        Series<?, ?> series,
        SeriesMouseOutEvent.Handler handler)
    {
        return getSeriesEventBus( series ).addHandler( SeriesMouseOutEvent.getType(), handler );
    }

    /**
     * @param event
     */
    public void onSeriesMouseOut(
        SeriesMouseOutEvent<T> event)
    {
        getSeriesEventBus( event.getSeries() ).fireEvent( event );
    }

    /**
     * Wires DOM mouse events on one series element to the chart's series events. Each
     * mouseOverOutValues entry holds an attribute name, a hover value and a normal value: mouse
     * over sets index 1 on MouseOverOutChild and mouse out sets index 2, only when the series
     * shows mouse over. Click, over and out events carry xval and yval; double-click and
     * context-menu events carry null for both.
     */
    public void attachHandlers(
        final Series<? extends T, ?> series,
        OMElement element,
        final T xval,
        final Number yval,
        final OMElement MouseOverOutChild,
        final String[]... mouseOverOutValues)
    {
        element.addDomHandler( new MouseOutHandler()
        {
            @Override
            public void onMouseOut(
                MouseOutEvent event)
            {
                if (series.isShowMouseOver())
                {
                    for (int i = 0; i < mouseOverOutValues.length; i++)
                    {
                        MouseOverOutChild.setAttribute( mouseOverOutValues[i][0], mouseOverOutValues[i][2] );
                    }
                }
                onSeriesMouseOut( new SeriesMouseOutEvent<T>( event, series, xval, yval ) );
            }
        },
            MouseOutEvent.getType() );
        element.addDomHandler( new MouseOverHandler()
        {
            @Override
            public void onMouseOver(
                MouseOverEvent event)
            {
                if (series.isShowMouseOver())
                {
                    for (int i = 0; i < mouseOverOutValues.length; i++)
                    {
                        MouseOverOutChild.setAttribute( mouseOverOutValues[i][0], mouseOverOutValues[i][1] );
                    }
                }
                onSeriesMouseOver( new SeriesMouseOverEvent<T>( event, series, xval, yval ) );
            }
        },
            MouseOverEvent.getType() );

        element.addDomHandler( new ClickHandler()
        {

            @Override
            public void onClick(
                ClickEvent event)
            {
                onSeriesClicked( new SeriesClickEvent<T>( event, series, xval, yval ) );
            }
        },
            ClickEvent.getType() );

        element.addDomHandler( new DoubleClickHandler()
        {

            @Override
            public void onDoubleClick(
                DoubleClickEvent event)
            {
                // Double-click events are sent with null x and y values, not the element's values.
                onSeriesDoubleClicked( new SeriesDoubleClickEvent<T>( event, series, null, null ) );
            }

        },
            DoubleClickEvent.getType() );
        element.addDomHandler( new ContextMenuHandler()
        {

            @Override
            public void onContextMenu(
                ContextMenuEvent event)
            {
                // Context-menu events likewise carry null x and y values.
                onSeriesContextMenu( new SeriesContextMenuEvent<T>( event, series, null, null ) );
            }

        },
            ContextMenuEvent.getType() );
    }

}
