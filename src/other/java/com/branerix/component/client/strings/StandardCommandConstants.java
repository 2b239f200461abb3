/*
 * Supplies localized names for the standard commands through GWT's Constants mechanism: each
 * no-argument method returns a fixed string looked up by its method name in the active locale, and
 * INSTANCE holds the implementation generated at compile time.
 */
package com.branerix.component.client.strings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Constants;

public interface StandardCommandConstants extends Constants
{
	/**
	 * Unlike LabelConstants, a Constants value is returned as written, with no placeholder
	 * substitution, so apostrophes and braces need no escaping.
	 */
	StandardCommandConstants INSTANCE = GWT.create(StandardCommandConstants.class);

	String FileNew();
	String FileOpen();
	String FileOpenDetails();
	String FileClose();
	String FilePrint();
	String FileRevert();
	String FileSave();
	String FileSaveAndClose();

	String ViewFirst();
	String ViewPrevious();
	String ViewPreviousRecord();
	String ViewNextRecord();
	String ViewNext();
	String ViewLast();
	String ViewRefresh();
	String ViewGridFilter();

	String SsiExportQ();
	String SsiExportD();
	String SsiExportA();
	String SsiSettings();
	String SsiSelFields();
	
	String HelpCurrent();
	String HelpShortcut();

	String EditDelete();
	String EditDuplicate();
	String EditText();
	String EditFind();
	String EditAttachments();

	String EditCopy();
	String EditCut();
	String EditPaste();
	String EditUndo();
	String EditRedo();
	String EditSelectAll();
	String EditDeSelectAll();

	String GroupDuplicate();
	String GroupFirst();
	String GroupPrevious();
	String GroupNext();
	String GroupLast();
	String GroupNew();

	String OpenReadOnly();
	String SendToDesktop();
	String SendToMail();
	String CopyToClipboard();

	String DeleteRange();
	String FufEdit();
	String CdfEdit();
	String RotateCurrency();

	String OpenDetail();
	String SelectRecord();
	String SelectRecordRange();
	String SelectReturn();

	String FormPrevious();
	String FormNext();

	String CollapseAll();
	String ExpandAll();
	String ZoomIn();
	String ZoomOut();
	String ZoomActual();
	String ZoomToFit();
	/**
	 * This Print key belongs to this interface's own resources, separate from
	 * LabelConstants.Print, so the two texts can differ.
	 */
	String Print();
	String PrintPreview();
	String ShowCompletions();
	String Export();

	String SaveDefaults();
	String ClearDefaults();
	String GetDefaults();
	String SaveLayout();
	String ClearLayout();
	String GetLayout();
}
