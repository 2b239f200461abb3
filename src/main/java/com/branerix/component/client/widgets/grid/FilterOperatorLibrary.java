/*
 * Builds one shared set of filter operators, each pairing a normal and a small toolbar icon with a
 * localized description and a flag for whether the operator takes a value. getInstance creates the
 * library on its first call, using the deferred-bound default resources. The constructor turns
 * each image pair into icons through createFilterOperator and stores the results in public final
 * fields. Every caller gets the same instance, so each operator is one shared object and callers
 * such as FilterControl can compare operators by identity.
 */
package com.branerix.component.client.widgets.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.branerix.component.client.strings.LabelConstants;
import com.branerix.component.client.themes.ColorScheme;
import com.branerix.component.client.themes.ThemedResources;
import com.branerix.component.client.utils.AsyncResource;
import com.branerix.component.client.utils.ImageUtils;
import com.branerix.component.client.widgets.Icon;

/**
 * Represents a singleton collection of filter operators.
 */
public class FilterOperatorLibrary {

   /**
    * The set of resources used by this component.
    */
   public interface Resources {

      /**
       * Each operator uses two images from this interface: one from this normal group and the
       * matching filterSmall method from the small group below. Adding an operator needs both.
       */
      public ImageResource filterCheckedUnchecked();

      public ImageResource filterChecked();

      public ImageResource filterUnchecked();

      public ImageResource filterContains();

      public ImageResource filterEndsWith();

      public ImageResource filterEquals();

      public ImageResource filterExists();

      public ImageResource filterGreater();

      public ImageResource filterLess();

      public ImageResource filterStartsWith();

      public ImageResource filterNotContains();

      public ImageResource filterNotEndsWith();

      public ImageResource filterNotEquals();

      public ImageResource filterNotExists();

      public ImageResource filterNotGreater();

      public ImageResource filterNotLess();

      public ImageResource filterNotStartsWith();

      /**
       * Small variants, passed to createFilterOperator as the second image and returned by
       * getSmallIcon.
       */
      public ImageResource filterSmallCheckedUnchecked();

      public ImageResource filterSmallChecked();

      public ImageResource filterSmallUnchecked();

      public ImageResource filterSmallContains();

      public ImageResource filterSmallEndsWith();

      public ImageResource filterSmallEquals();

      public ImageResource filterSmallExists();

      public ImageResource filterSmallGreater();

      public ImageResource filterSmallLess();

      public ImageResource filterSmallStartsWith();

      public ImageResource filterSmallNotContains();

      public ImageResource filterSmallNotEndsWith();

      public ImageResource filterSmallNotEquals();

      public ImageResource filterSmallNotExists();

      public ImageResource filterSmallNotGreater();

      public ImageResource filterSmallNotLess();

      public ImageResource filterSmallNotStartsWith();
   }

   /**
    * The set of resources used by this component for no particular color scheme.
    */
   public interface DefaultResources extends Resources, ThemedResources {
   }

   /**
    * Simple implementation of a filter operator.
    */
   private static final class SimpleFilterOperator implements FilterOperator {

      /**
       * Fixed at construction; the getters return these same references, so an operator never
       * changes after the library builds it.
       */
      private final AsyncResource<Icon> m_iconNormal;
      private final AsyncResource<Icon> m_iconSmall;
      private final String m_description;
      private final boolean m_hasValue;

      /**
       * @param iconNormal a non-null icon
       * @param iconSmall  a non-null small icon
       * @param description a non-null name for this operator
       * @param hasValue 'true' for an operator that requires a value, 'false' for a value-less operator (example: Empty or Not empty)
       */
      public SimpleFilterOperator(AsyncResource<Icon> iconNormal, AsyncResource<Icon> iconSmall, String description, boolean hasValue) {
         m_iconNormal = iconNormal;
         m_iconSmall = iconSmall;
         m_description = description;
         m_hasValue = hasValue;
      }

      /**
       * The getters simply hand back the stored values; no lazy work happens here.
       */
      @Override
      public AsyncResource<Icon> getIcon() {
         return m_iconNormal;
      }

      @Override
      public AsyncResource<Icon> getSmallIcon() {
         return m_iconSmall;
      }

      @Override
      public String getDescription() {
         return m_description;
      }

      @Override
      public boolean hasValue() {
         return m_hasValue;
      }
   }

   /**
    * Stays null until the first getInstance call; the synchronized getter guards the
    * check-then-assign.
    */
   private static FilterOperatorLibrary s_instance = null;
   /**
    * GWT.create generates the implementation of DefaultResources when the class is initialized,
    * before any instance exists; getInstance passes it to the constructor.
    */
   private static final Resources DEFAULT_RESOURCES = GWT.create(DefaultResources.class);

   /**
    * Operators for checked states.
    */
   public final FilterOperator OPERATOR_CHECKED_UNCHECKED;
   /**
    * These fields are final and assigned only in the constructor, so all seventeen operators exist
    * as soon as getInstance returns.
    */
   public final FilterOperator OPERATOR_CHECKED;
   public final FilterOperator OPERATOR_UNCHECKED;

   public final FilterOperator OPERATOR_STARTS_WITH;
   public final FilterOperator OPERATOR_NOT_STARTS_WITH;
   public final FilterOperator OPERATOR_ENDS_WITH;
   public final FilterOperator OPERATOR_NOT_ENDS_WITH;
   public final FilterOperator OPERATOR_CONTAINS;
   public final FilterOperator OPERATOR_NOT_CONTAINS;

   public final FilterOperator OPERATOR_LESS_THAN;
   public final FilterOperator OPERATOR_NOT_LESS_THAN;
   public final FilterOperator OPERATOR_GREATER_THAN;
   public final FilterOperator OPERATOR_NOT_GREATER_THAN;

   /**
    * Only these two are built with hasValue false; FilterControl disables the value widget while
    * one of them is selected.
    */
   public final FilterOperator OPERATOR_EMPTY;
   public final FilterOperator OPERATOR_NOT_EMPTY;
   public final FilterOperator OPERATOR_EQUALS;
   public final FilterOperator OPERATOR_NOT_EQUALS;

   /**
    * Each operator field is final and is assigned exactly once here. The order of assignment does
    * not matter because no operator depends on another.
    */
   private FilterOperatorLibrary(Resources resources) {
      Resources r = resources;
      LabelConstants c = LabelConstants.INSTANCE;

      // The checked-state operators pass hasValue true, so the value widget stays enabled for
      // them.
      OPERATOR_CHECKED_UNCHECKED = createFilterOperator(r.filterCheckedUnchecked(), r.filterSmallCheckedUnchecked(), c.FilterOperatorCheckedUnchecked(), true);
      OPERATOR_CHECKED = createFilterOperator(r.filterChecked(), r.filterSmallChecked(), c.FilterOperatorChecked(), true);
      OPERATOR_UNCHECKED = createFilterOperator(r.filterUnchecked(), r.filterSmallUnchecked(), c.FilterOperatorUnchecked(), true);

      OPERATOR_EQUALS = createFilterOperator(r.filterEquals(), r.filterSmallEquals(), c.FilterOperatorEquals(), true);
      OPERATOR_NOT_EQUALS = createFilterOperator(r.filterNotEquals(), r.filterSmallNotEquals(), c.FilterOperatorNotEquals(), true);
      // Empty draws the "not exists" images and Not empty the "exists" images; swapping these
      // calls would swap the icons the two operators show.
      OPERATOR_EMPTY = createFilterOperator(r.filterNotExists(), r.filterSmallNotExists(), c.FilterOperatorEmpty(), false);
      OPERATOR_NOT_EMPTY = createFilterOperator(r.filterExists(), r.filterSmallExists(), c.FilterOperatorNotEmpty(), false);

      OPERATOR_STARTS_WITH = createFilterOperator(r.filterStartsWith(), r.filterSmallStartsWith(), c.FilterOperatorStartsWith(), true);
      OPERATOR_NOT_STARTS_WITH = createFilterOperator(r.filterNotStartsWith(), r.filterSmallNotStartsWith(), c.FilterOperatorNotStartsWith(), true);
      OPERATOR_ENDS_WITH = createFilterOperator(r.filterEndsWith(), r.filterSmallEndsWith(), c.FilterOperatorEndsWith(), true);
      OPERATOR_NOT_ENDS_WITH = createFilterOperator(r.filterNotEndsWith(), r.filterSmallNotEndsWith(), c.FilterOperatorNotEndsWith(), true);
      OPERATOR_CONTAINS = createFilterOperator(r.filterContains(), r.filterSmallContains(), c.FilterOperatorContains(), true);
      OPERATOR_NOT_CONTAINS = createFilterOperator(r.filterNotContains(), r.filterSmallNotContains(), c.FilterOperatorNotContains(), true);

      // Each comparison has a negated partner built from the matching filterNot images, with the
      // same value requirement.
      OPERATOR_LESS_THAN = createFilterOperator(r.filterLess(), r.filterSmallLess(), c.FilterOperatorLessThan(), true);
      OPERATOR_NOT_LESS_THAN = createFilterOperator(r.filterNotLess(), r.filterSmallNotLess(), c.FilterOperatorNotLessThan(), true);
      OPERATOR_GREATER_THAN = createFilterOperator(r.filterGreater(), r.filterSmallGreater(), c.FilterOperatorGreatherThan(), true);
      OPERATOR_NOT_GREATER_THAN = createFilterOperator(r.filterNotGreater(), r.filterSmallNotGreater(), c.FilterOperatorNotGreaterThan(), true);
   }

   /**
    * @param iconNormal an image resource for a normal-sized icon
    * @param iconSmall an image resource for a small-sized icon
    * @param description a non-null name for the filter operator
    * @param hasValue 'true' if the operator requires a value, 'false' for a value-less operator (example: Empty or Not empty)
    * @return a new filter operator
    */
   private FilterOperator createFilterOperator(ImageResource iconNormal, ImageResource iconSmall, String description, boolean hasValue) {
      // Both sizes are wrapped with the TOOLBAR color scheme. The resulting AsyncResource objects
      // load asynchronously, so FilterControl attaches a load handler before it uses an icon
      // image.
      AsyncResource<Icon> normal = ImageUtils.createIcon(iconNormal, ColorScheme.Type.TOOLBAR);
      AsyncResource<Icon> small = ImageUtils.createIcon(iconSmall, ColorScheme.Type.TOOLBAR);
      // Builds a new SimpleFilterOperator on each call; because the constructor runs once per
      // library, there is exactly one object per operator.
      return new SimpleFilterOperator(normal, small, description, hasValue);
   }

   /**
    * @return the singleton instance
    */
   public synchronized static FilterOperatorLibrary getInstance() {
      // The first call builds the library and later calls return the same object, so the resources
      // used are always DEFAULT_RESOURCES.
      if (s_instance == null) {
         s_instance = new FilterOperatorLibrary(DEFAULT_RESOURCES);
      }

      return s_instance;
   }
}
