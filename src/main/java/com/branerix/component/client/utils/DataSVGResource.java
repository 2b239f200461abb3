package com.branerix.component.client.utils;

import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;

import org.vectomatic.dom.svg.OMSVGSVGElement;
import org.vectomatic.dom.svg.ui.SVGResource;
import org.vectomatic.dom.svg.utils.OMSVGParser;

/**
 * An SVG resource made at run time from SVG text. An empty text gives an empty SVG element.
 * Construction touches no browser API, so it also runs in the JVM.
 */
public class DataSVGResource implements SVGResource {

    private final String m_name;
    private final String m_svg;

    public DataSVGResource(String name, String svg) {
        m_name = name;
        m_svg = svg;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public OMSVGSVGElement getSvg() {
        return m_svg.isEmpty() ? new OMSVGSVGElement() : OMSVGParser.parse(m_svg);
    }

    @Override
    public SafeUri getSafeUri() {
        return UriUtils.fromTrustedString("data:image/svg+xml;charset=utf-8," + UriUtils.encode(m_svg));
    }

    @Override
    @Deprecated
    public String getUrl() {
        return getSafeUri().asString();
    }
}
