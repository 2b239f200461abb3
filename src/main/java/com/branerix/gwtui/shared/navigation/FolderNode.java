package com.branerix.gwtui.shared.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu folder. Its children may be loaded later than the folder itself.
 */
@SuppressWarnings("serial")
public class FolderNode extends MenuNodeX {

	private ArrayList<MenuNodeX> m_children = new ArrayList<MenuNodeX>();
	private boolean m_childrenLoaded;

	public List<MenuNodeX> getChildren() {
		return m_children;
	}

	public void addChild(MenuNodeX a_child) {
		m_children.add(a_child);
	}

	public boolean isChildrenLoaded() {
		return m_childrenLoaded;
	}

	public void setChildrenLoaded(boolean a_loaded) {
		m_childrenLoaded = a_loaded;
	}
}
