/*
 * Declares the standard icon set a theme supplies, read through the single INSTANCE that GWT
 * deferred binding creates from the nested Default type. Callers fetch an icon as
 * StandardIcons.INSTANCE.icn_save() and similar, each accessor returning an ImageResource. The
 * implementation behind every accessor comes from whatever class GWT binds to Default, so this
 * interface only fixes the set of names that binding must serve.
 */
package com.branerix.component.client.themes;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;

/**
 * Provides standard icons for the Theme.
 */
public interface StandardIcons
{
    /**
     * Default joins StandardIcons with the ThemedResources marker and is the type passed to
     * GWT.create for INSTANCE, so a theme's binding targets Default rather than StandardIcons
     * itself; INSTANCE is a static final field, so every caller shares the one object.
     */
    public static interface Default extends StandardIcons, ThemedResources {}

    /**
     * The only instance of this interface, created from the Default type
     * (which is where the actual implementation is bound).
     */
    public static final StandardIcons INSTANCE = GWT.create(Default.class);

    /**
     * Each accessor takes no arguments and is implemented by the class bound to Default; adding
     * one here means that class must implement it too, and removing or renaming one breaks every
     * caller that names it.
     */
    public abstract ImageResource icn_accountBalanceScope ();
    public abstract ImageResource icn_actualSize ();
    public abstract ImageResource icn_addToFavorites ();
    public abstract ImageResource icn_alerts ();
    public abstract ImageResource icn_amend ();
    public abstract ImageResource icn_applyRule ();
    public abstract ImageResource icn_approve ();
    /**
     * The three attachments accessors are distinct methods, so the caller chooses which image to
     * show; nothing in this interface switches between them.
     */
    public abstract ImageResource icn_attachments ();
    public abstract ImageResource icn_attachmentsNone ();
    public abstract ImageResource icn_attachmentsRules ();
    public abstract ImageResource icn_book ();
    public abstract ImageResource icn_bottomAlign ();
    public abstract ImageResource icn_calculate ();
    public abstract ImageResource icn_calendar ();
    public abstract ImageResource icn_cascade ();
    public abstract ImageResource icn_charts ();
    public abstract ImageResource icn_clear ();
    public abstract ImageResource icn_clockwise90 ();
    public abstract ImageResource icn_closeCancelChanges ();
    public abstract ImageResource icn_closeSaveChanges ();
    public abstract ImageResource icn_close ();
    public abstract ImageResource icn_collapseAll ();
    /**
     * As with attachments, icn_comments and icn_commentsNone are separate methods and the caller
     * picks between them.
     */
    public abstract ImageResource icn_comments ();
    public abstract ImageResource icn_commentsNone ();
    public abstract ImageResource icn_copy ();
    public abstract ImageResource icn_counterClockwise90 ();
    public abstract ImageResource icn_createReport ();
    public abstract ImageResource icn_cut ();
    public abstract ImageResource icn_deactivate ();
    public abstract ImageResource icn_delete ();
    public abstract ImageResource icn_designerMode ();
    public abstract ImageResource icn_discard ();
    public abstract ImageResource icn_display ();
    public abstract ImageResource icn_distributeHoriz ();
    public abstract ImageResource icn_distributeVert ();
    public abstract ImageResource icn_doc ();
    public abstract ImageResource icn_down ();
    public abstract ImageResource icn_download ();
    public abstract ImageResource icn_duplicate ();
    public abstract ImageResource icn_edit ();
    public abstract ImageResource icn_email ();
    public abstract ImageResource icn_enlarge ();
    /**
     * icn_error is also declared in CommonResources, but the two interfaces are created from
     * separate Default types, so each binding serves its own image and changing one leaves the
     * other as it is.
     */
    public abstract ImageResource icn_error ();
    public abstract ImageResource icn_exit ();
    public abstract ImageResource icn_expandAll ();
    public abstract ImageResource icn_export ();
    public abstract ImageResource icn_exportExcel ();
    public abstract ImageResource icn_favorites ();
    public abstract ImageResource icn_filter ();
    public abstract ImageResource icn_first ();
    public abstract ImageResource icn_folder ();
    public abstract ImageResource icn_getMoreRows ();
    public abstract ImageResource icn_goToFiles ();
    /**
     * The icn_group accessors share names with icn_first, icn_last, icn_next, icn_previous,
     * icn_new and icn_duplicate but are separate methods, so a theme can serve different images
     * for them.
     */
    public abstract ImageResource icn_groupDuplicate ();
    public abstract ImageResource icn_groupFirst ();
    public abstract ImageResource icn_groupLast ();
    public abstract ImageResource icn_groupNew ();
    public abstract ImageResource icn_groupNext ();
    public abstract ImageResource icn_groupPrevious ();
    public abstract ImageResource icn_groupSelection ();
    public abstract ImageResource icn_help ();
    public abstract ImageResource icn_home ();
    public abstract ImageResource icn_horizontallyCenterAlign ();
    public abstract ImageResource icn_import ();
    public abstract ImageResource icn_key ();
    public abstract ImageResource icn_last ();
    public abstract ImageResource icn_launch ();
    public abstract ImageResource icn_ledger ();
    public abstract ImageResource icn_leftAlign ();
    public abstract ImageResource icn_links ();
    /**
     * The declarations are mostly in name order but not strictly, as icn_relocate and the trailing
     * equal-size and hide accessors show, so a method's position carries no meaning for the
     * binding.
     */
    public abstract ImageResource icn_relocate ();
    public abstract ImageResource icn_maintenance ();
    public abstract ImageResource icn_new ();
    public abstract ImageResource icn_next ();
    public abstract ImageResource icn_notes ();
    public abstract ImageResource icn_ok ();
    public abstract ImageResource icn_open ();
    public abstract ImageResource icn_paste ();
    public abstract ImageResource icn_phone ();
    public abstract ImageResource icn_previous ();
    public abstract ImageResource icn_print ();
    public abstract ImageResource icn_queries ();
    public abstract ImageResource icn_quickAccess ();
    public abstract ImageResource icn_redo ();
    public abstract ImageResource icn_refresh ();
    public abstract ImageResource icn_reject ();
    public abstract ImageResource icn_removeFromFavorites ();
    public abstract ImageResource icn_reports ();
    public abstract ImageResource icn_rescale ();
    public abstract ImageResource icn_reset ();
    public abstract ImageResource icn_rightAlign ();
    public abstract ImageResource icn_runJob ();
    public abstract ImageResource icn_save ();
    public abstract ImageResource icn_saveAs ();
    public abstract ImageResource icn_saveBeforeClosing ();
    public abstract ImageResource icn_search ();
    public abstract ImageResource icn_select ();
    public abstract ImageResource icn_selectAll ();
    public abstract ImageResource icn_settings ();
    /**
     * Names such as icn_sort_A_Z keep their underscores, and callers must use them exactly as
     * declared.
     */
    public abstract ImageResource icn_sort_A_Z ();
    public abstract ImageResource icn_sort_Z_A ();
    public abstract ImageResource icn_spreadsheet ();
    public abstract ImageResource icn_tasks ();
    public abstract ImageResource icn_topAlign ();
    public abstract ImageResource icn_translate ();
    public abstract ImageResource icn_up ();
    public abstract ImageResource icn_updatePreview ();
    public abstract ImageResource icn_utilities ();
    public abstract ImageResource icn_verticalMiddleAlign ();
    public abstract ImageResource icn_workflow ();
    public abstract ImageResource icn_zoomIn ();
    public abstract ImageResource icn_zoomOut ();
    public abstract ImageResource icn_zoomToFit ();
    /**
     * Width, height and both are three separate images, not one accessor with a parameter.
     */
    public abstract ImageResource icn_equalWidth ();
    public abstract ImageResource icn_equalHeight ();
    public abstract ImageResource icn_equalBoth ();
    public abstract ImageResource icn_hide ();
}
