package com.branerix.gwtui.shared;

import com.branerix.component.shared.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The changes of one session (screen) for the client: its ids, where it is shown, and the changes
 * that concern the whole application, which the server moves to an ApplicationUpdate.
 */
@SuppressWarnings("serial")
public class SessionUpdate extends Update {

	/** The session shows a grid of tuples (overview) or one tuple (detail). */
	public static enum SessionMode {
		OVERVIEW,
		DETAIL
	}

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
	private String m_code;
	private String m_title;
	private SessionMode m_mode;
	private boolean m_ncrs;
	private boolean m_active;
	private Form m_form;
	private ArrayList<TupleUpdate> m_tupleUpdates = new ArrayList<TupleUpdate>();
	private ArrayList<CommandUpdate> m_commandUpdates = new ArrayList<CommandUpdate>();
	private CommandId m_rowCommand;
	private OpenUrlInfo m_openUrl;
	private Input m_inputMessage;
	private ArrayList<Message> m_messages = new ArrayList<Message>();
	private boolean m_running;
	private Boolean m_insertMode;
	private String m_statusMode;
	private Integer m_fileUploadHandle;
	private boolean m_closed;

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

	/** The code of the session, sent with its first update. */
	public String getCode() {
		return m_code;
	}

	public void setCode(String a_code) {
		m_code = a_code;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String a_title) {
		m_title = a_title;
	}

	public SessionMode getMode() {
		return m_mode;
	}

	public void setMode(SessionMode a_mode) {
		m_mode = a_mode;
	}

	/** The grid shows no current record (rows are only selected). */
	public boolean isNcrs() {
		return m_ncrs;
	}

	public void setNcrs(boolean a_ncrs) {
		m_ncrs = a_ncrs;
	}

	public boolean isActive() {
		return m_active;
	}

	public void setActive(boolean a_active) {
		m_active = a_active;
	}

	public Form getForm() {
		return m_form;
	}

	public void setForm(Form a_form) {
		m_form = a_form;
	}

	public List<TupleUpdate> getTupleUpdates() {
		return m_tupleUpdates;
	}

	public void addTupleUpdate(TupleUpdate a_update) {
		m_tupleUpdates.add(a_update);
	}

	public List<CommandUpdate> getCommandUpdates() {
		return m_commandUpdates;
	}

	public void addCommandUpdate(CommandUpdate a_update) {
		m_commandUpdates.add(a_update);
	}

	/** The command that opening a row (double click) gives. */
	public CommandId getRowCommand() {
		return m_rowCommand;
	}

	public void setRowCommand(CommandId a_command) {
		m_rowCommand = a_command;
	}

	public OpenUrlInfo getOpenUrl() {
		return m_openUrl;
	}

	public void setOpenUrl(OpenUrlInfo a_info) {
		m_openUrl = a_info;
	}

	/** A question for the user, answered with answers.SimpleAnswer. */
	public Input getInputMessage() {
		return m_inputMessage;
	}

	public void setInputMessage(Input a_input) {
		m_inputMessage = a_input;
	}

	/** The messages of the session to show. */
	public List<Message> getMessages() {
		return m_messages;
	}

	public void addMessage(Message a_message) {
		m_messages.add(a_message);
	}

	/** The session runs an action: the client asks for its progress (ProgressCheckCommand). */
	public boolean isRunning() {
		return m_running;
	}

	public void setRunning(boolean a_running) {
		m_running = a_running;
	}

	public Boolean getInsertMode() {
		return m_insertMode;
	}

	public void setInsertMode(boolean a_insertMode) {
		m_insertMode = a_insertMode;
	}

	public String getStatusMode() {
		return m_statusMode;
	}

	public void setStatusMode(String a_statusMode) {
		m_statusMode = a_statusMode;
	}

	/**
	 * The session asks for a file: the client uploads it under this handle, then answers with
	 * answers.FileUploadAnswer.
	 */
	public Integer getFileUploadHandle() {
		return m_fileUploadHandle;
	}

	public void setFileUploadHandle(Integer a_handle) {
		m_fileUploadHandle = a_handle;
	}

	/** The session has ended. */
	public boolean isClosed() {
		return m_closed;
	}

	public void setClosed(boolean a_closed) {
		m_closed = a_closed;
	}
}
