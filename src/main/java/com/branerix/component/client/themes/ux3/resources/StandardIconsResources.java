/*
 * Supplies this theme's standard icons by having GWT generate a ClientBundle that is itself a
 * StandardIcons, so no code here copies or wraps single images. The constructor asks GWT.create
 * for the generated bundle and keeps it in the one field. images() hands that same object to the
 * theme, and each StandardIcons call then reaches a generated method backed by the PNG named in
 * its @Source. Nearly every entry also sets flipRtl=true, which makes GWT mirror the image
 * horizontally when the current locale reads right-to-left; the few entries without it keep one
 * orientation in every locale.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.resources.client.ImageResource.ImageOptions;
import com.branerix.component.client.themes.StandardIcons;
import com.branerix.component.client.themes.Theme;

/**
 * Gives this theme's StandardIcons. Every icon comes from one GWT-generated ClientBundle, which is
 * built once per instance of this class.
 */
public class StandardIconsResources implements Theme.Resources<StandardIcons.Default>
{
   /**
    * Final and assigned only in the constructor, it is the class's only state. images() reads it
    * with no check because an instance cannot finish construction without it being set.
    */
   private final ResourceBundle m_bundle;

   /**
    * Takes no arguments and does nothing beyond building the bundle, so a theme can create this
    * class at any time before it calls images().
    */
   public StandardIconsResources()
   {
      // GWT.create is resolved by the GWT compiler. Each @Source image below must exist on the
      // classpath when the compiler runs, or the build fails. Nothing is loaded lazily when a
      // method is first called.
      m_bundle = GWT.create(ResourceBundle.class);
   }

   /** {@inheritDoc} */
   public StandardIcons images()
   {
      // ResourceBundle extends StandardIcons, so the generated bundle is the icon set itself and
      // is returned with no wrapper. Every call returns the same bundle.
      return m_bundle;
   }

   public static interface ResourceBundle extends ClientBundle, StandardIcons
   {
      // @formatter:off
      @Override
      @Source("images/standardicons/icn_new.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_new();

      @Override
      @Source("images/standardicons/icn_open.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_open();

      @Override
      @Source("images/standardicons/icn_edit.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_edit();

      @Override
      @Source("images/standardicons/icn_delete.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_delete();

      @Override
      @Source("images/standardicons/icn_deactivate.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_deactivate();

      @Override
      @Source("images/standardicons/icn_save.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_save();

      /**
       * icn_save and icn_saveAs read separate files, so replacing the save image leaves the
       * save-as image unchanged.
       */
      @Override
      @Source("images/standardicons/icn_saveAs.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_saveAs();

      @Override
      @Source("images/standardicons/icn_saveBeforeClosing.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_saveBeforeClosing();

      @Override
      @Source("images/standardicons/icn_workflow.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_workflow();

      /**
       * icn_approve and icn_reject both carry flipRtl and read separate files, so right-to-left
       * locales mirror each of them on its own.
       */
      @Override
      @Source("images/standardicons/icn_approve.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_approve();

      @Override
      @Source("images/standardicons/icn_reject.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_reject();

      @Override
      @Source("images/standardicons/icn_calculate.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_calculate();

      @Override
      @Source("images/standardicons/icn_applyRule.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_applyRule();

      @Override
      @Source("images/standardicons/icn_maintenance.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_maintenance();

      @Override
      @Source("images/standardicons/icn_ok.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_ok();

      @Override
      @Source("images/standardicons/icn_cascade.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_cascade();

      /**
       * The file name contains a hyphen, which a Java identifier cannot hold, so the method drops
       * it and capitalizes the next word. Renaming the file means editing this path. The method
       * name can stay, since callers only see the method.
       */
      @Override
      @Source("images/standardicons/icn_close-saveChanges.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_closeSaveChanges();

      /**
       * Same naming rule as the entry above: "icn_close-cancelChanges.png" becomes
       * icn_closeCancelChanges.
       */
      @Override
      @Source("images/standardicons/icn_close-cancelChanges.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_closeCancelChanges();

      /**
       * icn_close here and icn_closeSmall at the end of the interface read different files, so
       * each size can be replaced on its own.
       */
      @Override
      @Source("images/standardicons/icn_close.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_close();

      /**
       * Same pairing as icn_close: icn_minimize and icn_minimizeSmall further down point at
       * separate images.
       */
      @Override
      @Source("images/standardicons/icn_minimize.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_minimize();

      @Override
      @Source("images/standardicons/icn_runJob.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_runJob();

      @Override
      @Source("images/standardicons/icn_doc.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_doc();

      @Override
      @Source("images/standardicons/icn_folder.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_folder();

      @Override
      @Source("images/standardicons/icn_calendar.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_calendar();

      @Override
      @Source("images/standardicons/icn_spreadsheet.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_spreadsheet();

      @Override
      @Source("images/standardicons/icn_utilities.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_utilities();

      @Override
      @Source("images/standardicons/icn_clear.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_clear();

      @Override
      @Source("images/standardicons/icn_reports.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_reports();

      @Override
      @Source("images/standardicons/icn_notes.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_notes();

      @Override
      @Source("images/standardicons/icn_translate.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_translate();

      @Override
      @Source("images/standardicons/icn_charts.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_charts();

      @Override
      @Source("images/standardicons/icn_home.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_home();

      @Override
      @Source("images/standardicons/icn_exit.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_exit();

      /**
       * Has a separate medium-size counterpart, icn_searchMedium, further down.
       */
      @Override
      @Source("images/standardicons/icn_search.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_search();

      @Override
      @Source("images/standardicons/icn_getMoreRows.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_getMoreRows();

      @Override
      @Source("images/standardicons/icn_filter.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_filter();

      @Override
      @Source("images/standardicons/icn_paste.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_paste();

      @Override
      @Source("images/standardicons/icn_cut.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_cut();

      @Override
      @Source("images/standardicons/icn_copy.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_copy();

      @Override
      @Source("images/standardicons/icn_export.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_export();

      @Override
      @Source("images/standardicons/icn_import.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_import();

      @Override
      @Source("images/standardicons/icn_print.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_print();

      @Override
      @Source("images/standardicons/icn_redo.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_redo();

      @Override
      @Source("images/standardicons/icn_refresh.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_refresh();

      @Override
      @Source("images/standardicons/icn_expandAll.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_expandAll();

      @Override
      @Source("images/standardicons/icn_collapseAll.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_collapseAll();

      @Override
      @Source("images/standardicons/icn_select.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_select();

      @Override
      @Source("images/standardicons/icn_selectAll.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_selectAll();

      @Override
      @Source("images/standardicons/icn_attachments.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_attachments();

      /**
       * The "None" variants of attachments and, below, comments are separate files rather than a
       * state of the base icon. Showing the empty state therefore means calling a different
       * method, not altering the base image.
       */
      @Override
      @Source("images/standardicons/icn_attachmentsNone.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_attachmentsNone();

      @Override
      @Source("images/standardicons/icn_attachmentsRules.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_attachmentsRules();

      @Override
      @Source("images/standardicons/icn_comments.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_comments();

      @Override
      @Source("images/standardicons/icn_commentsNone.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_commentsNone();

      @Override
      @Source("images/standardicons/icn_key.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_key();

      @Override
      @Source("images/standardicons/icn_ledger.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_ledger();

      @Override
      @Source("images/standardicons/icn_favorites.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_favorites();

      @Override
      @Source("images/standardicons/icn_tasks.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_tasks();

      @Override
      @Source("images/standardicons/icn_alerts.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_alerts();

      @Override
      @Source("images/standardicons/icn_updatePreview.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_updatePreview();

      @Override
      @Source("images/standardicons/icn_reset.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_reset();

      /**
       * Mirrored like most entries, so any left-right orientation in this image is reversed in
       * right-to-left locales.
       */
      @Override
      @Source("images/standardicons/icn_error.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_error();

      @Override
      @Source("images/standardicons/icn_email.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_email();

      /**
       * With flipRtl, first/last/next/previous are mirrored in right-to-left locales. An arrow
       * that points right in a left-to-right layout points left there, so it follows reading
       * direction.
       */
      @Override
      @Source("images/standardicons/icn_first.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_first();

      @Override
      @Source("images/standardicons/icn_last.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_last();

      @Override
      @Source("images/standardicons/icn_next.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_next();

      @Override
      @Source("images/standardicons/icn_previous.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_previous();

      @Override
      @Source("images/standardicons/icn_settings.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_settings();

      @Override
      @Source("images/standardicons/icn_quickAccess.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_quickAccess();

      @Override
      @Source("images/standardicons/icn_accountBalanceScope.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_accountBalanceScope();

      @Override
      @Source("images/standardicons/icn_book.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_book();

      @Override
      @Source("images/standardicons/icn_enlarge.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_enlarge();

      @Override
      @Source("images/standardicons/icn_links.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_links();

      @Override
      @Source("images/standardicons/icn_createReport.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_createReport();

      @Override
      @Source("images/standardicons/icn_goToFiles.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_goToFiles();

      @Override
      @Source("images/standardicons/icn_help.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_help();

      @Override
      @Source("images/standardicons/icn_queries.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_queries();

      @Override
      @Source("images/standardicons/icn_addToFavorites.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_addToFavorites();

      @Override
      @Source("images/standardicons/icn_removeFromFavorites.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_removeFromFavorites();

      @Override
      @Source("images/standardicons/icn_designerMode.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_designerMode();

      @Override
      @Source("images/standardicons/icn_minimizeSmall.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_minimizeSmall();

      @Override
      @Source("images/standardicons/icn_maximize.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_maximize();

      @Override
      @Source("images/standardicons/icn_display.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_display();

      @Override
      @Source("images/standardicons/icn_amend.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_amend();

      @Override
      @Source("images/standardicons/icn_relocate.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_relocate();

      /**
       * "icn_actual-size.png" is exposed as icn_actualSize. If the file is renamed, update the
       * path here, not only the method.
       */
      @Override
      @Source("images/standardicons/icn_actual-size.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_actualSize();

      /**
       * Keeps flipRtl and so is mirrored in right-to-left locales. icn_duplicate, right after it,
       * is the first entry in this interface that omits the option.
       */
      @Override
      @Source("images/standardicons/icn_rescale.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_rescale();

      /**
       * No flipRtl here, so this image is drawn the same way in left-to-right and right-to-left
       * locales. Adding the option would mirror it in right-to-left locales.
       */
      @Override
      @Source("images/standardicons/icn_duplicate.png")
      public ImageResource icn_duplicate();

      /**
       * flipRtl comes back here after icn_duplicate. Adding or removing the option changes only
       * how right-to-left locales see the image.
       */
      @Override
      @Source("images/standardicons/icn_launch.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_launch();

      @Override
      @Source("images/standardicons/icn_discard.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_discard();

      @Override
      @Source("images/standardicons/icn_phone.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_phone();

      /**
       * Pairs with icn_search above and carries the same flipRtl option, so the two sizes mirror
       * alike.
       */
      @Override
      @Source("images/standardicons/icn_searchMedium.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_searchMedium();

      /**
       * No flipRtl: the A-to-Z image is never mirrored. The hyphen in "icn_sort_A-Z.png" becomes
       * an underscore in the method name.
       */
      @Override
      @Source("images/standardicons/icn_sort_A-Z.png")
      public ImageResource icn_sort_A_Z();

      /**
       * Like the ascending sort icon, not mirrored. "icn_sort_Z-A.png" maps to icn_sort_Z_A.
       */
      @Override
      @Source("images/standardicons/icn_sort_Z-A.png")
      public ImageResource icn_sort_Z_A();

      /**
       * No flipRtl, so left-align keeps its left-aligned image in right-to-left locales. Adding
       * the option would make it look like the right-align image there.
       */
      @Override
      @Source("images/standardicons/icn_leftAlign.png")
      public ImageResource icn_leftAlign();

      /**
       * Unlike left- and right-align, top-align carries flipRtl. Mirroring swaps only left and
       * right, so top stays on top either way.
       */
      @Override
      @Source("images/standardicons/icn_topAlign.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_topAlign();

      /**
       * No flipRtl, matching icn_leftAlign. The pair stays visually distinct in every locale.
       */
      @Override
      @Source("images/standardicons/icn_rightAlign.png")
      public ImageResource icn_rightAlign();

      /**
       * Flipped like icn_topAlign. A horizontal mirror leaves the bottom edge at the bottom, so
       * this image keeps its meaning in right-to-left locales.
       */
      @Override
      @Source("images/standardicons/icn_bottomAlign.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_bottomAlign();

      @Override
      @Source("images/standardicons/icn_verticalMiddleAlign.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_verticalMiddleAlign();

      /**
       * Unlike icn_leftAlign and icn_rightAlign just above, this entry carries flipRtl, so
       * right-to-left locales see it mirrored.
       */
      @Override
      @Source("images/standardicons/icn_horizontallyCenterAlign.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_horizontallyCenterAlign();

      /**
       * The equal-width, equal-height and equal-both icons are each mirrored in right-to-left
       * locales. Mirroring swaps left and right only.
       */
      @Override
      @Source("images/standardicons/icn_equalWidth.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_equalWidth();

      @Override
      @Source("images/standardicons/icn_equalHeight.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_equalHeight();

      @Override
      @Source("images/standardicons/icn_equalBoth.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_equalBoth();

      /**
       * Horizontal mirroring turns this image left-to-right in right-to-left locales. The vertical
       * distribute icon below is flipped the same way.
       */
      @Override
      @Source("images/standardicons/icn_distributeHoriz.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_distributeHoriz();

      @Override
      @Source("images/standardicons/icn_distributeVert.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_distributeVert();

      @Override
      @Source("images/standardicons/icn_exportExcel.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_exportExcel();

      /**
       * icn_zoomIn, icn_zoomOut and icn_zoomToFit each carry flipRtl, so all three are mirrored
       * together in right-to-left locales and stay consistent with one another.
       */
      @Override
      @Source("images/standardicons/icn_zoomIn.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_zoomIn();

      @Override
      @Source("images/standardicons/icn_zoomOut.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_zoomOut();

      @Override
      @Source("images/standardicons/icn_zoomToFit.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_zoomToFit();

      /**
       * A horizontal mirror does not swap up and down, so icn_down and icn_up keep their vertical
       * direction in right-to-left locales even with flipRtl set.
       */
      @Override
      @Source("images/standardicons/icn_down.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_down();

      @Override
      @Source("images/standardicons/icn_up.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_up();

      @Override
      @Source("images/standardicons/icn_download.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_download();

      /**
       * The group entries from icn_groupNew to icn_groupPrevious read their own files, separate
       * from icn_new, icn_first and the other single-item icons, and each carries flipRtl. So
       * icn_groupDuplicate is mirrored in right-to-left locales while icn_duplicate is not.
       */
      @Override
      @Source("images/standardicons/icn_groupNew.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupNew();

      @Override
      @Source("images/standardicons/icn_groupSelection.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupSelection();

      @Override
      @Source("images/standardicons/icn_groupDuplicate.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupDuplicate();

      /**
       * Mirrored like icn_first, so in right-to-left locales the group first, last, next and
       * previous images follow reading direction as well.
       */
      @Override
      @Source("images/standardicons/icn_groupFirst.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupFirst();

      @Override
      @Source("images/standardicons/icn_groupLast.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupLast();

      @Override
      @Source("images/standardicons/icn_groupNext.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupNext();

      @Override
      @Source("images/standardicons/icn_groupPrevious.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_groupPrevious();

      /**
       * With flipRtl, a right-to-left locale sees this image mirrored. A mirrored
       * counter-clockwise arrow looks like a clockwise one, and the next icon likewise.
       */
      @Override
      @Source("images/standardicons/icn_counterClockwise90.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_counterClockwise90();

      @Override
      @Source("images/standardicons/icn_clockwise90.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_clockwise90();

      @Source("images/standardicons/icn_hide.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_hide();

      /**
       * The small close image is independent of icn_close. Both carry flipRtl, so a right-to-left
       * locale mirrors each of them.
       */
      @Override
      @Source("images/standardicons/icn_closeSmall.png")
      @ImageOptions(flipRtl=true)
      public ImageResource icn_closeSmall();
      
      // @formatter:on
   }

}
