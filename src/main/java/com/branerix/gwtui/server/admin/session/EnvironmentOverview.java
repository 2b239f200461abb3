/*
 * Shows a read-only grid of the configured environments, one row each with name and host, and ends
 * the session with the chosen row's environment name. onSessionStart builds the form from a
 * BasicForm definition, fills m_data from the ordered environments and sends the grid rows.
 * getGridTuples hands that list to the grid, and each EnvironmentTuple turns its environment into
 * a TupleUpdate. onStartDetailView maps a row number back into m_data, so it relies on
 * onSessionStart having run first.
 */
package com.branerix.gwtui.server.admin.session;

import com.branerix.component.shared.VisualState;
import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.server.admin.forms.BasicForm;
import com.branerix.gwtui.server.config.Environment;
import com.branerix.gwtui.server.web.FourGLWebSession;
import com.branerix.gwtui.server.web.NotifyingGridList;
import com.branerix.gwtui.server.web.Tuple;
import com.branerix.gwtui.server.web.TupleProvider;
import com.branerix.gwtui.shared.CommandId;
import com.branerix.gwtui.shared.FieldUpdate;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.SessionUpdate;
import com.branerix.gwtui.shared.TupleUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * The environments of the configuration, to choose one from (zoom): opening a row closes the
 * session with the name of its environment.
 */
public class EnvironmentOverview extends FourGLWebSession implements TupleProvider {

	/**
	 * These names tie the grid columns defined in onSessionStart to the field updates each
	 * EnvironmentTuple sends, so both places must use the same constant.
	 */
	private static final String NAME = "name";
	private static final String HOST = "host";

	/**
	 * Null until onSessionStart runs; getGridTuples returns it as is.
	 */
	private List<EnvironmentTuple> m_data;

	public EnvironmentOverview(ApplicationState a_application, String a_code, String a_title) {
		super(a_application, a_code, a_title);
		setGridContainer(this);
	}

	@Override
	public void onSessionStart() {
		SessionUpdate update = getSessionUpdate();
		update.setMode(SessionUpdate.SessionMode.OVERVIEW);
		update.setActive(true);
		BasicForm definition = new BasicForm(getApplicationState()) {
			{
				addStringField(NAME, getLabel("label.envname"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
				addStringField(HOST, getLabel("label.hostname"), 30, FieldOption.IN_OVERVIEW, FieldOption.READONLY);
			}
		};
		Form form = new Form();
		definition.addModelDataToForm(form);
		addRightToolbar(form);
		// One page with no form fields, carrying only the grid view.
		form.setPages(new Form.Page[] { new Form.Page("Form 1", new Form.Field[0], definition.createGridView()) });
		update.setForm(form);
		update.setRowCommand(new CommandId("open.detail"));

		List<EnvironmentTuple> tuples = new ArrayList<EnvironmentTuple>();
		for (Environment environment : getConfigManager().getProperties().getOrderedEnvironments()) {
			tuples.add(new EnvironmentTuple(environment));
		}
		m_data = new NotifyingGridList<EnvironmentTuple>(tuples, this);
		// Comes after m_data is set, since the grid reads its rows through getGridTuples.
		sendTupleUpdatesForGrid();
	}

	@Override
	public void onStartDetailView(int a_tuple, DetailMode a_mode) {
		if (a_tuple >= 1) {
			// Row numbers start at 1 and are relative to getRecordStart(); for example, a record
			// start of 20 and row 3 pick m_data index 22. Numbers below 1 close nothing.
			close(m_data.get(getRecordStart() + a_tuple - 1).m_environment.getName());
		}
	}

	@Override
	public List<? extends Tuple> getGridTuples() {
		return m_data;
	}

	private class EnvironmentTuple extends SessionTuple {
		private final Environment m_environment;

		EnvironmentTuple(Environment a_environment) {
			m_environment = a_environment;
		}

		@Override
		public TupleUpdate getTupleUpdate(int a_tupleNumber) {
			TupleUpdate update = new TupleUpdate();
			update.setNumber(a_tupleNumber);
			update.setTupleState(getTupleState());
			update.addFieldUpdate(field(NAME, m_environment.getName()));
			update.addFieldUpdate(field(HOST, m_environment.getHost()));
			return update;
		}

		private FieldUpdate field(String a_name, String a_value) {
			FieldUpdate field = new FieldUpdate();
			field.setName(a_name);
			field.setValue(a_value);
			// Disabled, matching the READONLY option of the column definitions.
			field.setState(VisualState.DISABLED);
			return field;
		}
	}
}
