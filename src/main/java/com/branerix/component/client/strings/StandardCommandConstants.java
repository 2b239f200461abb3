/*
 * Declares localized captions of standard commands as a GWT Constants interface: GWT.create
 * generates an implementation whose methods return the value stored under the method's name in the
 * interface's properties. Unlike Messages, Constants values take no arguments and are not run
 * through MessageFormat, so braces and apostrophes appear literally.
 */
package com.branerix.component.client.strings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Constants;

public interface StandardCommandConstants extends Constants {

	/**
	 * Built once on initialization through deferred binding and shared by every reference to
	 * INSTANCE.
	 */
	public static final StandardCommandConstants INSTANCE = (StandardCommandConstants) GWT.create(StandardCommandConstants.class);		

	public String FileNew();
	public String FileOpen();
	public String FileOpenDetails();
	public String FileClose();
	public String FilePrint();
	public String FileRevert();
	public String FileSave();
	public String FileSaveAndClose();
	public String FileCreateBookmark();
	
	public String ViewFirst();
	public String ViewPrevious();
	public String ViewPreviousRecord();
	public String ViewNextRecord();
	public String ViewNext();
	public String ViewLast();
	public String ViewRefresh();
	public String ViewGridFilter();
	
	public String SsiExportQ();
	public String SsiExportD();
	public String SsiExportA();
	public String SsiSettings();
	public String SsiSelFields();
	
	public String HelpCurrent();
	public String HelpShortcut();
	
	public String EditDelete();
	public String EditDuplicate();
	public String EditText();
	public String EditFind();
	public String EditAttachments();
	public String EditCopy();
	public String EditCut();
	public String EditPaste();
	public String EditUndo();
	public String EditRedo();
	
	public String EditSelectAll();
	
	public String EditDeSelectAll();
	
	public String GroupDuplicate();
	public String GroupFirst();
	public String GroupPrevious();
	public String GroupNext();
	public String GroupLast();
	public String GroupNew();
	
	public String OpenReadOnly();
	public String SendToDesktop();
	public String SendToMail();
	public String CopyToClipboard();
	public String DeleteRange();
	public String FufEdit();
	
	public String CdfEdit();
	
	public String RotateCurrency();
	
	public String OpenDetail();
	public String SelectRecord();
	public String SelectRecordRange();
	public String SelectReturn();
	
	public String FormPrevious();
	public String FormNext();
	
	public String CollapseAll();
	public String ExpandAll();
	
	public String ZoomIn();
	public String ZoomOut();
	public String ZoomActual();
	public String ZoomToFit();
	
	/**
	 * Print here is a separate key from LabelConstants.Print, since each interface reads its own
	 * properties, so the two texts can differ.
	 */
	public String Print();
	
	public String PrintPreview();
	
	public String ShowCompletions();
	
	public String Export();
	
	/**
	 * The defaults and layout commands come in Save, Clear and Get triples; each is a separate key
	 * and needs its own properties entry.
	 */
	public String SaveDefaults();

	public String ClearDefaults();

    public String GetDefaults();

    public String SaveLayout();
    
    public String ClearLayout();
    
    public String GetLayout();
}
