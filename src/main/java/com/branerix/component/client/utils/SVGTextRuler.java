/*
 * Measures text by writing it into this hidden SVG text element and reading its getBBox bounds.
 * The owner must call setAttached(true) once the element is in a rendered SVG document; until then
 * canMeasure is false.
 */
package com.branerix.component.client.utils;

import com.branerix.component.client.math.BoundingBox;

import org.vectomatic.dom.svg.OMSVGRect;
import org.vectomatic.dom.svg.OMSVGTextElement;

public final class SVGTextRuler extends OMSVGTextElement implements TextRuler {

  private boolean m_attached = false;
  
  public SVGTextRuler() {
    setClassNameBaseVal("TextRuler");
    // Hiding by visibility keeps the text invisible while it still has layout geometry for
    // getBBox.
    getStyle().setProperty("visibility", "hidden");
  }
  
  public void setAttached(boolean attached) {
    m_attached = attached;
  }
  
  @Override
  public boolean canMeasure() {
    return m_attached;
  }
    
  /* Measures the bounds of the text; returns null while the ruler is not attached.
   */
  @Override
  public BoundingBox measureText(String text) {
    if (!m_attached) {
      return null;
    }
    SVGUtils.setElementText(this, text);
    OMSVGRect rect = getBBox();
    return new BoundingBox(rect.getX(), rect.getY(), rect.getMaxX(), rect.getMaxY());
  }
  
}
