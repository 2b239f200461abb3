/*
 * Supplies the ux3 filter-operator icons for grids. A generated GWT bundle, returned as
 * FilterOperatorLibrary.Resources, holds one icon per filter operator in a normal size and in a
 * small size. The images() override returns the bundle itself, so callers reach every icon through
 * the same object. No stylesheet is involved.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;

public class FilterOperatorResources implements Theme.Resources<FilterOperatorLibrary.DefaultResources>
{

   /**
    * GWT deferred binding creates this bundle once per FilterOperatorResources instance. The
    * generated class reads the image files at compile time, so a missing path fails the GWT build
    * rather than failing at runtime.
    */
   private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

   @Override
   public FilterOperatorLibrary.Resources images()
   {
      return m_bundle;
   }

   public interface ResourceBundle extends ClientBundle, FilterOperatorLibrary.Resources
   {
      /**
       * The normal-size icons live under filter_normal. The three checked states come first, then
       * the positive comparison operators, then their negated forms.
       */
      @Source("images/grid/filter_normal/icn_filter-checked-unchecked.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterCheckedUnchecked();

      /**
       * filterChecked is the only image in this bundle without flipRtl, so it alone keeps its
       * orientation in right-to-left locales, while its small counterpart is mirrored.
       */
      @Source("images/grid/filter_normal/icn_filter-checked.png")
      ImageResource filterChecked();

      @Source("images/grid/filter_normal/icn_filter-unchecked.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterUnchecked();

      /**
       * Each of the seven positive operators (contains, ends with, equals, exists, greater, less,
       * starts with) has a file named icn_filter-<operator>.png. Underscores in the file names
       * become camel case in the method names, for example ends_with becomes filterEndsWith.
       */
      @Source("images/grid/filter_normal/icn_filter-contains.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterContains();

      @Source("images/grid/filter_normal/icn_filter-ends_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterEndsWith();

      @Source("images/grid/filter_normal/icn_filter-equals.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterEquals();

      @Source("images/grid/filter_normal/icn_filter-exists.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterExists();

      @Source("images/grid/filter_normal/icn_filter-greater.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterGreater();

      @Source("images/grid/filter_normal/icn_filter-less.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterLess();

      @Source("images/grid/filter_normal/icn_filter-starts_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterStartsWith();

      /**
       * The negated operators repeat the same seven, with a not_ prefix in the file name and Not
       * in the method name, for example not_starts_with maps to filterNotStartsWith.
       */
      @Source("images/grid/filter_normal/icn_filter-not_contains.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotContains();

      @Source("images/grid/filter_normal/icn_filter-not_ends_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotEndsWith();

      @Source("images/grid/filter_normal/icn_filter-not_equals.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotEquals();

      @Source("images/grid/filter_normal/icn_filter-not_exists.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotExists();

      @Source("images/grid/filter_normal/icn_filter-not_greater.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotGreater();

      @Source("images/grid/filter_normal/icn_filter-not_less.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotLess();

      @Source("images/grid/filter_normal/icn_filter-not_starts_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterNotStartsWith();

      /**
       * The small set matches the normal set name for name, seventeen icons each. Its methods add
       * Small after filter, and its files use the icn_filter_small- prefix under filter_small.
       */
      @Source("images/grid/filter_small/icn_filter_small-checked-unchecked.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallCheckedUnchecked();

      /**
       * This small checked icon is mirrored in right-to-left locales, unlike the normal-size
       * filterChecked.
       */
      @Source("images/grid/filter_small/icn_filter_small-checked.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallChecked();

      @Source("images/grid/filter_small/icn_filter_small-unchecked.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallUnchecked();

      @Source("images/grid/filter_small/icn_filter_small-contains.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallContains();

      @Source("images/grid/filter_small/icn_filter_small-ends_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallEndsWith();

      @Source("images/grid/filter_small/icn_filter_small-equals.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallEquals();

      @Source("images/grid/filter_small/icn_filter_small-exists.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallExists();

      @Source("images/grid/filter_small/icn_filter_small-greater.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallGreater();

      @Source("images/grid/filter_small/icn_filter_small-less.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallLess();

      @Source("images/grid/filter_small/icn_filter_small-starts_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallStartsWith();

      /**
       * The small negated operators follow the same not_ file naming and Not method naming as the
       * normal set.
       */
      @Source("images/grid/filter_small/icn_filter_small-not_contains.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotContains();

      @Source("images/grid/filter_small/icn_filter_small-not_ends_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotEndsWith();

      @Source("images/grid/filter_small/icn_filter_small-not_equals.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotEquals();

      @Source("images/grid/filter_small/icn_filter_small-not_exists.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotExists();

      @Source("images/grid/filter_small/icn_filter_small-not_greater.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotGreater();

      @Source("images/grid/filter_small/icn_filter_small-not_less.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotLess();

      @Source("images/grid/filter_small/icn_filter_small-not_starts_with.png")
      @ImageResource.ImageOptions(flipRtl = true)
      ImageResource filterSmallNotStartsWith();
   }
}
