package com.branerix.component.client.utils;

import com.google.gwt.dom.client.Element;

/**
 * Abstraction for the pattern and style values.
 * Extends color as the color is still needed to be able to use general basic functionality of a 'color'
 * like usage in editors.
 */
public class Pattern extends Color {
  private int m_pattern = -1;
  private int m_shape = -1;

  /**
   * Constructor taking RGB and pattern index values.
   *  
   * @param r the red color value.
   * @param g the green color value.
   * @param b the blue color value.
   * @param p index value of the pattern. 0 -> -1 for solid color and values above that are mixing color and pattern.
   */
  public Pattern(int r, int g, int b, int p) {
    super(r, g, b);
    m_pattern = p;
  }

  /**
   * Constructor for a default pattern instance.
   * Default means solid gray.
   */
  public Pattern() {
    this(153,153,153, -1);
  }

  /**
   * Set the pattern index for the pattern.
   * 
   * @param a_pattern index value.
   */
  public void setPattern(int a_pattern) {
    m_pattern = a_pattern;
  }

  /**
   * @return the pattern index value associated with this instance.
   */
  public int getPattern() {
    return m_pattern;
  }

  /**
   * @return true if this pattern actually has a pattern attached. false == solid pattern.
   */
  public boolean hasPattern() {
    // Both 0 and -1 count as solid; only a positive index adds a pattern.
    return m_pattern > 0;
  }
  
  /**
   * Set the shape for the pattern.
   * 
   * @param a_shape index value.
   */
  public void setShape(int a_shape) {
    m_shape = a_shape;
  }

  /**
   * @return the shape index value associated with this instance.
   */
  public int getShape() {
    return m_shape;
  }

  /**
   * @return true if this pattern actually has a shape attached. false == solid pattern.
   */
  public boolean hasShape() {
    // As with patterns, only a positive index counts as a shape.
    return m_shape > 0;
  }
  
  @Override
  public int hashCode() {
    // Consistent with equals, which compares pattern and shape on top of the color.
    return super.hashCode() + (m_pattern*10) + m_shape;
  }
  
  @Override
  public boolean equals(Object c) {
    if (!(c instanceof Pattern)) {
      return false;
    }
    Pattern c2 = (Pattern)c;
    return super.equals(c) && c2.m_pattern == m_pattern && c2.m_shape == m_shape;
  }
  
  /**
   * Patterns can be encoded in a rgb() color format. This will result in a solid gray color as all
   * pattern information is 'lost'. To support the pattern information, the rgb() string need to 
   * include a pattern index. e.g. 'rgb(r,g,b),pattern0'  Note: '0' is one way to define a solid color.
   * If any other index is used, the associated pattern will be used in combination with the color
   * to create a 'pattern' when rendering.
   */
  public static Pattern parse(String pattern) {
    // Starts from solid gray, so anything the string does not give keeps the default.
    Pattern p = new Pattern();
    // Commas inside parentheses (e.g. the components of rgb()) do not separate parts.
    String elems[] = pattern.split(",(?![^(]*\\))");
    for (int i=0; i<elems.length; i++) {
      // Matching is case-insensitive. Any part not starting with "pattern" or "shape" is parsed as
      // a color, and the last such part wins.
      if (elems[i].toLowerCase().startsWith("pattern")) {
        try {
          // Get the index value after 'pattern' and convert it to an integer, which will hold the pattern index.
          String number = elems[i].substring(elems[i].toLowerCase().indexOf("pattern")+7).trim();
          p.setPattern(Integer.parseInt(number));
        } catch (NumberFormatException e) {
          // in case we don't have a good value, just revert to solid (index -1)
          p.setPattern(-1);
        }
      } else if (elems[i].toLowerCase().startsWith("shape")) {
        try {
          // Get the index value after 'shape' and convert it to an integer, which will hold the shape index.
          String number = elems[i].substring(elems[i].toLowerCase().indexOf("shape")+5).trim();
          p.setShape(Integer.parseInt(number));
        } catch (NumberFormatException e) {
          // in case we don't have a good value, just revert to solid (index -1)
          p.setShape(-1);
        }
      } else if (elems[i].toLowerCase().startsWith("rgb(") && elems[i].endsWith(")")) {
        // Color.parse does not read rgb(), so its decimal components are read here; a part that
        // does not parse gives no color, as Color.parse does.
        String rgb[] = elems[i].substring(4, elems[i].length()-1).split(",");
        try {
          p.setColor(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
        } catch (RuntimeException e) {
          p.setColor(Color.NO_COLOR.getRed(), Color.NO_COLOR.getGreen(), Color.NO_COLOR.getBlue());
        }
      } else {
        Color color = Color.parse(elems[i]);
        p.setColor(color.getRed(), color.getGreen(), color.getBlue());
      }
    }
    return p;
  }
  
  /**
   * Apply the pattern and shape class names of this instance to a DOM element.
   * 
   * @param element a valid DOM element we want to apply the pattern/shape class names to.
   */
  public void setPatternOnElement(Element element) {
    // Remove previous class name content
    String oldClassName = element.getClassName();
    // Every PatternN and ShapeN class, with trailing spaces, is removed so only the current ones
    // remain after re-adding.
    String className = oldClassName.replaceAll("Pattern[\\d]+[ ]*", "");
    className = className.trim();
    className = className.replaceAll("Shape[\\d]+[ ]*", "");
    className = className.trim();
    element.setClassName(className);
    // and re-add new class name content for pattern.
    if (getPattern() > 0) {
      element.addClassName("Pattern"+getPattern());
    }
    
    if (getShape() > 0) {
      element.addClassName("Shape"+getShape());
    }
  }
  
  /**
   * Helper to facilitate setting color/patterns. If a_color is an instance of Pattern, the pattern will also be set.
   * @param a_color
   * @param a_element
   */
  public static void setPatternOnElement(Color a_color, Element a_element) {
    // The background color is set for any Color. The class names are set only for a Pattern.
    if (a_color instanceof Pattern) {
      Pattern pattern = (Pattern)a_color;
      pattern.setPatternOnElement(a_element);
    }
    a_element.getStyle().setBackgroundColor(a_color.toCssString());
  }
}
