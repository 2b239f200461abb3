package com.branerix.gwtui.server.admin.forms;

import com.branerix.gwtui.server.ApplicationState;
import com.branerix.gwtui.shared.Form;
import com.branerix.gwtui.shared.Form.ModelData.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of the form of a FourGLWebSession: subclasses add their fields, in the order
 * they are shown; the session then takes the fields of a tab (detail view), the fields above the
 * grid (view fields) or the grid of the fields shown in the overview.
 */
public class BasicForm {

    /** How a field is shown. */
    public enum FieldOption {
        /** A column of the grid. */
        IN_OVERVIEW,
        READONLY,
        /** The field starts a new row. */
        ADD_ROW_BEFORE
    }

    private final ApplicationState m_application;
    private final List<Form.Field> m_fields = new ArrayList<Form.Field>();

    public BasicForm(ApplicationState a_application) {
        m_application = a_application;
    }

    /** Adds the data of all fields to the form. */
    public void addModelDataToForm(Form a_form) {
        for (Form.Field field : m_fields) {
            a_form.getModelData().addField(field);
        }
    }

    /** The fields of a tab (the tab number of a field is 0 unless set). */
    public Form.Field[] createDetailsView(int a_tab) {
        List<Form.Field> fields = new ArrayList<Form.Field>();
        for (Form.Field field : m_fields) {
            if (field.getTabNr() == a_tab) {
                fields.add(field);
            }
        }
        return fields.toArray(new Form.Field[fields.size()]);
    }

    /** The fields that are not columns of the grid (shown above it). */
    public Form.Field[] createViewFields() {
        List<Form.Field> fields = new ArrayList<Form.Field>();
        for (Form.Field field : m_fields) {
            if (!field.isInOverview()) {
                fields.add(field);
            }
        }
        return fields.toArray(new Form.Field[fields.size()]);
    }

    /** The grid of the fields shown in the overview. */
    public Form.GridView createGridView() {
        List<Form.Field> columns = new ArrayList<Form.Field>();
        for (Form.Field field : m_fields) {
            if (field.isInOverview()) {
                columns.add(field);
            }
        }
        return new Form.GridView(columns.toArray(new Form.Field[columns.size()]));
    }

    protected String getLabel(String a_code, Object... a_parameters) {
        return m_application.getLabel(a_code, a_parameters);
    }

    protected Form.Field addStringField(String a_name, String a_label, int a_length, FieldOption... a_options) {
        return addField(new Form.Field(a_name, a_label, FieldType.STRING, a_length), a_options);
    }

    /** A yes/no field; its items are added to it. */
    protected Form.Field addYesNoField(String a_name, String a_label, int a_length, FieldOption... a_options) {
        return addField(new Form.Field(a_name, a_label, FieldType.ENUM, a_length), a_options);
    }

    /** A field whose value can be chosen from another session (zoom). */
    protected Form.Field addZoomField(String a_name, String a_label, int a_length, FieldOption... a_options) {
        return addField(new Form.Field(a_name, a_label, FieldType.STRING, a_length).setZoom(true), a_options);
    }

    /** A button that gives the form command of its name. */
    protected Form.Field addFormButton(String a_name, String a_label, String a_text, int a_length, FieldOption... a_options) {
        return addField(new Form.Field(a_name, a_label, FieldType.BUTTON, a_length).setText(a_text), a_options);
    }

    private Form.Field addField(Form.Field a_field, FieldOption... a_options) {
        for (FieldOption option : a_options) {
            switch (option) {
            case IN_OVERVIEW:
                a_field.setInOverview(true);
                break;
            case READONLY:
                a_field.setReadOnly(true);
                break;
            case ADD_ROW_BEFORE:
                a_field.setRowBefore(true);
                break;
            }
        }
        m_fields.add(a_field);
        return a_field;
    }
}
