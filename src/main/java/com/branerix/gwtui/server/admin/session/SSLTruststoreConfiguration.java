/*
 * Shows the truststore's certificates in a grid: each entry becomes a StoreTuple row with host,
 * type label and validity dates. Opening a row shows that certificate's details as an info
 * message. Import opens a file uploader, and a completed upload is imported into the truststore
 * before the rows are rebuilt. Delete removes the first selected entry and then rebuilds the rows.
 * Grid tuple numbers start at 1, so tuple n is m_data index n-1, and updateEntries is the one
 * place that replaces m_data and resends the grid and commands.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.admin.forms.EnvironmentsDiagnosticsForm;
import com.branerix.gwtui.server.ln.KeystoreManager;
import com.branerix.gwtui.server.ln.StoreEntry;
import com.branerix.gwtui.server.security.CertWrapper;
import com.branerix.gwtui.server.security.TruststoreImpl;
import com.branerix.gwtui.server.util.DateUtil;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.NotifyingGridList;
import com.branerix.gwtui.server.web.Tuple;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.CommandUpdate;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Message;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;
import com.branerix.gwtui.shared.commands.FourGLCommand;

import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSLTruststoreConfiguration extends FourGLWebSession implements
		TupleProvider {

	private BasicForm m_formDefinition;

	private List<StoreTuple> m_data;
	private SingleFileUploader m_cer;

	private final TruststoreImpl m_trust;
	private final ToolbarCommand m_commandImport = ToolbarCommand
			.createFormCommand("import");
	private final ToolbarCommand m_commandDelete = ToolbarCommand
			.createStandardCommand("edit.delete");

	public SSLTruststoreConfiguration(final ApplicationState a_application,
			final String a_code, final String a_title) {
		super(a_application, a_code, a_title);
		// Registers this session as the grid container, so the grid reads its rows from
		// getGridTuples.
		setGridContainer(this);
		// The truststore is fetched once from the KeystoreManager singleton and used for listing,
		// importing and deleting.
		m_trust = KeystoreManager.getInstance().getTruststoreImpl();
	}

	@Override
	public void onSessionStart() {
		final SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.OVERVIEW);
		update.setModal(false);
		update.setNcrs(true);
		update.setActive(true);

		final Form form = createForm();
		update.setForm(form);
		sendCommandUpdates();
		update.setRowCommand(new CommandId("open.detail"));
		// Runs after the form is set, so the rows are sent against the grid view created in
		// createForm.
		updateEntries();
	}

	@Override
	public void onStartDetailView(final int a_selectedTuple,
			final DetailMode a_detailMode) {
		// Tuple numbers are 1-based: selecting tuple 1 reads m_data index 0.
		final StoreEntry selTuple = m_data.get(a_selectedTuple - 1).m_storeEntry;
		final CertWrapper cert = new CertWrapper(selTuple.getCertificate());
		sendMessage(Message.Severity.INFO, "mess.details.cer",
				cert.printDetails());
	}

	private Form createForm() {
		final Form form = new Form();
		// The grid uses EnvironmentsDiagnosticsForm, whose HOST, TYPE, NOT_VALID_BEFORE and
		// NOT_VALID_AFTER fields are the ones StoreTuple fills.
		m_formDefinition = new EnvironmentsDiagnosticsForm(getApplicationState());
		m_formDefinition.addModelDataToForm(form);
		addCommandsToCommandPool(form);
		addRightToolbar(form);
		addLeftToolbar(form);

		form.setPages(new Form.Page[] { new Form.Page("Form 1",
				new Form.Field[0], m_formDefinition.createGridView()) });
		return form;
	}

	private void addLeftToolbar(final Form a_form) {
		final CommandId cmdId1 = new CommandId(CommandId.Type.STANDARD,
				"file.save_and_close");
		final Form.ToolBar.Item item1 = new Form.ToolBar.Item(cmdId1, null,
				null, true, false, false);

		final Form.ToolBar.Item item2 = new Form.ToolBar.Item(
				m_commandDelete.getCommandId(), null, null, true, false, false);

		final Form.ToolBar.Item item3 = new Form.ToolBar.Item(
				m_commandImport.getCommandId(), null, null, false, false, false);

		final Form.ToolBar toolBar2 = new Form.ToolBar(new Form.ToolBar.Item[] {
				item1, item2, item3 }, false);

		a_form.addToolBar(false, toolBar2);
	}

	private void sendCommandUpdates() {
		final SessionUpdate update = getSessionUpdate();

		CommandUpdate command = new CommandUpdate();
		command.setId(new CommandId(CommandId.Type.STANDARD,
				"file.save_and_close"));
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);

		command = new CommandUpdate();
		command.setId(new CommandId(CommandId.Type.STANDARD, "file.close"));
		command.setState(VisualState.ENABLED);
		update.addCommandUpdate(command);

		// Delete is enabled only when exactly one row is selected. Zero rows or two rows leave it
		// disabled.
		m_commandDelete.setEnabled(getSelectedTuplesCount() == 1);
		getSessionUpdate().addCommandUpdate(
				m_commandDelete.getCommandUpdate());

		m_commandImport.setEnabled(true);
		getSessionUpdate().addCommandUpdate(
				m_commandImport.getCommandUpdate());
	}

	@Override
	public void onTupleSelect(final int a_tuple, final boolean a_ctrl,
			final boolean a_shift) {
		// The superclass records the new selection first, so the delete check above sees the
		// updated count.
		super.onTupleSelect(a_tuple, a_ctrl, a_shift);
		sendCommandUpdates();
	}

	@Override
	public void onFormCommand(final FourGLCommand a_commandInfo) {
		// Only the import command is handled here. The uploader is kept in m_cer for onUploaded.
		if (a_commandInfo.getCommandId().equals(m_commandImport.getCommandId())) {
			m_cer = SingleFileUploader.getInstance(getApplicationState(),
					m_commandImport.getCommandId().getName());
			m_cer.handleSessionUpdate(getSessionUpdate());
		}
	}

	@Override
	public void onUploaded(final int handle) {
		// Depends on m_cer having been set by an earlier import command. The truststore is changed
		// and the grid rebuilt only when uploadComplete reports success for this handle.
		if (m_cer.uploadComplete(handle)) {
			m_trust.importCertificate(m_cer.getFile());
			updateEntries();
			sendMessage(Message.Severity.INFO, "mess.upload.done");
		} else {
			sendMessage(Message.Severity.ERROR, "mess.upload.error");
		}
	}

	@Override
	public void deleteConfirmed() {
		// With nothing selected, nothing is deleted. Otherwise the first selected tuple, which is
		// 1-based, picks the entry.
		if (getSelectedTuplesCount() == 0) {
			return;
		}
		final StoreEntry entryToDel = m_data
				.get(getSelectedTuples().get(0) - 1).m_storeEntry;
		try {
			// A failed result and a KeyStoreException both send the same error naming the alias,
			// and the grid is rebuilt only on success.
			if (m_trust.deleteCaCertificate(entryToDel).isOk()) {
				updateEntries();
			} else {
				sendMessage(Message.Severity.ERROR, "mess.cer.deleted.fail",
						entryToDel.getAlias());
			}
		} catch (final KeyStoreException e) {
			sendMessage(Message.Severity.ERROR, "mess.cer.deleted.fail",
					entryToDel.getAlias());
		}
	}

	private void addCommandsToCommandPool(final Form a_form) {
		final Map<CommandId, Form.Command> commands = new HashMap<CommandId, Form.Command>();
		String label = getLabel("button.import.cer");
		Form.Command command = new Form.Command(m_commandImport.getCommandId(),
				null, label, label, null, null, false, false, false, 0, '\0',
				"");
		// The import command goes into the form's command pool under its own id, with the
		// looked-up label passed in two places.
		commands.put(m_commandImport.getCommandId(), command);
		a_form.setCommands(commands);
	}

	private void updateEntries() {
		// Builds a fresh row list from the truststore on each call, wrapped in NotifyingGridList
		// with this session.
		m_data = new NotifyingGridList<StoreTuple>(getTuples(), this);
		// Sends the rebuilt grid, then turns insert mode off and clears the status mode before
		// refreshing commands, since the selection may have changed.
		final SessionUpdate sessionUpdate = sendTupleUpdatesForGrid();
		sessionUpdate.setInsertMode(false);
		sessionUpdate.setStatusMode("");
		sendCommandUpdates();
	}

	private List<StoreTuple> getTuples() {
		final List<StoreTuple> list = new ArrayList<StoreTuple>();
		for (final StoreEntry entry : m_trust.getAllEntries()) {
			list.add(new StoreTuple(entry));
		}
		return list;
	}

	@Override
	public List<? extends Tuple> getGridTuples() {
		return m_data;
	}

	/**
	 * One grid row per truststore entry. Every cell is sent as DISABLED, the type column shows the
	 * same label on every row, and both dates are formatted with DateUtil.printDate.
	 */
	private class StoreTuple extends SessionTuple {
		private final StoreEntry m_storeEntry;

		public StoreTuple(final StoreEntry a_storeEntry) {
			m_storeEntry = a_storeEntry;
		}

		@Override
		public TupleUpdate getTupleUpdate(final int a_tupleNumber) {
			final TupleUpdate tupleUpdate = new TupleUpdate();
			tupleUpdate.setNumber(a_tupleNumber);
			tupleUpdate.setTupleState(getTupleState());
			tupleUpdate.addFieldUpdate(getHost());
			tupleUpdate.addFieldUpdate(getType());
			tupleUpdate.addFieldUpdate(getGetValidBefore());
			tupleUpdate.addFieldUpdate(getGetValidAfter());
			return tupleUpdate;
		}

		FieldUpdate getHost() {
			final FieldUpdate fieldUpdate = new FieldUpdate();
			fieldUpdate.setState(VisualState.DISABLED);
			fieldUpdate
					.setName(EnvironmentsDiagnosticsForm.Field.HOST.asName());
			fieldUpdate.setValue(m_storeEntry.getHost());
			return fieldUpdate;
		}

		FieldUpdate getType() {
			final FieldUpdate fieldUpdate = new FieldUpdate();
			fieldUpdate.setState(VisualState.DISABLED);
			fieldUpdate
					.setName(EnvironmentsDiagnosticsForm.Field.TYPE.asName());
			fieldUpdate.setValue(SSLTruststoreConfiguration.this
					.getLabel("label.type.certificate"));
			return fieldUpdate;
		}

		FieldUpdate getGetValidBefore() {
			final FieldUpdate fieldUpdate = new FieldUpdate();
			fieldUpdate.setState(VisualState.DISABLED);
			fieldUpdate
					.setName(EnvironmentsDiagnosticsForm.Field.NOT_VALID_BEFORE
							.asName());
			fieldUpdate.setValue(DateUtil.printDate(m_storeEntry
					.getNotBefore()));
			return fieldUpdate;
		}

		FieldUpdate getGetValidAfter() {
			final FieldUpdate fieldUpdate = new FieldUpdate();
			fieldUpdate.setState(VisualState.DISABLED);
			fieldUpdate
					.setName(EnvironmentsDiagnosticsForm.Field.NOT_VALID_AFTER
							.asName());
			fieldUpdate.setValue(DateUtil.printDate(m_storeEntry
					.getNotAfter()));
			return fieldUpdate;
		}

	}
}
