/*
 * Reads the embedded fonts as two lists built by the same walk, so index i in the names list and
 * index i in the paths list belong to the same font element.
 */
package com.adobe.air.validator;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Namespace 24.0: embedded fonts, each embedFonts/font with a fontName and a fontPath.
 */
public class ApplicationDescriptorValidator240 extends ApplicationDescriptorValidator230
{
    public List<String> embedFontsName()
    {
        return fonts("fontName");
    }

    public List<String> embedFontsPath()
    {
        return fonts("fontPath");
    }

    private List<String> fonts(String part)
    {
        List<String> values = new ArrayList<String>();
        Element fonts = element("embedFonts");
        if (fonts != null)
        {
            for (Element font : children(fonts, "font"))
            {
                List<Element> found = children(font, part);
                // A font that lacks the part gets an empty string rather than being skipped, which
                // keeps both lists the same length and aligned.
                values.add(found.isEmpty() ? "" : found.get(0).getTextContent().trim());
            }
        }
        return values;
    }
}
