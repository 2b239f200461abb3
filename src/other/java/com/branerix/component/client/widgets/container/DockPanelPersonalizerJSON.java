/*
 * Keeps the dock layout as a JavaScript object that lists, for each position, the names of its
 * widgets and its size, and plugs into a DockLayoutContainer as its PersonalizationProvider. The
 * container's callbacks create and update the entries. JsonPersonalizer reads the object through
 * getDataObject and hands stored data back through setDataObject. Stored data that arrives before
 * the container calls initialized() is held until then; applying it moves each named widget to its
 * saved position and sends each saved size as a pixel request.
 */
package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.branerix.component.client.personalization.JsonPersonalizer;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;
import com.branerix.component.client.widgets.container.DockLayoutContainer.PersonalizationProvider;

import java.util.ArrayList;

public class DockPanelPersonalizerJSON extends JsonPersonalizer<DockPanelPersonalizerJSON.DockLayoutContainerData> implements PersonalizationProvider
{
    private final DockLayoutContainer m_container;

    /**
     * Current layout; change replaces it with the data it has applied.
     */
    private DockLayoutContainerData m_data;

    /**
     * Stored data received before initialized(); a later arrival overwrites an earlier one, so
     * only the latest is applied.
     */
    private DockLayoutContainerData m_changedData;

    /**
     * Plain object of the form position, childNames, size; a size of -1 means no size has been
     * recorded.
     */
    private static final class DockPanelData extends JavaScriptObject
    {
        /**
         * Default constructor, required for gwt JavaScriptObjects
         */
        protected DockPanelData()
        {
        }

        public static DockPanelData create(DockPosition pos)
        {
            return createImpl(pos.toString());
        }

        public ArrayList<String> getChildNames()
        {
            ArrayList<String> list = new ArrayList<>();

            JsArrayString array = getChildNamesArray();
            for (int i = 0; i < array.length(); ++i)
                list.add(array.get(i));

            return list;
        }

        public native void addChildName(String name)
        /*-{
            this.childNames.push(name);
        }-*/;

        /**
         * Removes only the first occurrence of the name; relies on jQuery.inArray from the host
         * window, so jQuery must be loaded there.
         */
        public native void removeChildName(String name)
        /*-{
            var index = $wnd.jQuery.inArray( name, this.childNames );
            if ( index !== -1 )
                this.childNames.splice( index, 1 );
        }-*/;

        public native void setSize(int size)
        /*-{
            this.size = size;
        }-*/;

        public native int getSize()
        /*-{
            return this.size;
        }-*/;

        /**
         * DockPosition.valueOf throws IllegalArgumentException when the stored position string is
         * not a DockPosition name.
         */
        public DockPosition getPosition()
        {
            return DockPosition.valueOf(getPositionImpl());
        }

        private native JsArrayString getChildNamesArray()
        /*-{
            return this.childNames;
        }-*/;

        private native String getPositionImpl()
        /*-{
            return this.position;
        }-*/;

        private static native DockPanelData createImpl(String position)
        /*-{
            return { "position": position, "childNames": [], "size": -1 };
        }-*/;
    }

    public static final class DockLayoutContainerData extends JavaScriptObject
    {
        /**
         * Default constructor, required for gwt JavaScriptObjects
         */
        protected DockLayoutContainerData()
        {
        }

        public static native DockLayoutContainerData create()
        /*-{
            return { "dockPanels" : [] };
        }-*/;

        public native void addDockPanelData(DockPanelData data)
        /*-{
            this.dockPanels.push(data);
        }-*/;

        /**
         * Returns the first entry for the position, or appends and returns a new empty one, so the
         * result is never null and each lookup of a missing position adds it.
         */
        public DockPanelData getDockPanelData(DockPosition pos)
        {
            JsArray<DockPanelData> array = getPanelDataArray();
            for (int i = 0; i < array.length(); ++i)
            {
                DockPanelData data = array.get(i);
                if (data.getPosition() == pos)
                    return data;
            }

            DockPanelData data = DockPanelData.create(pos);
            addDockPanelData(data);
            return data;
        }

        public ArrayList<DockPanelData> getDockPanelData()
        {
            ArrayList<DockPanelData> list = new ArrayList<>();

            JsArray<DockPanelData> array = getPanelDataArray();
            for (int i = 0; i < array.length(); ++i)
                list.add(array.get(i));

            return list;
        }

        private native JsArray<DockPanelData> getPanelDataArray()
        /*-{
            return this.dockPanels;
        }-*/;

    }

    private boolean m_initialized = false;

    public DockPanelPersonalizerJSON(DockLayoutContainer container)
    {
        m_container = container;
        m_data = DockLayoutContainerData.create();
    }

    @Override
    public void onWidgetMoved(String name, DockPosition fromPosition, DockPosition toPosition)
    {
        // Only the name lists change here; addChildName does not check for duplicates.
        DockPanelData data = m_data.getDockPanelData(fromPosition);
        data.removeChildName(name);

        data = m_data.getDockPanelData(toPosition);
        data.addChildName(name);
    }

    @Override
    public void onPanelResized(DockPosition position, int size)
    {
        DockPanelData data = m_data.getDockPanelData(position);
        data.setSize(size);
    }

    @Override
    public void initDockPanel(DockPosition position)
    {
        // Called for its side effect: the lookup creates an entry for the position if there is
        // none.
        m_data.getDockPanelData(position);
    }

    @Override
    public void initDockPanelSize(DockPosition position, int size)
    {
        DockPanelData data = m_data.getDockPanelData(position);
        data.setSize(size);
    }

    @Override
    public void initialized()
    {
        m_initialized = true;

        if (m_changedData != null)
        {
            change(m_changedData);
            m_changedData = null;
        }
    }

    @Override
    public void initWidget(DockPosition position, String name)
    {
        DockPanelData data = m_data.getDockPanelData(position);
        data.addChildName(name);
    }

    @Override
    protected DockLayoutContainerData getDataObject()
    {
        return m_data;
    }

    @Override
    protected void setDataObject(DockLayoutContainerData data)
    {
        // Before the container's first layout the data is only stored; initialized() applies it
        // later.
        if (!m_initialized)
            m_changedData = data;
        else
            change(data);
    }

    /**
     * For each stored dock, in array order, moves its widgets there and, if a size was recorded,
     * requests it as a pixel size; moveWidget ignores unknown names and positions without a dock.
     * m_data then becomes the applied object, so later callbacks update it.
     */
    private void change(DockLayoutContainerData data)
    {
        for (DockPanelData panelData : data.getDockPanelData())
        {
            for (String name : panelData.getChildNames())
            {
                m_container.moveWidget(name, panelData.getPosition());
            }
            if (panelData.getSize() != -1)
            {
                m_container.setDockPanelPixelSize(panelData.getPosition(), panelData.getSize());
            }
        }

        m_data = data;
    }
}
