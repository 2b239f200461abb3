/*
 * Builds GWT NumberFormat instances whose decimal and grouping separators come from two static
 * settings, while every other symbol and pattern comes from the current locale. setNumberFormat
 * stores the separators and drops the cached NumberConstants, and getNumberConstants rebuilds them
 * lazily. Each getDecimalFormat or getFormat call creates a new format from those constants and
 * the default currency. getFormat first rewrites patterns written with Z and 9 picture characters
 * into standard NumberFormat syntax.
 */
package com.branerix.component.client.utils;

import com.google.gwt.i18n.client.CurrencyData;
import com.google.gwt.i18n.client.CurrencyList;
import com.google.gwt.i18n.client.LocaleInfo;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.i18n.client.constants.NumberConstants;

/**
 * Tools class to aid with any locale specific formatting/parsing
 */
public class LocaleUtils {

  /**
   * Exists only to reach NumberFormat's protected constructor, which accepts explicit
   * NumberConstants instead of the locale's.
   */
  private static class CustomNumberFormat extends NumberFormat {
    public CustomNumberFormat(NumberConstants numberConstants, String pattern, CurrencyData currencyData) {
      super(numberConstants, pattern, currencyData, true);
    }
  }

  private static class CustomNumberConstants implements NumberConstants {
    /**
     * Captured when the instance is built, so a constants object keeps the locale that was current
     * at that moment.
     */
    private final NumberConstants m_inherit = LocaleInfo.getCurrentLocale().getNumberConstants();

    private final String m_decimalSeparator;
    private final String m_thousandsSeparator;

    public CustomNumberConstants(String decimal, String thousands) {
      m_decimalSeparator = decimal;
      m_thousandsSeparator = thousands;
    }

    @Override
    public String notANumber() {
      return m_inherit.notANumber();
    }

    @Override
    public String currencyPattern() {
      return m_inherit.currencyPattern();
    }

    @Override
    public String decimalPattern() {
      return m_inherit.decimalPattern();
    }

    public String decimalSeparator() {
      return m_decimalSeparator;
    }

    @Override
    public String defCurrencyCode() {
      return m_inherit.defCurrencyCode();
    }

    @Override
    public String exponentialSymbol() {
      return m_inherit.exponentialSymbol();
    }

    @Override
    public String globalCurrencyPattern() {
      return m_inherit.globalCurrencyPattern();
    }

    /**
     * Only the decimal and grouping separators are overridden. Monetary separators still come from
     * the locale, so currency formatting keeps the locale's separators.
     */
    public String groupingSeparator() {
      return m_thousandsSeparator;
    }

    @Override
    public String infinity() {
      return m_inherit.infinity();
    }

    @Override
    public String minusSign() {
      return m_inherit.minusSign();
    }

    @Override
    public String monetaryGroupingSeparator() {
      return m_inherit.monetaryGroupingSeparator();
    }

    @Override
    public String monetarySeparator() {
      return m_inherit.monetarySeparator();
    }

    @Override
    public String percent() {
      return m_inherit.percent();
    }

    @Override
    public String percentPattern() {
      return m_inherit.percentPattern();
    }

    @Override
    public String perMill() {
      return m_inherit.perMill();
    }

    @Override
    public String plusSign() {
      return m_inherit.plusSign();
    }

    @Override
    public String scientificPattern() {
      return m_inherit.scientificPattern();
    }

    @Override
    public String simpleCurrencyPattern() {
      return m_inherit.simpleCurrencyPattern();
    }

    @Override
    public String zeroDigit() {
      return m_inherit.zeroDigit();
    }
  }

  //DECIMAL AND THOUSANDS SEPARATOR CONFIGURATION
  private static String s_decimal = ".";
  private static String s_thousands = ",";
  
  private static NumberConstants s_cachedNumberConstants = null;
  
  /**
   * Set the separators to be used for the formats.
   */
  public static void setNumberFormat(String decimal, String thousands) {
    s_decimal = decimal;
    s_thousands = thousands;
    // Clearing the cache makes the next format request build constants with the new separators.
    // The earlier constants object keeps its final fields, so formats built from it keep the old
    // separators.
    s_cachedNumberConstants = null;
  }

  /**
   * Returns the decimal separator.
   */
  public static String getDecimal() {
    return s_decimal;
  }

  /**
   * Returns the thousands separator.
   */
  public static String getThousands() {
    return s_thousands;
  }

  /**
   * Returns a number format with grouping and two fraction digits.
   */
  public static NumberFormat getDecimalFormat() {
    return new CustomNumberFormat(getNumberConstants(), "#,##0.00", CurrencyList.get().getDefault());
  }

  
  public static NumberFormat getFormat(String pattern) {
    return new CustomNumberFormat(getNumberConstants(), normalize(pattern), CurrencyList.get().getDefault());
  }

  private static synchronized NumberConstants getNumberConstants() {
    if (s_cachedNumberConstants == null) {
      s_cachedNumberConstants = new CustomNumberConstants(s_decimal, s_thousands);
    }
    return s_cachedNumberConstants;
  }

  private static String normalize(String pattern) {
    //MASSAGE THE FORMAT AS NEEDED
    // 1. Strip the thousands separator.
    // 2. Strip the decimal separator.
    // 3. Replace the Z, 9, V and T pattern fields.
    if (pattern.contains("Z") || pattern.contains("9")) {
      int idx;
      // Removes every literal '.' and ',' one at a time, dots first, because the || only searches
      // for a comma once no dot remains. In these patterns, separator positions are marked by V
      // and T instead.
      while ((idx = pattern.indexOf('.')) > -1 || (idx = pattern.indexOf(',')) > -1) {
        pattern = pattern.substring(0, idx) + pattern.substring(idx+1);
      }
      // Example: 'ZTZZ9V99' becomes '#,##0.00', since Z maps to the optional digit '#', 9 to the
      // required digit '0', V to the decimal point and T to the grouping separator. Patterns
      // without Z or 9 are returned untouched, even if they contain V or T.
      pattern = pattern.replace('Z', '#');
      pattern = pattern.replace('9', '0');
      pattern = pattern.replace('V', '.');
      pattern = pattern.replace('T', ',');
      return pattern;
    } else {
      //Standard pattern, used as is
      return pattern;
    }
  }
  
  private LocaleUtils() {
    
  }
}
