/*
 * Abstract base extended by FolderNode and SessionNode, holding code, description, path and order
 * through plain getters and setters; nothing is set at construction, so fields start null or zero.
 */
package com.branerix.gwtui.shared.navigation;

import java.io.Serializable;
import java.util.List;

/**
 * A node of the application menu: its code, description, path of parent codes and order.
 */
@SuppressWarnings("serial")
public abstract class MenuNodeX implements Serializable {

	private String m_code;
	private String m_description;
	private List<String> m_path;
	private int m_order;

	public String getCode() {
		return m_code;
	}

	public void setCode(String a_code) {
		m_code = a_code;
	}

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String a_description) {
		m_description = a_description;
	}

	/**
	 * This returns the stored list itself, so changing it changes this node's path; it is null
	 * until setPath is called.
	 */
	public List<String> getPath() {
		return m_path;
	}

	public void setPath(List<String> a_path) {
		m_path = a_path;
	}

	public int getOrder() {
		return m_order;
	}

	public void setOrder(int a_order) {
		m_order = a_order;
	}
}
