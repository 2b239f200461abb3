package com.branerix.gwtui.server.web;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.config.ConfigManager;
import com.branerix.gwtui.shared.CallInfoBase;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Input;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.Option;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.commands.ProgressCheckCommand;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.ChangeInfo;
import com.branerix.gwtui.shared.events.FocusInfo;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.ZoomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A session (screen) that the web server runs itself, in the manner of a backend session: it
 * sends its form, tuples, command states and messages in its SessionUpdate, and the client's
 * commands, events and answers reach it through the hooks (onSessionStart, onChangeEvent,
 * onFormCommand, onSave, ...). Its application (FourGLApplicationState) starts it, passes it the
 * client's calls and collects its updates.
 */
public abstract class FourGLWebSession {

    /** How a detail view (a sub session) is opened. */
    public enum DetailMode {
        NEW,
        MODIFY,
        DUPLICATE
    }

    /** The grid rows shown at once when the client does not tell. */
    static final int DEFAULT_MAX_TUPLES = 20;

    private static final String QUESTION_DELETE = "delete";
    private static final String QUESTION_CLOSE = "close";
    private static final String YES = "yes";
    private static final String NO = "no";

    private final ApplicationState m_application;
    private final String m_code;
    private final String m_title;
    private String m_id;
    private FourGLWebSession m_parent;
    private boolean m_zoom;
    private SessionUpdate m_update;
    private boolean m_dirty;
    private String m_question;

    private final List<Integer> m_selectedTuples = new ArrayList<Integer>();
    private int m_anchorTuple;
    private int m_recordStart = 0;
    private int m_maxTuples = DEFAULT_MAX_TUPLES;
    private int m_maxRecords;
    private TupleProvider m_gridContainer;
    private int m_gridRowsShown;

    /**
     * A grid row of the session; its state is the selection of the row it is sent for.
     */
    public abstract class SessionTuple implements Tuple {
        private boolean m_selected;

        public TupleUpdate.TupleState getTupleState() {
            return m_selected ? TupleUpdate.TupleState.SELECT : TupleUpdate.TupleState.DESELECT;
        }

        @Override
        public abstract TupleUpdate getTupleUpdate(int a_tupleNumber);
    }

    public FourGLWebSession(ApplicationState a_application, String a_code, String a_title) {
        m_application = a_application;
        m_code = a_code;
        m_title = a_title;
    }

    public ApplicationState getApplicationState() {
        return m_application;
    }

    public ConfigManager getConfigManager() {
        return m_application.getConfigManager();
    }

    public String getLabel(String a_code, Object... a_parameters) {
        return m_application.getLabel(a_code, a_parameters);
    }

    public String getId() {
        return m_id;
    }

    /**
     * The update that the client gets with the answer to its current call (or the next one).
     */
    public synchronized SessionUpdate getSessionUpdate() {
        if (m_update == null) {
            m_update = new SessionUpdate(m_id);
        }
        return m_update;
    }

    /** @return the pending update, or null; the session starts a new one. */
    synchronized SessionUpdate takeSessionUpdate() {
        SessionUpdate update = m_update;
        m_update = null;
        return update;
    }

    public void setDirty(boolean a_dirty) {
        m_dirty = a_dirty;
    }

    /** The session holds changes that are not saved. */
    public boolean isDirty() {
        return m_dirty;
    }

    /** The selected rows of the grid, by their numbers (1 is the first row shown), ascending. */
    public List<Integer> getSelectedTuples() {
        List<Integer> selected = new ArrayList<Integer>(m_selectedTuples);
        Collections.sort(selected);
        return selected;
    }

    public int getSelectedTuplesCount() {
        return m_selectedTuples.size();
    }

    /** The index of the record shown in the first row of the grid. */
    public int getRecordStart() {
        return m_recordStart;
    }

    /** The number of rows the grid shows at once. */
    public int getMaxTuples() {
        return m_maxTuples;
    }

    void setMaxTuples(int a_maxTuples) {
        m_maxTuples = a_maxTuples;
    }

    /** The number of records the grid can show. */
    public void setMaxRecords(int a_maxRecords) {
        m_maxRecords = a_maxRecords;
    }

    /** A message for the user, with the text of a label. */
    public void sendMessage(Message.Severity a_severity, String a_code, Object... a_parameters) {
        Message message = new Message();
        message.setSeverity(a_severity);
        message.setCode(a_code);
        message.setText(getLabel(a_code, a_parameters));
        message.setSessionCode(m_code);
        getSessionUpdate().addMessage(message);
    }

    /** Starts a session that this one opened, such as a detail view. */
    public void startSubSession(FourGLWebSession a_session) {
        getApplication().startSession(a_session, this, false);
    }

    /**
     * Starts a session to choose a value from; its result comes back in onZoomChildClose when it
     * closes.
     */
    public void startZoomSession(FourGLWebSession a_session) {
        getApplication().startSession(a_session, this, true);
    }

    /** The session's grid shows the tuples of this provider (see sendTupleUpdatesForGrid). */
    public void setGridContainer(TupleProvider a_provider) {
        m_gridContainer = a_provider;
    }

    /**
     * Sends the rows of the grid container that the grid shows; rows that were shown before and
     * have no tuple now are sent empty.
     */
    public SessionUpdate sendTupleUpdatesForGrid() {
        SessionUpdate update = getSessionUpdate();
        List<? extends Tuple> tuples = m_gridContainer.getGridTuples();
        int tupleNumber = 1;
        for (int index = m_recordStart; index < tuples.size() && tupleNumber <= m_maxTuples; index++, tupleNumber++) {
            Tuple tuple = tuples.get(index);
            if (tuple instanceof SessionTuple) {
                ((SessionTuple) tuple).m_selected = m_selectedTuples.contains(tupleNumber);
            }
            update.addTupleUpdate(tuple.getTupleUpdate(tupleNumber));
        }
        for (int empty = tupleNumber; empty <= m_gridRowsShown; empty++) {
            update.addTupleUpdate(TupleUpdate.getEmptyTupleUpdate(empty));
        }
        m_gridRowsShown = tupleNumber - 1;
        return update;
    }

    /** The rows of the grid changed (NotifyingGridList): the selection no longer holds. */
    void gridChanged(int a_size) {
        setMaxRecords(a_size);
        m_selectedTuples.clear();
        m_anchorTuple = 0;
    }

    /**
     * Ends the session. A zoom session hands its result (null for none) to the session that opened
     * it.
     */
    protected void close(Object a_result) {
        onClose();
        getSessionUpdate().setClosed(true);
        getApplication().endSession(this);
        destroy();
        if (m_zoom) {
            m_parent.onZoomChildClose(a_result);
        }
    }

    private FourGLApplicationState getApplication() {
        return (FourGLApplicationState) m_application;
    }

    /** Starts the session under its id; the first update tells its code, title and parent. */
    void start(String a_id, FourGLWebSession a_parent, boolean a_zoom) {
        m_id = a_id;
        m_parent = a_parent;
        m_zoom = a_zoom;
        SessionUpdate update = getSessionUpdate();
        update.setCode(m_code);
        update.setTitle(m_title);
        if (a_parent != null) {
            update.setParentId(a_parent.getId());
            update.setFloat(true);
            update.setModal(true);
        }
        onSessionStart();
    }

    /** Passes a call of the client to the hook it is meant for. */
    void handleCall(CallInfoBase a_call) {
        if (a_call instanceof FourGLCommand) {
            onCommand((FourGLCommand) a_call);
        } else if (a_call instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) a_call;
            onChangeEvent(event.getChangeInfo(), event.getFocusInfo());
        } else if (a_call instanceof ZoomEvent) {
            onZoomEvent(((ZoomEvent) a_call).getChangeInfo());
        } else if (a_call instanceof SelectEvent) {
            SelectEvent event = (SelectEvent) a_call;
            onTupleSelect(event.getTuple(), event.isCtrl(), event.isShift());
        } else if (a_call instanceof ProgressCheckCommand) {
            getSessionUpdate().setRunning(checkProgress());
        } else if (a_call instanceof SimpleAnswer) {
            onAnswer(((SimpleAnswer) a_call).getOptionId());
        } else if (a_call instanceof FileUploadAnswer) {
            onUploaded(((FileUploadAnswer) a_call).getHandle());
        } else {
            throw new IllegalArgumentException("Unknown call " + a_call.getClass().getName());
        }
    }

    /**
     * The standard commands: save, close (asking to save changes first), new, duplicate, open
     * (the row command), delete (after the user confirms) and refresh; form commands and other
     * commands go to onFormCommand.
     */
    private void onCommand(FourGLCommand a_command) {
        CommandId id = a_command.getCommandId();
        String name = id.getType() == CommandId.Type.STANDARD ? id.getName() : "";
        if (name.equals("file.save")) {
            onSave();
        } else if (name.equals("file.save_and_close")) {
            if (onSave()) {
                close(null);
            }
        } else if (name.equals("file.close")) {
            if (isDirty()) {
                ask(QUESTION_CLOSE, "mess.save.changes", YES, NO, "cancel");
            } else {
                close(null);
            }
        } else if (name.equals("file.new")) {
            onStartDetailView(0, DetailMode.NEW);
        } else if (name.equals("edit.duplicate")) {
            onStartDetailView(getFirstSelectedTuple(), DetailMode.DUPLICATE);
        } else if (name.equals("open.detail")) {
            onStartDetailView(getFirstSelectedTuple(), DetailMode.MODIFY);
        } else if (name.equals("edit.delete")) {
            if (getSelectedTuplesCount() > 0) {
                ask(QUESTION_DELETE, "mess.delete.confirm", YES, NO);
            }
        } else if (name.equals("view.refresh")) {
            onRefresh();
        } else {
            onFormCommand(a_command);
        }
    }

    private int getFirstSelectedTuple() {
        return m_selectedTuples.isEmpty() ? 0 : getSelectedTuples().get(0);
    }

    private void ask(String a_question, String a_code, String... a_options) {
        m_question = a_question;
        Message message = new Message();
        message.setSeverity(Message.Severity.WARNING);
        message.setCode(a_code);
        message.setText(getLabel(a_code));
        message.setSessionCode(m_code);
        Input input = new Input();
        input.setMessage(message);
        for (String id : a_options) {
            Option option = new Option();
            option.setId(id);
            option.setLabel(getLabel("mess." + id));
            option.setDefault(id.equals(a_options[0]));
            input.addOption(option);
        }
        getSessionUpdate().setInputMessage(input);
    }

    private void onAnswer(String a_option) {
        String question = m_question;
        m_question = null;
        if (QUESTION_DELETE.equals(question) && YES.equals(a_option)) {
            deleteConfirmed();
        } else if (QUESTION_CLOSE.equals(question) && YES.equals(a_option)) {
            if (onSave()) {
                close(null);
            }
        } else if (QUESTION_CLOSE.equals(question) && NO.equals(a_option)) {
            close(null);
        }
    }

    /** Builds the form and sends the first data. */
    public abstract void onSessionStart();

    /** The data is read again; a grid container's rows are sent again. */
    public void onRefresh() {
        if (m_gridContainer != null) {
            sendTupleUpdatesForGrid();
        }
    }

    /**
     * Selects a row: alone, added or removed with Ctrl, or the range from the last selected row
     * with Shift. A row number below 1 clears the selection; a row that the grid does not show is
     * ignored.
     */
    public void onTupleSelect(int a_tuple, boolean a_ctrl, boolean a_shift) {
        if (a_tuple < 1) {
            m_selectedTuples.clear();
            m_anchorTuple = 0;
            return;
        }
        if (a_tuple > Math.min(m_maxTuples, m_maxRecords - m_recordStart)) {
            return;
        }
        if (a_shift && m_anchorTuple > 0) {
            m_selectedTuples.clear();
            for (int tuple = Math.min(a_tuple, m_anchorTuple); tuple <= Math.max(a_tuple, m_anchorTuple); tuple++) {
                m_selectedTuples.add(tuple);
            }
        } else if (a_ctrl) {
            if (!m_selectedTuples.remove(Integer.valueOf(a_tuple))) {
                m_selectedTuples.add(a_tuple);
            }
            m_anchorTuple = a_tuple;
        } else {
            m_selectedTuples.clear();
            m_selectedTuples.add(a_tuple);
            m_anchorTuple = a_tuple;
        }
    }

    /** A form command (or a command the session handles itself). */
    public void onFormCommand(FourGLCommand a_command) {
    }

    /** @return false if the new value is refused. */
    public boolean onChangeEvent(ChangeInfo a_changeInfo, FocusInfo a_to) {
        return true;
    }

    /** @return true if a zoom session was started. */
    public boolean onZoomEvent(ChangeInfo a_changeInfo) {
        return false;
    }

    /** The zoom session that this session started closed, with its result or null. */
    public void onZoomChildClose(Object a_result) {
    }

    /** @return true if saved (or nothing to save). */
    public boolean onSave() {
        return true;
    }

    /** @return true while the action that the session runs is busy. */
    public boolean checkProgress() {
        return false;
    }

    /** Opens the detail view of a row (0 for none) in the given mode. */
    public void onStartDetailView(int a_tuple, DetailMode a_mode) {
    }

    public void onClose() {
    }

    /** Releases what the session holds; called when it ends and when its application ends. */
    public void destroy() {
    }

    /** The user confirmed the deletion of the selected rows. */
    public void deleteConfirmed() {
    }

    /** The client uploaded the file that the session asked for under this handle. */
    public void onUploaded(int a_handle) {
    }

    /** Adds the toolbar on the right: the close command. */
    protected void addRightToolbar(Form a_form) {
        CommandId close = new CommandId(CommandId.Type.STANDARD, "file.close");
        a_form.addToolBar(true, new Form.ToolBar(new Form.ToolBar.Item[] {
                new Form.ToolBar.Item(close, null, getLabel("file.close"), true, false, false) }, false));
    }
}
