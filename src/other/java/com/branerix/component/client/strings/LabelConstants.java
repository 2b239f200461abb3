/*
 * Supplies localized user-interface text for the client widgets through GWT's Messages mechanism:
 * each method names one message, and the class behind INSTANCE is generated at compile time for
 * the active locale, so callers read every label through INSTANCE.
 */
package com.branerix.component.client.strings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface LabelConstants extends Messages
{
	/**
	 * Each method name is the lookup key for its message, so renaming a method also means renaming
	 * its entry in every locale's message file.
	 */
	LabelConstants INSTANCE = GWT.create(LabelConstants.class);

	// color picker
	String ColorPickerHeader();
	String Hue(); 
	String Saturation();
	String Value();
	String Red();
	String Green();
	String Blue();
	String NoColor();

	// toolbar
	String ToolbarHideButton();
	String NavSessionToolbar();
	String NavNextTab();
	String NavPreviousTab();

	// dialog buttons
	String DlgBtnOK();
	String DlgBtnCancel();
	String DlgBtnYes();
	String DlgBtnNo();
	String DlgBtnRetry();
	String DlgBtnAdd();
	String DlgBtnContinue();
	String DlgBtnAbort();
	String DlgBtnIgnore();
	String DlgBtnClose();
	String DlgBtnClear();

	// dialogs
	String DlgColorPickerTitle();

	// header menu
	String MenuQuickFlowEnabled(); 
	String MenuQuickFlowDisabled();

	// grid menu
	String GridMenuHide(); 
	String GridMenuFreeze();
	String GridMenuUnfreeze();
	String GridMenuShowFilterRow();
	String GridPageFirst();
	String GridPagePrev();
	String GridPageNext();
	String GridPageLast();
	/**
	 * Messages methods fill placeholders by argument position, so from, to and max become {0}, {1}
	 * and {2}; reordering the parameters changes which number appears where in the text.
	 */
	String GridDisplayRange(int from, int to, int max);
	/**
	 * current and total fill {0} and {1} of the page text.
	 */
	String GridPageRange(int current, int total);

	// fields
	String FieldHelp();
	/**
	 * Messages text is read as a MessageFormat pattern even when the method takes no arguments, so
	 * a literal apostrophe has to be written twice in the translations.
	 */
	String CommandHelp();
	String ClickToOpenLink();
	String DatePickerToday();
	String DatePickerOk();
	String DatePickerCancel();
	String ImageFieldDelete();
	String ImageFieldBrowse();
	String ImageFieldInvalid();
	String ImageFieldTooMany();
	String ImageFieldDropHint();

	// dialog box labels
	String DialogBoxError();
	String DialogBoxWarning();
	String DialogBoxConfirm();
	String DialogBoxInform();
	
	// progress widgets
	String ProgressCompleted();
	
	// chart types
	String ChartBar();
	String ChartHorizontalbar();
	String ChartPie();
	String ChartLine();
	String ChartLinestair();
	String ChartSpline();
	String ChartLinescatter();
	String ChartArea();
	
	// chart type label for visualize drop-down
	String ChartType();
	
	// field formats
	String MessDateFormat();
	String MessTimeFormat();
	
	// more drop-down widget
	String More();
	
	// other shortcut descriptions
	String DlgShortcutHelpTitle();
	String DlgShortcutGeneral();
	String DlgShortcutAction();
	String DlgShortcutRecordNav();
	String DlgShortcutSessionNav();
	String DlgShortcutSession();
	String DlgShortcutThen();
	
	// filter row
	String GotoFilterRow();
	
	// filter operators
	String FilterOperatorCheckedUnchecked();
	String FilterOperatorChecked();
	String FilterOperatorUnchecked();
	String FilterOperatorEquals();
	String FilterOperatorNotEquals();
	String FilterOperatorEmpty();
	String FilterOperatorNotEmpty();
	String FilterOperatorStartsWith();
	String FilterOperatorNotStartsWith();
	String FilterOperatorEndsWith();
	String FilterOperatorNotEndsWith();
	String FilterOperatorContains();
	String FilterOperatorNotContains();
	String FilterOperatorLessThan();
	String FilterOperatorNotLessThan();
	String FilterOperatorGreatherThan();
	String FilterOperatorNotGreaterThan();	

	String LoadingIndicator();
	String PreviewWindow();
	String Print();
	
	//errors
	String MessConfigurationMissing();
	String MessReportMissing();
	String SessionCodeMissing();
	String MessDataChanged();
	String MessValueFormat();
}
