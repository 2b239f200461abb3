/*
 * Supplies the grid filter operator icons in two sizes, a normal set and a small set, from one
 * GWT-generated ClientBundle. images() hands back that bundle typed as
 * FilterOperatorLibrary.Resources, which works because ResourceBundle extends that interface.
 * Unlike most resource classes beside it, it carries no stylesheet and has no css() method. Each
 * set has seventeen icons: checked, unchecked and a combined checked-unchecked image, seven
 * positive operators, and their seven negations.
 */
package com.branerix.component.client.themes.ux3.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.themes.Theme;
import com.branerix.component.client.widgets.grid.FilterOperatorLibrary;

/**
 * Resources for the filter operator library with the ux3 theme
 */
public class FilterOperatorResources implements Theme.Resources<FilterOperatorLibrary.DefaultResources> {

    private final ResourceBundle m_bundle = GWT.create(ResourceBundle.class);

    
    /**
     * Returns the same bundle object on every call, so each caller of one instance reads the same
     * generated accessors.
     */
    public FilterOperatorLibrary.Resources images() {
        // The field is final and set in its declaration, so it is assigned before any method of
        // this object can run.
        return m_bundle;
    }
    
    /**
     * Accessor names map to file names by a fixed pattern. For example, filterNotEndsWith reads
     * images/grid/filter_normal/icn_filter-not_ends_with.png, and its small twin
     * filterSmallNotEndsWith reads images/grid/filter_small/icn_filter_small-not_ends_with.png.
     * Adding an operator means adding one accessor to each group, with a file in both folders, or
     * the two sizes fall out of step. Every icon here sets flipRtl, so all of them are mirrored
     * horizontally in right-to-left locales.
     */
    public interface ResourceBundle extends ClientBundle, FilterOperatorLibrary.Resources {
        /**
         * The normal-size group comes first. It starts with the combined checked-unchecked icon,
         * then checked and unchecked, then contains, ends with, equals, exists, greater, less and
         * starts with. The seven not variants follow in that same order.
         */
        @Source("images/grid/filter_normal/icn_filter-checked-unchecked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterCheckedUnchecked();

        /** @return checked */
        @Source("images/grid/filter_normal/icn_filter-checked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterChecked();
        
        /** @return unchecked */
        @Source("images/grid/filter_normal/icn_filter-unchecked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterUnchecked();
        
        /** @return filter contains */
        @Source("images/grid/filter_normal/icn_filter-contains.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterContains();
        
        /** @return filter ends with */
        @Source("images/grid/filter_normal/icn_filter-ends_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterEndsWith();
        
        /** @return filter equals */
        @Source("images/grid/filter_normal/icn_filter-equals.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterEquals();
        
        /** @return filter exists */
        @Source("images/grid/filter_normal/icn_filter-exists.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterExists();
        
        /** @return filter greater */
        @Source("images/grid/filter_normal/icn_filter-greater.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterGreater();
        
        /** @return filter less */
        @Source("images/grid/filter_normal/icn_filter-less.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterLess();
        
        /** @return filter starts with */
        @Source("images/grid/filter_normal/icn_filter-starts_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterStartsWith();
        
        /** @return filter not contains */
        @Source("images/grid/filter_normal/icn_filter-not_contains.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotContains();
        
        /** @return filter not ends with */
        @Source("images/grid/filter_normal/icn_filter-not_ends_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotEndsWith();
        
        /** @return filter not equals */
        @Source("images/grid/filter_normal/icn_filter-not_equals.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotEquals();
        
        /** @return filter not exists */
        @Source("images/grid/filter_normal/icn_filter-not_exists.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotExists();
        
        /** @return filter not greater */
        @Source("images/grid/filter_normal/icn_filter-not_greater.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotGreater();
        
        /** @return filter not less */
        @Source("images/grid/filter_normal/icn_filter-not_less.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotLess();
        
        /** @return filter not starts with */
        @Source("images/grid/filter_normal/icn_filter-not_starts_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterNotStartsWith();
        
        
        /**
         * The small-size group repeats the normal group accessor for accessor. Each name inserts
         * Small after filter, and each file is read from the filter_small folder with an
         * icn_filter_small- prefix. The order of its seventeen entries matches the group above,
         * which makes a missing twin easy to spot.
         */
        @Source("images/grid/filter_small/icn_filter_small-checked-unchecked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallCheckedUnchecked();
        
        /** @return checked */
        @Source("images/grid/filter_small/icn_filter_small-checked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallChecked();
        
        /** @return unchecked */
        @Source("images/grid/filter_small/icn_filter_small-unchecked.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallUnchecked();
        
        /** @return filter contains */
        @Source("images/grid/filter_small/icn_filter_small-contains.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallContains();
        
        /** @return filter ends with */
        @Source("images/grid/filter_small/icn_filter_small-ends_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallEndsWith();
        
        /** @return filter equals */
        @Source("images/grid/filter_small/icn_filter_small-equals.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallEquals();
        
        /** @return filter exists */
        @Source("images/grid/filter_small/icn_filter_small-exists.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallExists();
        
        /** @return filter greater */
        @Source("images/grid/filter_small/icn_filter_small-greater.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallGreater();
        
        /** @return filter less */
        @Source("images/grid/filter_small/icn_filter_small-less.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallLess();
        
        /** @return filter starts with */
        @Source("images/grid/filter_small/icn_filter_small-starts_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallStartsWith();
        
        /** @return filter not contains */
        @Source("images/grid/filter_small/icn_filter_small-not_contains.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotContains();
        
        /** @return filter not ends with */
        @Source("images/grid/filter_small/icn_filter_small-not_ends_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotEndsWith();
        
        /** @return filter not equals */
        @Source("images/grid/filter_small/icn_filter_small-not_equals.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotEquals();
        
        /** @return filter not exists */
        @Source("images/grid/filter_small/icn_filter_small-not_exists.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotExists();
        
        /** @return filter not greater */
        @Source("images/grid/filter_small/icn_filter_small-not_greater.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotGreater();
        
        /** @return filter not less */
        @Source("images/grid/filter_small/icn_filter_small-not_less.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotLess();
        
        /** @return filter not starts with */
        @Source("images/grid/filter_small/icn_filter_small-not_starts_with.png")
        @ImageResource.ImageOptions(flipRtl = true)
        ImageResource filterSmallNotStartsWith();
        
    }
}
