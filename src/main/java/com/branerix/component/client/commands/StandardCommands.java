/*
 * Maps each value of the ID enum to a new CommandInfo holding an icon from StandardIcons, a
 * localized label from StandardCommandConstants and a shortcut name.
 * ShortcutHandler.addCommand(ID, Command) passes that name to the shortcut pool to find a key. A
 * name with no pool entry is silently ignored there, so that command gets no key.
 */
package com.branerix.component.client.commands;

import com.branerix.component.client.strings.StandardCommandConstants;
import com.branerix.component.client.themes.StandardIcons;

/**
 * Holds no instance state. Its only behaviour is the static lookup below, which reads the two
 * cached singletons.
 */
public class StandardCommands
{

	// buttonsIds
	public enum ID
	{
		/**
		 * Adding a constant here also needs a matching case in getCommandInfo. getCommandInfo
		 * switches on the constant itself, not its position, so reordering the constants does not
		 * change which CommandInfo a constant gets.
		 */
		FILE_NEW, FILE_OPEN, FILE_CLOSE, FILE_PRINT, FILE_REVERT, FILE_SAVE, FILE_SAVE_AND_CLOSE,
		// RecordNavigationButtons
		VIEW_FIRST, VIEW_PREVIOUS, VIEW_PREVIOUS_RECORD, VIEW_NEXT_RECORD, VIEW_NEXT, VIEW_LAST, VIEW_REFRESH, EXPORT_EXCEL, SETTINGS,
		// edit
		EDIT_COPY, EDIT_CUT, EDIT_PASTE, EDIT_SELECT_ALL, EDIT_DESELECT_ALL, EDIT_UNDO, EDIT_REDO, EDIT_DELETE, EDIT_DUPLICATE, EDIT_FIND, EDIT_ATTACHMENTS,
		// Help
		HELP_CURRENT,
		// Print
		PRINT_PREVIEW,

		// Zoom
		ZOOM_IN, ZOOM_OUT, ZOOM_ACTUAL, ZOOM_TO_FIT,

		EXPAND_ALL, COLAPSE_ALL,

		FAVORITES;
	}

	/**
	 * Cached once so that every lookup draws icons from the same bundle instance.
	 */
	private static final StandardIcons s_icons = StandardIcons.INSTANCE;
	/**
	 * Shared string bundle. Every label below except the one for SETTINGS comes from it.
	 */
	private static final StandardCommandConstants s_constants = StandardCommandConstants.INSTANCE;

	/**
	 * Builds a fresh CommandInfo on every call, so callers never share one object. For example,
	 * ID.FILE_SAVE yields the save icon, the FileSave label and the name file.save, which
	 * ShortcutHandler's pool resolves to the key press of s.
	 */
	public static CommandInfo getCommandInfo(ID a_id)
	{
		// @formatter:off
		switch (a_id)
		{
			case FILE_NEW			: return new CommandInfo(s_icons.icn_new() 				, s_constants.FileNew() 		, "file.new"); //$NON-NLS-1$
			case FILE_OPEN			: return new CommandInfo(s_icons.icn_open() 			, s_constants.FileOpen() 		, "file.open"); //$NON-NLS-1$
			// The close command is drawn with the icon for closing and cancelling changes. Its
			// name file.close resolves to the key press of a.
			case FILE_CLOSE			: return new CommandInfo(s_icons.icn_closeCancelChanges()  , s_constants.FileClose()   , "file.close"); //$NON-NLS-1$
			case FILE_PRINT			: return new CommandInfo(s_icons.icn_print()  			, s_constants.FilePrint()  		, "file.print"); //$NON-NLS-1$
			case FILE_REVERT		: return new CommandInfo(s_icons.icn_reset() 			, s_constants.FileRevert() 		, "file.revert"); //$NON-NLS-1$
			case FILE_SAVE			: return new CommandInfo(s_icons.icn_save() 			, s_constants.FileSave() 		, "file.save"); //$NON-NLS-1$
			case FILE_SAVE_AND_CLOSE: return new CommandInfo(s_icons.icn_saveBeforeClosing(), s_constants.FileSaveAndClose(), "file.save_and_close"); //$NON-NLS-1$
			case VIEW_FIRST			: return new CommandInfo(s_icons.icn_first() 			, s_constants.ViewFirst() 		, "view.first"); //$NON-NLS-1$
			case VIEW_PREVIOUS		: return new CommandInfo(s_icons.icn_previous() 		, s_constants.ViewPrevious() 	, "view.previous"); //$NON-NLS-1$
			// The two single-record steps carry a null icon, so anything that renders a
			// CommandInfo must handle a missing image. Their names still resolve to the k and j
			// key presses in the pool.
			case VIEW_PREVIOUS_RECORD: return new CommandInfo(null				 			, s_constants.ViewPreviousRecord(), "view.previous.record"); //$NON-NLS-1$
			case VIEW_NEXT_RECORD	: return new CommandInfo(null			 				, s_constants.ViewNextRecord() 	, "view.next.record"); //$NON-NLS-1$
			case VIEW_NEXT			: return new CommandInfo(s_icons.icn_next() 			, s_constants.ViewNext() 		, "view.next"); //$NON-NLS-1$
			case VIEW_LAST			: return new CommandInfo(s_icons.icn_last() 			, s_constants.ViewLast() 		, "view.last"); //$NON-NLS-1$
			case VIEW_REFRESH		: return new CommandInfo(s_icons.icn_refresh() 		    , s_constants.ViewRefresh() 	, "view.refresh");
			// Both the label and the shortcut name come from ssi.export.d. The pool registers no
			// entry under that name, so binding this ID through ShortcutHandler attaches no key.
			case EXPORT_EXCEL		: return new CommandInfo(s_icons.icn_exportExcel() 	    , s_constants.SsiExportD()  	, "ssi.export.d");
			// This is the only entry whose label is a literal rather than a value from
			// s_constants. The pool also registers no entry for its name.
			case SETTINGS			: return new CommandInfo(s_icons.icn_settings() 		, "" 	                        , "personalize.get.all");
				
			case EDIT_COPY			: return new CommandInfo(s_icons.icn_copy() 			, s_constants.EditCopy()  	    , "edit.copy"); //$NON-NLS-1$
			case EDIT_CUT			: return new CommandInfo(s_icons.icn_cut() 				, s_constants.EditCut()  	    , "edit.cut"); //$NON-NLS-1$
			case EDIT_PASTE			: return new CommandInfo(s_icons.icn_paste() 			, s_constants.EditPaste()  	    , "edit.paste"); //$NON-NLS-1$
			case EDIT_SELECT_ALL	: return new CommandInfo(s_icons.icn_selectAll() 		, s_constants.EditSelectAll()   , "edit.selectall"); //$NON-NLS-1$
			// Has a null icon like the record steps. Its name resolves to Ctrl+D in the pool.
			case EDIT_DESELECT_ALL	: return new CommandInfo(null 				  			, s_constants.EditDeSelectAll() , "edit.deselectall"); //$NON-NLS-1$
			// Undo reuses the discard icon. Its name edit.undo resolves to Ctrl+Z, and edit.redo
			// below resolves to Ctrl+Y.
			case EDIT_UNDO			: return new CommandInfo(s_icons.icn_discard() 			, s_constants.EditUndo() 	    , "edit.undo"); //$NON-NLS-1$
			case EDIT_REDO			: return new CommandInfo(s_icons.icn_redo() 			, s_constants.EditRedo()  	    , "edit.redo"); //$NON-NLS-1$
			case EDIT_DELETE		: return new CommandInfo(s_icons.icn_delete() 			, s_constants.EditDelete()  	, "edit.delete"); //$NON-NLS-1$
			case EDIT_DUPLICATE		: return new CommandInfo(s_icons.icn_duplicate() 		, s_constants.EditDuplicate()  	, "edit.duplicate"); //$NON-NLS-1$
			case EDIT_FIND			: return new CommandInfo(s_icons.icn_search() 			, s_constants.EditFind()  	    , "edit.find"); //$NON-NLS-1$
			case EDIT_ATTACHMENTS	: return new CommandInfo(s_icons.icn_attachments() 		, s_constants.EditAttachments() , "edit.attachments"); //$NON-NLS-1$

			
			case HELP_CURRENT       : return new CommandInfo(s_icons.icn_help()  			, s_constants.HelpCurrent() 	, "help.current"); //$NON-NLS-1$
			
			// Has no icon, and the pool has no print.preview entry, so this command gets neither
			// an image nor a key.
			case PRINT_PREVIEW		: return new CommandInfo(null  		                    , s_constants.PrintPreview() 	, "print.preview"); //$NON-NLS-1$
			
			// None of the four zoom names, nor the expand and collapse names below, is registered
			// in the pool, so these commands get no key.
			case ZOOM_IN		    : return new CommandInfo(s_icons.icn_zoomIn()  		    , s_constants.ZoomIn() 	        , "zoom.in"); //$NON-NLS-1$
			case ZOOM_OUT		    : return new CommandInfo(s_icons.icn_zoomOut()  		, s_constants.ZoomOut() 	    , "zoom.out"); //$NON-NLS-1$
			case ZOOM_ACTUAL		: return new CommandInfo(s_icons.icn_actualSize()  		, s_constants.ZoomActual() 	    , "zoom.actual"); //$NON-NLS-1$
			case ZOOM_TO_FIT		: return new CommandInfo(s_icons.icn_zoomToFit()  		, s_constants.ZoomToFit() 	    , "zoom.to.fit"); //$NON-NLS-1$

			case EXPAND_ALL		    : return new CommandInfo(s_icons.icn_expandAll()  		, s_constants.ExpandAll() 	    , "expand.all"); //$NON-NLS-1$
			// The shortcut name is spelled collapse.all even though the constant is COLAPSE_ALL.
			// Callers must use the constant as it stands.
			case COLAPSE_ALL		: return new CommandInfo(s_icons.icn_collapseAll()  	, s_constants.CollapseAll() 	, "collapse.all"); //$NON-NLS-1$

			// Pairs the favorites icon with the bookmark-creation label and name. The pool has no
			// file.create_bookmark entry.
			case FAVORITES			: return new CommandInfo(s_icons.icn_favorites()  		, s_constants.FileCreateBookmark(), "file.create_bookmark"); //$NON-NLS-1$
				
			// An ID added later without a case reaches this branch. The assertion fails when
			// assertions are enabled; otherwise callers get null.
			default: assert (false); return null;
		}
		// @formatter:on
	}
}
