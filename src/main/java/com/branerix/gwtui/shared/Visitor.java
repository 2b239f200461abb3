/*
 * Declares one overloaded visit method per answer, command and event type, so a single
 * implementation holds the handling for each kind. Java picks among overloads by the argument's
 * compile-time type. Code holding only a general reference therefore reaches a specific overload
 * through a cast, or through the concrete class calling visit(this). Every method is abstract, so
 * each non-abstract implementer must define all of them. Adding a type means adding an overload
 * here and a body in every implementer.
 */
package com.branerix.gwtui.shared;

import com.branerix.gwtui.shared.answers.ChooseDateAnswer;
import com.branerix.gwtui.shared.answers.ColorPickerAnswer;
import com.branerix.gwtui.shared.answers.FileDownloadAnswer;
import com.branerix.gwtui.shared.answers.FileUploadAnswer;
import com.branerix.gwtui.shared.answers.LookupAnswer;
import com.branerix.gwtui.shared.answers.OpenUrlAnswer;
import com.branerix.gwtui.shared.answers.SimpleAnswer;
import com.branerix.gwtui.shared.commands.FourGLCommand;
import com.branerix.gwtui.shared.commands.GBFCommand;
import com.branerix.gwtui.shared.commands.GanttCommand;
import com.branerix.gwtui.shared.commands.ProgressCheckCommand;
import com.branerix.gwtui.shared.commands.SatelliteActivateCommand;
import com.branerix.gwtui.shared.commands.SelectOptionCommand;
import com.branerix.gwtui.shared.commands.SimpleCommand;
import com.branerix.gwtui.shared.commands.TabActivateCommand;
import com.branerix.gwtui.shared.commands.TextCommand;
import com.branerix.gwtui.shared.commands.ToggleQuickFlowCommand;
import com.branerix.gwtui.shared.commands.WorkbenchCommand;
import com.branerix.gwtui.shared.events.ActivateEvent;
import com.branerix.gwtui.shared.events.ChangeEvent;
import com.branerix.gwtui.shared.events.DragEvent;
import com.branerix.gwtui.shared.events.FocusEvent;
import com.branerix.gwtui.shared.events.GanttEvent;
import com.branerix.gwtui.shared.events.KeyEvent;
import com.branerix.gwtui.shared.events.PersonalizeEvent;
import com.branerix.gwtui.shared.events.ResizeEvent;
import com.branerix.gwtui.shared.events.ScrollEvent;
import com.branerix.gwtui.shared.events.SelectEvent;
import com.branerix.gwtui.shared.events.SimpleEvent;
import com.branerix.gwtui.shared.events.ZoomEvent;

public interface Visitor {

	// Answers
	@SuppressWarnings("unused")
	void visit(SimpleAnswer simpleAnswer);
	
	/**
	 * Like every overload here, this takes one argument and returns nothing, so any result must be
	 * kept by the implementer or by the visited object.
	 */
	void visit(ColorPickerAnswer colorPickerAnswer);
	
	void visit(ChooseDateAnswer chooseDateAnswer);

	void visit(FileDownloadAnswer webFileDownloadAnswer);

	void visit(FileUploadAnswer webFileUploadAnswer);

	void visit(OpenUrlAnswer openURLAnswer);

	void visit(LookupAnswer lookupAnswer);

	// FormEvents
	void visit(DragEvent formDragEvent);
	
	// FormCommands
	void visit(SimpleCommand formCommand);
	
	void visit(FourGLCommand formFourGLCommand);
	
	void visit(GBFCommand formGBFCommand);

	void visit(ProgressCheckCommand formProgressCheckCommand);

	/**
	 * The parameter name plays no part in dispatch; only the declared type
	 * SatelliteActivateCommand decides which overload a call reaches.
	 */
	void visit(SatelliteActivateCommand formLookupCommand);

	void visit(SelectOptionCommand formSelectOptionCommand);
	
	void visit(TabActivateCommand formTabActivateCommand);
	
	void visit(TextCommand formTextCommand);

	void visit(ToggleQuickFlowCommand formToggleQuickFlowCommand);

	void visit(WorkbenchCommand formWorkbenchCommand);

	void visit(GanttCommand formGanttCommand);

	// Events
	@SuppressWarnings("unused")
	void visit(SimpleEvent simpleEvent);

	/**
	 * Event overloads from ActivateEvent through PersonalizeEvent each need their own body in an
	 * implementer.
	 */
	void visit(ActivateEvent activateEvent);

	void visit(ChangeEvent changeEvent);

	void visit(FocusEvent focusEvent);

	/**
	 * Separate from the GanttCommand overload above, so the two types are handled by different
	 * methods.
	 */
	void visit(GanttEvent formGanttEvent);

	void visit(KeyEvent keyEvent);

	void visit(ResizeEvent resizeEvent);

	void visit(ScrollEvent scrollEvent);

	void visit(SelectEvent selectEvent);

	void visit(ZoomEvent zoomEvent);
	
	void visit(PersonalizeEvent personalizeEvent);

}
