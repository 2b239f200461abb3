/*
 * Describes an update to one numbered tuple: its selection state, an optional warning flag, a
 * color, per-field updates and conditional formatting descriptions. State defaults to
 * CURRENTSTATE, and text is turned into a state through toEnum, which falls back to CURRENTSTATE
 * instead of throwing. Both lists stay null until they are set or until their add method first
 * creates them.
 */
package com.branerix.gwtui.shared;

import java.io.Serializable;
import java.util.ArrayList;

public final class TupleUpdate implements Serializable {
	
	public static enum TupleState {
		DESELECT,
		SELECT,
		EMPTY,
		CURRENTSTATE;
		
		/**
		 * valueOf matches exact, case-sensitive constant names, so "SELECT" gives SELECT, while
		 * "select", an unknown word or null (which valueOf rejects with an exception) all give
		 * CURRENTSTATE.
		 */
		public static TupleState toEnum(String a_str)
		{
			try {
				return TupleState.valueOf(a_str);
			}
			catch(Exception ex) {
				return CURRENTSTATE;
			}
			
		}
	}

	private TupleState m_tupleState = TupleState.CURRENTSTATE;

	private int m_number;

	/**
	 * Boxed so it can hold three values; null, the default, stays distinct from an explicit false.
	 */
	private Boolean m_hasWarning = null;

	private String m_color;

	private ArrayList<FieldUpdate> m_fieldUpdates;
	
	private ArrayList<String> m_conditionalFormattingDescriptions;

	/**
	 * Get a tupleState update with state set to empty
	 */
	public static TupleUpdate getEmptyTupleUpdate(int a_tuplenumber)
	{
		// Only state and number are set; warning, color and both lists keep their defaults.
		TupleUpdate tupleUpdate = new TupleUpdate();
		tupleUpdate.setTupleState(TupleState.EMPTY);
		tupleUpdate.setNumber(a_tuplenumber);
		return tupleUpdate;
	}
	
	public TupleState getTupleState() {
		return m_tupleState;
	}

	public void setTupleState(TupleState a_tupleState) {
		this.m_tupleState = a_tupleState;
	}
	
	public void setTupleState(String a_tupleState) {
		this.m_tupleState = TupleState.toEnum(a_tupleState);
	}

	public int getNumber() {
		return m_number;
	}

	public void setNumber(int a_number) {
		this.m_number = a_number;
	}
	
	public Boolean isHasWarning() {
		return m_hasWarning;
	}

	public void setHasWarning(Boolean a_hasWarning) {
		this.m_hasWarning = a_hasWarning;
	}
	
	public void setColor(String a_color) {
		this.m_color = a_color;
	}

	public String getColor() {
		return m_color;
	}

	public ArrayList<FieldUpdate> getFieldUpdates() {
		return m_fieldUpdates;
	}

	public void setFieldUpdates(ArrayList<FieldUpdate> a_fields) {
		this.m_fieldUpdates = a_fields;
	}
	
	public void addFieldUpdate(FieldUpdate a_field) {
		if(m_fieldUpdates == null) {
			m_fieldUpdates = new ArrayList<FieldUpdate>();
		}
		m_fieldUpdates.add(a_field);
	}

	public ArrayList<String> getConditionalFormattingDescriptions() {
		return m_conditionalFormattingDescriptions;
	}

	public void setConditionalFormattingDescriptions(ArrayList<String> a_conditionalFormattingDescriptions) {
		this.m_conditionalFormattingDescriptions = a_conditionalFormattingDescriptions;
	}

	public void addConditionalFormattingDescription(String a_conditionalFormattingDescription) {
		if (m_conditionalFormattingDescriptions == null) {
			m_conditionalFormattingDescriptions = new ArrayList<String>();
		}
		m_conditionalFormattingDescriptions.add(a_conditionalFormattingDescription);
	}
}
