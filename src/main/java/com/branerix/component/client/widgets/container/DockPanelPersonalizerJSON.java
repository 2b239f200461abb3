package com.branerix.component.client.widgets.container;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsArrayString;
import com.branerix.component.client.personalization.JsonPersonalizer;
import com.branerix.component.client.utils.JsArrayList;
import com.branerix.component.client.widgets.container.DockLayoutContainer.DockPosition;

/**
 * Dock panel personalizer using JSON.
 * <p>
 * The personalized data is in the following form: <code>
 * {
 *   panels: [
 *   	{ position: "NORTH", size: 100, childNames:["child 1", "child 2"] },
 *   	{ position: "CENTER", childNames: ["child 3"] },
 *   	{ position: "SOUTH", size: 100, childNames: [] }
 *   ],
 *   minimizedChildren: [
 *   	{ name: "child 4", fromPosition: "WEST", fromIndex: 0}
 *   ],
 *   widgetSizes: [
 *   	{ name: "child 1", size: 10},
 *   	{ name: "child 2", size: 20}
 *   ]   
 * }
 * </code>
 * <p>
 * The valid positions (which must be in upper case) are: <code>NORTH</code> <code>SOUTH</code> <code>WEST</code> <code>EAST</code> <code>CENTER</code>
 * 
 * 
 */
public class DockPanelPersonalizerJSON
	extends JsonPersonalizer<DockPanelPersonalizerJSON.DockLayoutContainerData>
	implements
	DockLayoutContainer.PersonalizationProvider,
	DockWidgetMovedEvent.Handler,
	DockPanelResizedEvent.Handler,
	DockWidgetResizedEvent.Handler
	{
	/**
	 * Represents a dock panel and optional child names.
	 * 
	 * 
	 */
	private static final class DockPanelData
		extends JavaScriptObject
		{
		/**
		 * GWT overlay types require an empty protected constructor. Instances come only from the
		 * native create methods.
		 */
		protected DockPanelData()
			{
			// leave this empty
			}

		public static DockPanelData create(DockPosition position)
			{
			return createImpl(position.toString());
			}

		/**
		 * A size of -1 means no saved size; change() skips applying such panels.
		 */
		private static native DockPanelData createImpl(String position)
		/*-{
			return {
				position: position,
				childNames: [],
				size: -1
			}
		}-*/;

		public native JsArrayString getChildNames()
		/*-{
			return this.childNames;
		}-*/;

		// a negative index appends the name
		public native void insertChildName(String name, int index)
		/*-{
			if (index < 0) {
				this.childNames.push(name);
			} else {
				this.childNames.splice(index, 0, name);
			}
		}-*/;

		/**
		 * Only the first matching name is removed. Returns its former index, or -1 if the name is
		 * absent.
		 */
		public native int removeChildName(String name)
		/*-{
			var childNames = this.childNames;
			for (var i = 0; i < childNames.length; i++) {
				if (childNames[i] == name) {
					childNames.splice(i, 1);
					return i;
				}
			}
			return -1;
		}-*/;

		public native void setSize(int size)
		/*-{
			this.size = size;
		}-*/;

		public native int getSize()
		/*-{
			return this.size;
		}-*/;

		public DockPosition getPosition()
			{
			// valueOf throws IllegalArgumentException for any string that is not an exact constant
			// name, so stored positions must be upper case.
			return DockPosition.valueOf(getPositionImpl());
			}

		private native String getPositionImpl()
		/*-{
			return this.position;
		}-*/;
		}

	/**
	 * Represents a minimized child at the moment it was minimized.
	 * 
	 * 
	 */
	private static final class MinimizedChildData
		extends JavaScriptObject
		{
		protected MinimizedChildData()
			{
			// leave this empty
			}

		public static MinimizedChildData create(String name, DockPosition fromPosition, int fromIndex)
			{
			return createImpl(name, fromPosition.toString(), fromIndex);
			}

		/**
		 * initWidget passes -1 as fromIndex for widgets that start minimized.
		 */
		private static native MinimizedChildData createImpl(String name, String fromPosition, int fromIndex)
		/*-{
			return {
				name: name,
				fromPosition: fromPosition,
				fromIndex: fromIndex
			}
		}-*/;

		public native String getName()
		/*-{
			return this.name;
		}-*/;

		public DockPosition getFromPosition()
			{
			return DockPosition.valueOf(getFromPositionImpl());
			}

		public native int getFromIndex()
		/*-{
			return this.fromIndex
		}-*/;

		private native String getFromPositionImpl()
		/*-{
			return this.fromPosition;
		}-*/;
		}

	/**
	 * Represents a widget's size.
	 * 
	 * 
	 */
	private static final class WidgetData
		extends JavaScriptObject
		{
		protected WidgetData()
			{
			// leave this empty
			}

		public static WidgetData create(String name)
			{
			return createImpl(name);
			}

		/**
		 * The size stays -1 until a DockWidgetResizedEvent sets it.
		 */
		private static native WidgetData createImpl(String name)
		/*-{
			return {
				name: name,
				size: -1
			}
		}-*/;

		public native String getName()
		/*-{
			return this.name;
		}-*/;

		public native int getSize()
		/*-{
			return this.size;
		}-*/;

		public native void setSize(int size)
		/*-{
			this.size = size;	
		}-*/;
		}

	/**
	 * The top level object.
	 * 
	 * 
	 */
	public static final class DockLayoutContainerData
		extends JavaScriptObject
		{
		protected DockLayoutContainerData()
			{
			// leave this empty
			}

		public static native DockLayoutContainerData create()
		/*-{
			return {
				panels: [],
				minimizedChildren: [],
				widgetSizes: []
			}
		}-*/;

		public native void addDockPanelData(DockPanelData panelData)
		/*-{
			this.panels.push(panelData);
		}-*/;

		/**
		 * Get-or-create: the first entry with a matching position wins. Otherwise a new entry with
		 * no children and size -1 is appended.
		 */
		public DockPanelData getDockPanelData(DockPosition position)
			{
			for (DockPanelData panelData : getPanelDataList())
				{
				if (panelData.getPosition() == position)
					{
					return panelData;
					}
				}
			DockPanelData panelData = DockPanelData.create(position);
			addDockPanelData(panelData);
			return panelData;
			}

		public JsArrayList<DockPanelData> getPanelDataList()
			{
			return new JsArrayList<DockPanelData>(getPanelDataArray());
			}

		public JsArrayList<MinimizedChildData> getMinimizedDataList()
			{
			return new JsArrayList<MinimizedChildData>(getMinimizedData());
			}

		private native JsArray<DockPanelData> getPanelDataArray()
		/*-{
			return this.panels;
		}-*/;

		public native void addMinimizedChildData(MinimizedChildData childData)
		/*-{
			this.minimizedChildren.push(childData);
		}-*/;

		private native JsArray<MinimizedChildData> getMinimizedData()
		/*-{
			return this.minimizedChildren;
		}-*/;

		/**
		 * Removes only the first entry with this name. Returns false when there is none.
		 */
		public boolean removeMinimizedChildData(String name)
			{
			boolean found = false;
			int i = 0;
			for (MinimizedChildData childData : getMinimizedDataList())
				{
				if (childData.getName().equals(name))
					{
					found = true;
					break;
					}
				++i;
				}
			if (found)
				{
				removeMimimizedData(i);
				}
			return found;
			}

		private native void removeMimimizedData(int i)
		/*-{
			this.minimizedChildren.splice(i, 1);
		}-*/;

		/**
		 * Get-or-create by name. A new entry starts with size -1.
		 */
		public WidgetData getWidgetData(String name)
			{
			for (WidgetData widgetData : getWidgetDataList())
				{
				if (widgetData.getName().equals(name))
					{
					return widgetData;
					}
				}
			WidgetData widgetData = WidgetData.create(name);
			addWidgetData(widgetData);
			return widgetData;
			}

		public JsArrayList<WidgetData> getWidgetDataList()
			{
			return new JsArrayList<WidgetData>(getWidgetDataArray());
			}

		private native JsArray<WidgetData> getWidgetDataArray()
		/*-{
			return this.widgetSizes;
		}-*/;

		private native void addWidgetData(WidgetData widgetData)
		/*-{
			this.widgetSizes.push(widgetData);
		}-*/;
		}

	private final DockLayoutContainer m_container;
	private DockLayoutContainerData m_data;

	// set when the change method is called before initialization, and then
	// applied
	// at the end of the initialization
	private DockLayoutContainerData m_changedData;

	/**
	 * Initializes this personalizer with the specified dock container. To personalize, the provider must be set on the container.
	 * 
	 * @param container
	 *            The dock container to personalize.
	 */
	public DockPanelPersonalizerJSON(DockLayoutContainer container)
		{
		m_container = container;
		// Starts empty and is filled by initDockPanel and initWidget while the container sets
		// itself up.
		m_data = DockLayoutContainerData.create();

		m_container.addDockWidgetMovedHandler(this);
		m_container.addDockPanelResizedHandler(this);
		m_container.addDockWidgetResizedHandler(this);
		}

	@Override
	public void initDockPanel(DockPosition position)
		{
		// Called only for its side effect, so that every panel position has an entry even when it
		// has no children.
		m_data.getDockPanelData(position);
		}

	@Override
	public void initialized()
		{
		if (m_changedData != null)
			{
			// Pending data is applied before m_initialized is set, and is cleared so that it is
			// applied only once.
			change(m_changedData);
			m_changedData = null;
			}
		m_initialized = true;
		}

	@Override
	public void initWidget(DockPosition position, String name, boolean minimized)
		{
		if (minimized)
			{
			// Widgets that start minimized have no earlier index, hence -1.
			MinimizedChildData data = MinimizedChildData.create(name, position, -1);
			m_data.addMinimizedChildData(data);
			}
		else
			{
			DockPanelData panelData = m_data.getDockPanelData(position);
			panelData.insertChildName(name, -1);
			}
		}

	@Override
	public void onWidgetMoved(DockWidgetMovedEvent event)
		{
		String name = event.getName();

		DockPosition fromPosition = event.getFromPosition();
		// A widget is tracked either in the minimized list or in a panel's child names. It is
		// removed from the panel only when it was not minimized.
		if (!m_data.removeMinimizedChildData(name))
			{
			DockPanelData fromPanelData = m_data.getDockPanelData(fromPosition);
			fromPanelData.removeChildName(name);
			}

		if (event.isMinimized())
			{
			MinimizedChildData data = MinimizedChildData.create(name, fromPosition, event.getFromIndex());
			m_data.addMinimizedChildData(data);
			}
		else
			{
			DockPanelData toPanelData = m_data.getDockPanelData(event.getToPosition());
			// A negative toIndex appends the name to the end of the panel's list.
			toPanelData.insertChildName(name, event.getToIndex());
			}
		}

	@Override
	public void onPanelResized(DockPanelResizedEvent event)
		{
		DockPanelData panelData = m_data.getDockPanelData(event.getPosition());
		panelData.setSize(event.getSize());
		}

	@Override
	public void onWidgetResized(DockWidgetResizedEvent event)
		{
		WidgetData widgetData = m_data.getWidgetData(event.getName());
		widgetData.setSize(event.getSize());
		}

	@Override
	protected DockLayoutContainerData getDataObject()
		{
		return m_data;
		}

	@Override
	protected void setDataObject(DockLayoutContainerData data)
		{
		if (!isInitialized())
			{
			// if we haven't been initialized yet, we need to change later after
			// the components have been initialized.
			m_changedData = data;
			}
		else
			{
			change(data);
			}
		}

	private void change(DockLayoutContainerData data)
		{
		// Order matters: first minimize, then place each panel's children at indices 0, 1, 2, ...
		// in saved order, and only then apply panel and widget sizes.
		for (MinimizedChildData childData : data.getMinimizedDataList())
			{
			m_container.minimizeWidget(childData.getName(), true);
			}

		for (DockPanelData panelData : data.getPanelDataList())
			{
			JsArrayString childNames = panelData.getChildNames();
			for (int j = 0; j < childNames.length(); j++)
				{
				m_container.moveWidget(childNames.get(j), panelData.getPosition(), j, true);
				}
			}

		for (DockPanelData panelData : data.getPanelDataList())
			{
			// -1 marks a panel with no saved size.
			if (panelData.getSize() != -1)
				{
				m_container.setDockPanelPixelSizeNoCreate(panelData.getPosition(), panelData.getSize());
				}
			}

		for (WidgetData widgetData : data.getWidgetDataList())
			{
			m_container.setWidgetPixelSize(widgetData.getName(), widgetData.getSize());
			}

		// The applied object becomes the live data, so later move and resize events edit it.
		m_data = data;
		}

	/**
	 * Set only by initialized(). Until then setDataObject defers to m_changedData.
	 */
	private boolean m_initialized = false;

	/**
	 * @return true when this personalizer has been initialized.
	 */
	public boolean isInitialized()
		{
		return m_initialized;
		}
	}
