/*
 * Declares localized user-interface texts as a GWT Messages interface. GWT.create generates the
 * implementation, and each method returns the text stored under a key equal to its method name in
 * the interface's properties for the active locale. Methods without parameters return fixed text,
 * while those with int parameters fill numbered placeholders in order.
 */
package com.branerix.component.client.strings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface LabelConstants extends Messages {

	/**
	 * Created once when the interface is initialized, through GWT deferred binding, so every
	 * reference to INSTANCE shares the same generated implementation.
	 */
	public static final LabelConstants INSTANCE = (LabelConstants) GWT.create(LabelConstants.class);		
	
	/**
	 * Messages texts use MessageFormat syntax, so an apostrophe in any of these texts, even
	 * parameterless ones, must be written doubled in the properties values or it is read as a
	 * quote.
	 */
	public String ColorPickerHeader();
	
	public String PatternPickerHeader();
	
	public String ShapePickerHeader();
	
	public String Hue();
	
	public String Saturation();
	
	public String Value();

	public String Red();
	
	public String Green();
	
	public String Blue();
	
	public String NoColor();
	
	public String ToolbarHideButton();
	
	public String NavSessionToolbar();
	
	public String NavNextTab();
	
	public String NavPreviousTab();
	
	/**
	 * Each dialog button label is its own key, so adding a button takes both a method here and a
	 * matching entry in the properties.
	 */
	public String DlgBtnOK();
	
	public String DlgBtnCancel();
	
	public String DlgBtnYes();
	
	public String DlgBtnNo();
	
	public String DlgBtnRetry();
	
	public String DlgBtnAdd();
	
	public String DlgBtnContinue();
	
	public String DlgBtnAbort();
	
	public String DlgBtnIgnore();
	
	public String DlgBtnClose();
	
	public String DlgBtnClear();
	
	public String DlgColorPickerTitle();

	public String MenuQuickFlowEnabled();
	
	public String MenuQuickFlowDisabled();
	
	public String GridMenuHide();
	
	public String GridMenuFreeze();
	
	public String GridMenuUnfreeze();
	
	public String GridMenuShowFilterRow();
	
	public String GridMenuColumnPersonalization();
	
	public String GridPageFirst();
	
	public String GridPagePrev();
	
	public String GridPageNext();
	
	public String GridPageLast();
	
	/**
	 * Arguments map to placeholders by position: firstRecord is {0}, lastRecord {1}, totalRecords
	 * {2}; with 11, 20 and 57, a pattern such as "{0} - {1} of {2}" gives "11 - 20 of 57".
	 */
	public String GridDisplayRange(int firstRecord, int lastRecord, int totalRecords);
	
	/**
	 * currentPage fills {0} and pageCount {1}, so 3 and 8 turn a pattern "Page {0} of {1}" into
	 * "Page 3 of 8".
	 */
	public String GridPageRange(int currentPage, int pageCount);
	
	public String FieldHelp();
	
	public String CommandHelp();
	
	public String ClickToOpenLink();
	
	public String DatePickerToday();
	
	public String DatePickerOk();

	public String DatePickerCancel();
	
	public String DatePickerWeek();
	
	public String ImageFieldDelete();
	
	public String ImageFieldBrowse();
	
	public String ImageFieldInvalid();
	
	public String ImageFieldTooMany();
	
	public String ImageFieldDropHint();
	
	public String ImageFieldImageSet();
	
	public String ImageFieldNoImageSet();
	
	public String DialogBoxError();
	
	public String DialogBoxWarning();
	
	public String DialogBoxConfirm();
	
	public String DialogBoxInform();
	
	public String ProgressCompleted();

	public String ChartBar();
	
	public String ChartHorizontalbar();
	
	public String ChartPie();
	
	public String ChartLine();
	
	public String ChartLinestair();
	
	public String ChartSpline();
	
	public String ChartLinescatter();
	
	public String ChartArea();

	public String ChartType();
	
	public String More();

	public String InforCopyright();
	
	public String DlgShortcutHelpTitle();
	
	public String DlgShortcutGeneral();

	public String DlgShortcutAction();

	public String DlgShortcutRecordNav();
	
	public String DlgShortcutSessionNav();

	public String DlgShortcutSession();

	public String DlgShortcutThen();
	
	public String GotoFilterRow();
	
	/**
	 * Filter operator names come in positive and negated pairs, each a separate key, so the two
	 * texts of a pair are translated independently.
	 */
	public String FilterOperatorCheckedUnchecked();
	
	public String FilterOperatorChecked();
	
	public String FilterOperatorUnchecked();
	
	public String FilterOperatorEquals();
	
	public String FilterOperatorNotEquals();
	
	public String FilterOperatorEmpty();
	
	public String FilterOperatorNotEmpty();

	public String FilterOperatorStartsWith();
	
	public String FilterOperatorNotStartsWith();

	public String FilterOperatorEndsWith();
	
	public String FilterOperatorNotEndsWith();

	public String FilterOperatorContains();
	
	public String FilterOperatorNotContains();

	public String FilterOperatorLessThan();
	
	public String FilterOperatorNotLessThan();

	public String FilterOperatorGreatherThan();
	
	public String FilterOperatorNotGreaterThan();
	
	public String LoadingIndicator();
	
	public String PreviewWindow();
	
	public String Print();
	
	public String Minimize();

	public String Maximize();
	
	public String MessConfigurationMissing();

	public String MessReportMissing();

	public String SessionCodeMissing();
	
	public String MessDataChanged();
	
	public String LookupField();

	public String TriggerButton();
	
	public String DropdownListbox();
	
	public String Combobox();
	
	public String DateInputField();
	
	public String TimeInputField();
	
	public String Format();
	
	public String ColorField();
	
	public String SubMenu();
	
	public String Suggestbox();
	
	public String Unlabeled();
	
	public String FieldSet();
	
	public String Content();
	
	public String CloseDialog();
	
	public String ImageField();
	
	public String SelectAll();
	
	public String SelectedColor();
	
	public String NoColorSelected();
	
	/**
	 * Colour names are plain keys named after their methods, so renaming LightAzure or any sibling
	 * means renaming its properties key as well.
	 */
	public String Transparent();
	
	public String LightAzure();
	
	public String Azure();
	
	public String DeepAzure();
	
	public String LightEmerald();
	
	public String Emerald();

	public String DeepEmerald();

	public String LightAmber();

	public String Amber();

	public String DeepAmber();

	public String LightRuby();

	public String Ruby();

	public String DeepRuby();

	public String LightTourmaline();

	public String Tourmaline();

	public String DeepTourmaline();

	public String LightAmethyst();

	public String Amethyst();

	public String DeepAmethyst();

	public String LightTurquoise();

	public String Turquoise();

	public String DeepTurquoise();

	public String LightGraphite();

	public String Graphite();

	public String DeepGraphite();

	public String White();
	
	public String Silver();
	
	public String Black();
	
	public String DownloadLog();
	
	public String ActivateTraceMode();
}
