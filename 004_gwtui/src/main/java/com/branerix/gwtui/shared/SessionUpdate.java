package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;

import java.util.ArrayList;

/**
 * The changes of one session (screen) for the client: its ids, where it is shown, and the changes
 * that concern the whole application, which the server moves to an ApplicationUpdate.
 */
@SuppressWarnings("serial")
public class SessionUpdate extends Update {

	private String m_id;
	private String m_parentId;
	private String m_sid;
	private String m_cpsId;
	private String m_oldId;
	private boolean m_float;
	private boolean m_modal;
	private String m_changeCompanyId;
	private String m_changeCompanyDesc;
	private Pair<String, String> m_changeRole;
	private LanguageInfo m_changeDataLanguage;
	private boolean m_refreshTopMenu;
	private ArrayList<Message> m_nonIntMessages;

	/** For serialization. */
	protected SessionUpdate() {
	}

	public SessionUpdate(String a_id) {
		m_id = a_id;
	}

	public String getId() {
		return m_id;
	}

	public String getParentId() {
		return m_parentId;
	}

	public void setParentId(String a_parentId) {
		m_parentId = a_parentId;
	}

	public String getSid() {
		return m_sid;
	}

	public void setSid(String a_sid) {
		m_sid = a_sid;
	}

	public String getCpsId() {
		return m_cpsId;
	}

	public void setCpsId(String a_cpsId) {
		m_cpsId = a_cpsId;
	}

	public String getOldId() {
		return m_oldId;
	}

	public void setOldId(String a_oldId) {
		m_oldId = a_oldId;
	}

	public boolean isFloat() {
		return m_float;
	}

	public void setFloat(boolean a_float) {
		m_float = a_float;
	}

	public boolean isModal() {
		return m_modal;
	}

	public void setModal(boolean a_modal) {
		m_modal = a_modal;
	}

	public String getChangeCompanyId() {
		return m_changeCompanyId;
	}

	public String getChangeCompanyDesc() {
		return m_changeCompanyDesc;
	}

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

	public LanguageInfo getChangeDataLanguage() {
		return m_changeDataLanguage;
	}

	public void setChangeDataLanguage(LanguageInfo a_language) {
		m_changeDataLanguage = a_language;
	}

	public boolean isRefreshTopMenu() {
		return m_refreshTopMenu;
	}

	public void setRefreshTopMenu(boolean a_refresh) {
		m_refreshTopMenu = a_refresh;
	}

	public ArrayList<Message> getNonIntMessages() {
		return m_nonIntMessages;
	}

	public void setNonIntMessages(ArrayList<Message> a_messages) {
		m_nonIntMessages = a_messages;
	}
}
