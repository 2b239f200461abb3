/*
 * Holds application-wide change values that are set through its setters and read back through its
 * getters, with no logic of its own; each boolean starts as false and each object field starts as
 * null until its setter is called.
 */
package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;

/**
 * A change that concerns the whole application and so every window of it: company, role, data
 * language, top menu, or waiting non-interrupting messages.
 */
@SuppressWarnings("serial")
public class ApplicationUpdate extends Update {

	private boolean m_nonIntMessage;
	/**
	 * Only setChangeCompany writes this field and the next one.
	 */
	private String m_changeCompanyId;
	private String m_changeCompanyDesc;
	private Pair<String, String> m_changeRole;
	private boolean m_refreshTopMenu;
	private LanguageInfo m_changeDataLanguage;

	public boolean isNonIntMessage() {
		return m_nonIntMessage;
	}

	public void setNonIntMessage(boolean a_nonIntMessage) {
		m_nonIntMessage = a_nonIntMessage;
	}

	public String getChangeCompanyId() {
		return m_changeCompanyId;
	}

	public String getChangeCompanyDesc() {
		return m_changeCompanyDesc;
	}

	/**
	 * Both company fields are written in one call, so the id and the description always come from
	 * the same call and cannot be set apart.
	 */
	public void setChangeCompany(String a_id, String a_description) {
		m_changeCompanyId = a_id;
		m_changeCompanyDesc = a_description;
	}

	public Pair<String, String> getChangeRole() {
		return m_changeRole;
	}

	public void setChangeRole(Pair<String, String> a_role) {
		m_changeRole = a_role;
	}

	public boolean isRefreshTopMenu() {
		return m_refreshTopMenu;
	}

	public void setRefreshTopMenu(boolean a_refresh) {
		m_refreshTopMenu = a_refresh;
	}

	public LanguageInfo getChangeDataLanguage() {
		return m_changeDataLanguage;
	}

	public void setChangeDataLanguage(LanguageInfo a_language) {
		m_changeDataLanguage = a_language;
	}
}
