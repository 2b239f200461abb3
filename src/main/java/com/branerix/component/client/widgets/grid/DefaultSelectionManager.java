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

/**
 * The default selection manager implementation. This class directly wraps the
 * underlying selection model. It also adds additional functionality above and
 * beyond the capabilities of {@link SelectionModel}.
 * 
 * @param <T>
 *            the concrete data type of the selection model
 */
public class DefaultSelectionManager<T> implements SelectionManager<T>,
		SelectionChangeEvent.HasSelectionChangedHandlers {

	/**
	 * Handlers for this manager's own events live on this private bus, separate from the handlers
	 * on the wrapped selection model; fireEvent also routes here.
	 */
	private final EventBus m_eventBus = new SimpleEventBus();

	private final SetSelectionModel<? super T> m_selectionModel;
	private final ObjectIndex<T> m_objectIndex;
	/**
	 * Snapshot of the model's selected set as of the last change notification. It is used to
	 * detect newly added objects and to answer getSelectedCount, so the count follows this
	 * snapshot rather than querying the model.
	 */
	private Set<Object> m_selection = new HashSet<Object>();
	private Set<T> m_disabled = new HashSet<T>();
	private Object m_lastChanged = null;
	private boolean m_selectAllEnabled = true;

	/**
	 * Construct a new selection manager.
	 * 
	 * @param objectIndex
	 *            the data index
	 * @param selectionModel
	 *            the underlying selection model
	 */
	public DefaultSelectionManager(ObjectIndex<T> objectIndex,
			SetSelectionModel<? super T> selectionModel) {
		assert selectionModel != null;

		m_selectionModel = selectionModel;
		m_objectIndex = objectIndex;
		m_lastChanged = null;

		// Every change in the wrapped model refreshes the snapshot and re-fires a
		// SelectionChangeEvent from this manager, so listeners only need to register here.
		m_selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			@Override
			public void onSelectionChange(SelectionChangeEvent event) {
				DefaultSelectionManager.this.onSelectionChange();
			}
		});

		// Seeds the snapshot from whatever the model already holds and fires once.
		onSelectionChange();
	}

	/**
	 * Call after any change in selection. {@link #m_lastChanged} will be updated
	 * and a {@link SelectionChangeEvent} event will be fired.
	 */
	private void onSelectionChange() {
		// find the last object that changed
		for (Object object : m_selectionModel.getSelectedSet()) {
			// Only objects added since the last snapshot move the anchor; removals leave it
			// unchanged. If several objects were added at once, whichever the set iterates last
			// wins, and HashSet order is unspecified.
			if (!m_selection.contains(object)) {
				m_lastChanged = object;
			}
		}

		// mark the change
		m_selection = new HashSet<Object>(m_selectionModel.getSelectedSet());

		// fire the event
		SelectionChangeEvent.fire(this);
	}

	/**
	 * SINGLE replaces the selection, TOGGLE flips one object, and RANGE extends from the anchor.
	 * Each case moves the anchor to the given object.
	 */
	@Override
	public void setSelection(T object, RowSelectionEvent.SelectionType selectionType) {
		// Disabled objects are ignored entirely, including the anchor update below.
		if (!isSelectionEnabled(object)) {
			return;
		}

		switch (selectionType) {
		case SINGLE:
			m_selectionModel.clear();
			m_selectionModel.setSelected(object, true);
			m_lastChanged = object;
			break;

		case TOGGLE:
			m_selectionModel.setSelected(object,
					!m_selectionModel.isSelected(object));
			m_lastChanged = object;
			break;

		// RANGE only adds to the selection and never deselects. With no anchor, only the anchor
		// moves.
		case RANGE:
			if (m_lastChanged != null) {
				// Find the indexes of the last changed and the selected object.
				int lastChangedIndex = m_objectIndex.findObject(m_lastChanged);
				int selectedIndex = m_objectIndex.findObject(object);

				// If either object is not in the index, findObject gives -1, nothing is selected,
				// and the anchor still moves. The loops start one past the anchor, so the anchor's
				// own state is left alone. For example, anchor at 2 and click at 5 selects 3, 4
				// and 5; anchor at 5 and click at 2 selects 4, 3 and 2.
				if (lastChangedIndex != -1 && selectedIndex != -1) {
					// Determine which index is larger to use in the for-loop.
					if (selectedIndex > lastChangedIndex) {
						// Select between changedIndex and selectedIndex.
						for (int i = lastChangedIndex + 1; i <= selectedIndex; i++) {
							m_selectionModel.setSelected(
									m_objectIndex.getObject(i), true);
						}
					} else {
						// Select between selectedIndex and changedIndex.
						for (int i = lastChangedIndex - 1; i >= selectedIndex; i--) {
							m_selectionModel.setSelected(
									m_objectIndex.getObject(i), true);
						}
					}
				}
			}

			// The new object now is the last object that changed.
			m_lastChanged = object;
			break;
		}
	}

	@Override
	public void setSelected(T object, boolean selected) {
		if (isSelectionEnabled(object)) {
			m_selectionModel.setSelected(object, selected);
		}
	}

	@Override
	public boolean isSelected(T object) {
		return m_selectionModel.isSelected(object);
	}

	@Override
	public void fireEvent(GwtEvent<?> event) {
		m_eventBus.fireEvent(event);
	}

	@Override
	public HandlerRegistration addSelectionChangeHandler(
			SelectionChangeEvent.Handler handler) {
		return m_eventBus.addHandler(SelectionChangeEvent.getType(), handler);
	}

	@Override
	public void selectAll() {
		// When select-all is turned off, this does nothing at all; otherwise disabled objects are
		// skipped.
		if (m_selectAllEnabled) {
			for (int i = 0; i < m_objectIndex.getObjectCount(); i++) {
				T object = m_objectIndex.getObject(i);
				if (isSelectionEnabled(object)) {
					m_selectionModel.setSelected(object, true);
				}
			}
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
			// The return value of Set.add and Set.remove tells whether the state really changed,
			// so the event fires only on an actual change. Disabling also deselects the object;
			// re-enabling does not restore its selection.
			changed = m_disabled.remove(object);
		} else {
			changed = m_disabled.add(object);
			m_selectionModel.setSelected(object, false);
		}

		if (changed) {
			m_eventBus.fireEvent(new SelectionEnabledEvent());
		}
	}

	@Override
	public boolean isSelectionEnabled(T object) {
		return !m_disabled.contains(object);
	}

	@Override
	public HandlerRegistration addSelectionEnabledHandler(
			SelectionEnabledEvent.Handler handler) {
		return m_eventBus.addHandler(SelectionEnabledEvent.getType(), handler);
	}

	@Override
	public int getSelectedCount() {
		return m_selection.size();
	}

	@Override
	public int getSelectableCount() {
		// Subtracts every entry in the disabled set, whether or not that object is still in the
		// index. For example, 10 objects with 3 disabled gives 7.
		return m_objectIndex.getObjectCount() - m_disabled.size();
	}

	@Override
	public HandlerRegistration addSelectAllEnabledHandler(SelectAllEnabledEvent.Handler handler) {
		return m_eventBus.addHandler(SelectAllEnabledEvent.getType(), handler);
	}

	@Override
	public void setSelectAllEnabled(boolean enabled) {
		// Fires only on an actual change, through the private bus.
		if (enabled != m_selectAllEnabled) {
			m_selectAllEnabled = enabled;
			fireEvent(new SelectAllEnabledEvent());
		}
	}

	@Override
	public boolean isSelectAllEnabled() {
		return m_selectAllEnabled;
	}
}
