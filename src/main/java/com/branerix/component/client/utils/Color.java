package com.branerix.component.client.utils;

import com.branerix.component.client.themes.ux3.UX3;

import java.util.Arrays;

/**
 * Class that represents all the information for a color. The color can be packed into and parsed
 * from a string.
 * 
 */
public class Color {
  
  /** Can be used to represent no color. */
  public static final Color NO_COLOR = new Color(-1, -1 , -1);
  
  /** Color representing white. */
  public static final Color WHITE = new Color(255, 255, 255);
  
  /** Color representing black. */
  public static final Color BLACK = new Color(0, 0, 0);

  /**
   * Components are not clamped when set. A value outside 0..255 makes the color invalid instead of
   * failing, as NO_COLOR relies on.
   */
  private int m_red;

  private int m_green;

  private int m_blue;

  /**
   * Construct a Color.
   * 
   * @param a_red red value.
   * @param a_green green value.
   * @param a_blue blue value.
   */
  public Color(int a_red, int a_green, int a_blue) {
    setColor(a_red, a_green, a_blue);
  }

  /**
   * Sets the values of this color.
   * 
   * @param a_red red value.
   * @param a_green green value.
   * @param a_blue blue value.
   */
  public void setColor(int a_red, int a_green, int a_blue) {
    m_red = a_red;
    m_green = a_green;
    m_blue = a_blue;
  }

  /**
   * Get the Red value.
   * 
   * @return red value.
   */
  public int getRed() {
    return m_red;
  }

  /**
   * Get the Green value.
   * 
   * @return green value.
   */
  public int getGreen() {
    return m_green;
  }

  /**
   * Get the Blue value.
   * 
   * @return blue value.
   */
  public int getBlue() {
    return m_blue;
  }

  /**
   * Returns true if this color is valid.
   */
  public boolean isValid() {
    return m_red >= 0 && m_red <= 255 && m_green >= 0 && m_green <= 255 && m_blue >= 0 && m_blue <= 255;
  }
  
  /**
   * Returns true if this color is very light. Uses the calculated luminance of this color.
   */
  public boolean isVeryLight() {
    // Invalid colors, NO_COLOR included, are reported as very light.
    if (!isValid()) {
      return true;
    }
    return luminance() > 230;    
  }

  /**
   * Returns true if this color is light. Uses the calculated luminance of this color.
   */
  public boolean isLight() {
    // Invalid colors are reported as light.
    if (!isValid()) {
      return true;
    }
    return luminance() > 128;
  }
  
  /**
   * The packed value is consistent with equals, because equal components always pack to the same
   * int.
   */
  @Override
  public int hashCode() {
    return pack();
  }
  
  @Override
  public boolean equals(Object c) {
    if (!(c instanceof Color)) {
      return false;
    } else {
      Color c2 = (Color)c;
      return c2.m_red == m_red && c2.m_blue == m_blue && c2.m_green == m_green;
    }
  }

  /**
   * Luminance is a quick estimate of the on screen perceived brightness. Values go from 0 to 255.
   * 
   * @return Return the luminance of the color
   */
  public int luminance() {
    if (!isValid()) {
      return -1;
    } else {
      // The weights sum to 100, so the result stays within 0..255. For example, white gives
      // 25500/100 = 255 and pure red gives 5355/100 = 53.
      return (21 * m_red + 72 * m_green + 7 * m_blue) / 100;
    }
  }
  
  /**
   * Multiplies the current color by a given scalar. If s is less than one, the color is darkened;
   * if 's' is greatter than one, then the color is lightend.
   * 
   * @param s The scalar.
   * @return The scaled color.
   */
  public Color multiply(double s) {
    assert(s >= 0);
    // Each scaled channel is clamped to 0..255 and then truncated, so 200 * 1.5 = 300 becomes 255.
    // Negative components, as in NO_COLOR, become 0. The assert only runs when assertions are
    // enabled.
    return new Color((int)Math.min(Math.max(m_red * s, 0), 255), (int)Math.min(Math.max(m_green * s, 0), 255), (int)Math.min(Math.max(m_blue * s, 0), 255));
  }

  /**
   * Returns a brighter color.
   * 
   * @return A color this is brighter than this one.
   */
  public Color brighter() {
    int r = getRed();
    int g = getGreen();
    int b = getBlue();

    double FACTOR = 0.8;

    /*
     * 1. black.brighter() returns grey 2. applying brighter to blue will
     * always return blue, brighter 3. non pure color (non zero rgb) will eventually return white by
     * repeatly call brighter on it.
     */
    int i = (int)(1.0 / (1.0 - FACTOR));
    if (r == 0 && g == 0 && b == 0) {
      return new Color(i, i, i);
    }
    // A channel of 1..4 is raised to 5 first. Otherwise dividing by 0.8 and truncating would leave
    // it unchanged, for example 1 / 0.8 = 1.25 gives 1.
    if (r > 0 && r < i) {
      r = i;
    }
    if (g > 0 && g < i) {
      g = i;
    }
    if (b > 0 && b < i) {
      b = i;
    }

    // For example, 100 becomes 125, and 240 would become 300 but is capped at 255.
    return new Color(Math.min((int)(r / FACTOR), 255), Math.min((int)(g / FACTOR), 255), Math.min(
        (int)(b / FACTOR), 255));
  }

  @Override
  public String toString() {
    return toHexString();
  }
  
  /**
   * Convert the color to a hex string of six characters long.
   */
  public String toHexString() {
    if (!isValid()) {
      return "";
    }
    // Padding before taking the last six characters keeps the leading zeros. Pure blue packs to
    // "ff", which gives "0000ff". The digits are lowercase.
    String str = "00000" + Integer.toHexString(pack());
    return str.substring(str.length() - 6);
  }
  
  /**
   * Converts the color to a css string. The form is {@code #ffffff}.
   * @return Returns the color in css string.
   */
  public String toCssString() {
    String hexString = toHexString();
    // An invalid color gives an empty hex string, and it stays empty without the "#".
    if (!hexString.isEmpty()) {
      hexString = "#" + hexString;
    }
    return hexString;
  }
  
  /**
   * Converts the color formatted as a decimal value.
   * @return The color formatted as a decimal value.
   */
  public String toDecimalString() {
    if (!isValid()) {
      return "";
    }
    return String.valueOf(pack());
  }
  
  /**
   * Attempts to parse the given string that represents a color and returns the color that can
   * represent it. Known color names are first mapped to their hex codes. Then it will try to parse
   * it by hex code. If that fails then it will try to parse it as a decimal number.
   * @param str The string to parse.
   * @return The color result or {@link #NO_COLOR} if it cannot be parsed.
   */
  public static Color parse(String str) {
    if (str == null) {
      return NO_COLOR;
    }
    // Names match exactly and are case-sensitive. Mapped names are replaced by the theme's color
    // strings and then go through the same hex and decimal parsing as any other input.
    if ("red".equals(str)) {
      str = UX3.Colors.getRuby();
    } else if ("lightred".equals(str)) {
      str = UX3.Colors.getLightRuby();
    } else if ("blue".equals(str)) {
      str = UX3.Colors.getTrueBlue();
    } else if ("darkblue".equals(str)) {
      str = UX3.Colors.getDeepAzure();
    } else if ("green".equals(str)) {
      str = UX3.Colors.getEmerald();
    } else if ("lightgreen".equals(str)) {
      str = UX3.Colors.getLightEmerald();
    } else if ("orange".equals(str)) {
      str = UX3.Colors.getAmber();
    } else if ("yellow".equals(str)) {
      str = UX3.Colors.getLightAmber();
    } else if ("purple".equals(str)) {
      str = UX3.Colors.getAmethyst();
    } else if ("black".equals(str)) {
      str = "000000";
    } else if ("white".equals(str)) {
      str = "ffffff";
    }
    
    // Hex is tried first, so any six-digit string such as "123456" is read as hex. Decimal is only
    // reached when the string is not exactly six hex characters after an optional "#".
    try {
      return fromHexString(str);
    } catch (RuntimeException ex) {}
    
    try {
      return fromDecimalString(str);
    } catch (RuntimeException ex) {
      // Both parsers report failure as IllegalArgumentException, so any unparseable or null-mapped
      // input ends here as NO_COLOR.
      return NO_COLOR;
    }
  }
  
  /**
   * Used to create a color from a string containing a hex number.
   * 
   * @param str string representation of the hex number.
   * @return the parsed color.
   * 
   * @throws IllegalArgumentException if the {@code str} cannont be parsed.
   */
  public static Color fromHexString(String str) {
    if (str == null) {
      throw new IllegalArgumentException();
    }
    
    if (str.startsWith("#")) {
      str = str.substring(1);
    }
    
    // The "#" prefix is optional, but exactly six characters must follow. Three-digit forms such
    // as "#fff" are rejected.
    if (str.length() != 6) {
      throw new IllegalArgumentException();
    }
    
    try {
      int red = Integer.parseInt(str.substring(0, 2), 16);
      int green = Integer.parseInt(str.substring(2, 4), 16);
      int blue = Integer.parseInt(str.substring(4, 6), 16);
      return new Color(red, green, blue);
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException();
    }
  }

  
  /**
   * Parses the string and converts it to a color.
   * @param str The string to parse.
   * @return The color of the string.
   * @throws IllegalArgumentException If the string cannot be parsed.
   */
  public static Color fromDecimalString(String str) {
    if (str == null) {
      throw new IllegalArgumentException();
    }
    
    try {
      // Only the low 24 bits are kept. For example, 16777215 gives white, and higher or sign bits
      // are discarded.
      return unpack(Integer.parseInt(str));
    } catch (NumberFormatException ex) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Packs the color and returns one integer.
   * 
   * @return the packed color.
   */
  private int pack() {
    // Red occupies bits 16-23, green bits 8-15 and blue bits 0-7. For example, (255,128,0) packs
    // to 0xff8000 = 16744448.
    return (m_red << 16) | (m_green << 8) | (m_blue);
  }

  /**
   * Unpacks the color.
   * 
   * @param a_packInt the packed color.
   * @return the unpacked color.
   */
  private static Color unpack(int a_packInt) {
    return new Color((a_packInt >> 16) & 0xFF, (a_packInt >> 8) & 0xFF, a_packInt & 0xFF);
  }


  /**
   * Converts HSB to RGB.
   * 
   * @param a_h hue - goes from 0 to 360
   * @param a_s saturation - goes from 0 to 100
   * @param a_b brightness - goes from 0 to 100
   * @return the converted color
   */
  public static Color fromHSB(double a_h, double a_s, double a_b) {
    // After scaling, a hue of exactly 360 lands in sector 6 and throws below, so hue must stay
    // below 360.
    a_h /= 360.0;
    a_s /= 100.0;
    a_b /= 100.0;
    double r, g, b;

    // The hue circle is split into six 60-degree sectors. h is the sector index and f is the
    // position within it.
    int h = (int)(a_h * 6);
    double f = a_h * 6 - h;
    double p = a_b * (1 - a_s);
    double q = a_b * (1 - f * a_s);
    double t = a_b * (1 - (1 - f) * a_s);

    if (h == 0) {
      r = a_b;
      g = t;
      b = p;
    } else if (h == 1) {
      r = q;
      g = a_b;
      b = p;
    } else if (h == 2) {
      r = p;
      g = a_b;
      b = t;
    } else if (h == 3) {
      r = p;
      g = q;
      b = a_b;
    } else if (h == 4) {
      r = t;
      g = p;
      b = a_b;
    } else if (h == 5) {
      r = a_b;
      g = p;
      b = q;
    } else {
      throw new IllegalArgumentException();
    }

    // Results are truncated, not rounded. Brightness 100 with saturation 0 gives (255,255,255).
    int rs = (int)(r * 255);
    int gs = (int)(g * 255);
    int bs = (int)(b * 255);

    return new Color(rs, gs, bs);
  }

  /**
   * Convert RGB to HSB. Hue goes from 0 to 360, saturation and brightness from 0 to 100.
   * 
   * @return double[] - where the array has h (hue) in the 0th pos, s in the 1st pos, and b in the
   *         2nd pos
   */
  public double[] toHSB() {
    int r = getRed();
    int g = getGreen();
    int b = getBlue();

    int max;
    int[] rgb = new int[] { r, g, b };
    // Sorting a copy finds min and max without disturbing r, g and b, which the hue branches still
    // need.
    Arrays.sort(rgb);
    int min = rgb[0];
    max = rgb[2];

    double brightness = (float)max / (float)255;
    // A max of 0 (black) is tested first to avoid dividing by zero.
    double saturation = (max == 0) ? 0 : (double)(max - min) / (double)max;

    // For greys max equals min, so the first branch computes 0.0/0 = NaN. Math.round(NaN) yields
    // 0, so greys get hue 0.
    double rawhue = 0;
    if (max == r && g >= b) {
      rawhue = (0.0 + (g - b) * 60.0 / (max - min));
    } else if (max == r && g < b) {
      // Adding 360 keeps the hue non-negative when blue exceeds green.
      rawhue = (360.0 + (g - b) * 60.0 / (max - min));
    } else if (max == g) {
      rawhue = (120.0 + (b - r) * 60.0 / (max - min));
    } else if (max == b) {
      rawhue = (240.0 + (r - g) * 60.0 / (max - min));
    }

    // For example, pure red gives {0, 100, 100}.
    double hue = Math.round(rawhue);
    saturation = Math.round(saturation * 100);
    brightness = Math.round(brightness * 100);

    return new double[] { hue, saturation, brightness };
  }

}
