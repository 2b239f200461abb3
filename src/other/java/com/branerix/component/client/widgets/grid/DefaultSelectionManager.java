/*
 * Keeps a grid's row selection on top of a SetSelectionModel, which holds the real selected set,
 * and an ObjectIndex that maps row positions to objects. Every model change runs
 * onSelectionChange. That method snapshots the set, records a newly added object as the range
 * anchor, and re-fires SelectionChangeEvent on a private event bus. A separate disabled set blocks
 * selection of single objects, and setSelection, setSelected and selectAll all consult it.
 * Select-all can be switched off, and changes to enabling fire their own events on the same bus.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SetSelectionModel;
import com.branerix.component.client.widgets.events.RowSelectionEvent;
import com.branerix.component.client.widgets.events.SelectAllEnabledEvent;
import com.branerix.component.client.widgets.events.SelectionEnabledEvent;

import java.util.HashSet;
import java.util.Set;

public class DefaultSelectionManager<T> implements SelectionManager<T>, SelectionChangeEvent.HasSelectionChangedHandlers {
	private final EventBus m_eventBus = new SimpleEventBus();
	private final SetSelectionModel<T> m_selectionModel;
	private final ObjectIndex<T> m_objectIndex;
	/**
	 * Copy of the model's selected set as of the last change. It is used to spot additions and to
	 * answer getSelectedCount.
	 */
	private Set<T> m_selection = new HashSet<T>();
	private Set<T> m_disabled = new HashSet<T>();
	/**
	 * Anchor for RANGE selection; it is moved by onSelectionChange and by setSelection.
	 */
	private T m_lastChanged = null;
	private boolean m_selectAllEnabled = true;

	public DefaultSelectionManager(ObjectIndex<T> objectIndex, SetSelectionModel<T> selectionModel) {
		assert selectionModel != null;

		m_selectionModel = selectionModel;
		m_objectIndex = objectIndex;
		m_lastChanged = null;

		m_selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {

			public void onSelectionChange(SelectionChangeEvent event) {
				DefaultSelectionManager.this.onSelectionChange();
			}
		});

		// The first call snapshots whatever the model already holds. This way getSelectedCount is
		// correct before any change, and the anchor may already point at a selected object.
		onSelectionChange();
	}

	private void onSelectionChange() {
		// Any object not present in the previous snapshot becomes the anchor. If several were
		// added at once, the last one in the set's iteration order wins. Removals never move the
		// anchor.
		for (T object : m_selectionModel.getSelectedSet()) {
			if (!m_selection.contains(object))
				m_lastChanged = object;
		}
		m_selection = new HashSet<T>(m_selectionModel.getSelectedSet());
		// Fired with this manager as the source, so handlers registered on m_eventBus hear it.
		SelectionChangeEvent.fire(this);
	}

	@Override
	public void setSelection(T object, RowSelectionEvent.SelectionType selectionType) {
		// Disabled objects are ignored for every selection type, and the anchor stays where it
		// was.
		if (!isSelectionEnabled(object))
			return;

		switch (selectionType) {
		case SINGLE:
			// clear and setSelected can each trigger onSelectionChange through the model, and the
			// anchor is set explicitly afterwards.
			m_selectionModel.clear();
			m_selectionModel.setSelected(object, true);
			m_lastChanged = object;
			break;

		case TOGGLE:
			m_selectionModel.setSelected(object, !m_selectionModel.isSelected(object));
			m_lastChanged = object;
			break;

		case RANGE:
			// Selects the objects strictly after the anchor up to and including the clicked one,
			// and keeps the existing selection. For example, anchor at 2 and click at 5 selects 3,
			// 4 and 5; anchor at 5 and click at 2 selects 4, 3 and 2. If either object is missing
			// from the index (-1), nothing is selected.
			if (m_lastChanged != null) {
				int lastChangedIndex = m_objectIndex.findObject(m_lastChanged);
				int selectedIndex = m_objectIndex.findObject(object);
				if (lastChangedIndex != -1 && selectedIndex != -1) {
					if (selectedIndex > lastChangedIndex) {
						for (int i = lastChangedIndex + 1; i <= selectedIndex; i++)
							m_selectionModel.setSelected(m_objectIndex.getObject(i), true);
					} else {
						for (int i = lastChangedIndex - 1; i >= selectedIndex; i--)
							m_selectionModel.setSelected(m_objectIndex.getObject(i), true);
					}
				}
			}
			// The anchor moves to the clicked object even when no anchor existed or nothing was
			// added.
			m_lastChanged = object;
			break;
		}
	}

	@Override
	public void setSelected(T object, boolean selected) {
		if (isSelectionEnabled(object))
			m_selectionModel.setSelected(object, selected);
	}

	@Override
	public boolean isSelected(T object) {
		return m_selectionModel.isSelected(object);
	}

	/**
	 * @param event
	 *            the event to fire on the internal event bus
	 * @see com.google.gwt.event.shared.SimpleEventBus#fireEvent(com.google.gwt.event.shared.GwtEvent)
	 */
	public void fireEvent(GwtEvent<?> event) {
		m_eventBus.fireEvent(event);
	}

	@Override
	public HandlerRegistration addSelectionChangeHandler(SelectionChangeEvent.Handler handler) {
		return m_eventBus.addHandler(SelectionChangeEvent.getType(), handler);
	}

	@Override
	public void selectAll() {
		// Walks indexes 0 to count-1 and skips disabled objects. It does nothing while select-all
		// is turned off.
		if (m_selectAllEnabled)
			for (int i = 0; i < m_objectIndex.getObjectCount(); i++) {
				T object = m_objectIndex.getObject(i);
				if (isSelectionEnabled(object))
					m_selectionModel.setSelected(object, true);
			}
	}

	@Override
	public void clearSelection() {
		m_selectionModel.clear();
	}

	@Override
	public void setSelectionEnabled(T object, boolean enabled) {
		boolean changed;
		if (enabled) {
			// Set add and remove report whether anything changed, so the event fires only on a
			// real change. Disabling an object also deselects it.
			changed = m_disabled.remove(object);
		} else {
			changed = m_disabled.add(object);
			m_selectionModel.setSelected(object, false);
		}
		if (changed)
			m_eventBus.fireEvent(new SelectionEnabledEvent());
	}

	@Override
	public boolean isSelectionEnabled(T object) {
		return !m_disabled.contains(object);
	}

	@Override
	public HandlerRegistration addSelectionEnabledHandler(SelectionEnabledEvent.Handler handler) {
		return m_eventBus.addHandler(SelectionEnabledEvent.getType(), handler);
	}

	@Override
	public int getSelectedCount() {
		return m_selection.size();
	}

	@Override
	public int getSelectableCount() {
		// Number of objects in the index minus the size of the disabled set.
		return m_objectIndex.getObjectCount() - m_disabled.size();
	}

	public HandlerRegistration addSelectAllEnabledHandler(SelectAllEnabledEvent.Handler handler) {
		return m_eventBus.addHandler(SelectAllEnabledEvent.getType(), handler);
	}

	public void setSelectAllEnabled(boolean a_enabled) {
		// The event fires only when the flag actually flips.
		if (a_enabled != m_selectAllEnabled) {
			m_selectAllEnabled = a_enabled;
			fireEvent(new SelectAllEnabledEvent());
		}
	}

	public boolean isSelectAllEnabled() {
		return m_selectAllEnabled;
	}
}
