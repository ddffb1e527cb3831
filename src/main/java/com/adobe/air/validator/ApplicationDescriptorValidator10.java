/*
 * Reads the 1.0 namespace's fields from the descriptor through inherited element and text helpers,
 * and checks that the required elements have text. Each later namespace's class inherits these
 * readers. versionElement is the hook that lets a later namespace change which element the
 * required check treats as the version. appIcons supplies the size-to-path map that the base
 * class's icon checks use.
 */
package com.adobe.air.validator;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplicationDescriptorValidator10 extends ApplicationDescriptorValidator
{
    @Override
    public void validate()
    {
        // Each missing or empty element adds error 103 with its path, and checking continues so
        // every gap is reported in one pass.
        for (String path : new String[] { "id", "filename", versionElement(), "initialWindow/content" })
        {
            String value = text(path);
            if (value == null || value.isEmpty())
            {
                addError(103, path);
            }
        }
    }

    /**
     * @return the element that holds the application's version in this namespace
     */
    protected String versionElement()
    {
        return "version";
    }

    public boolean allowBrowserInvocation()
    {
        // An absent value gives false, since Boolean.TRUE.equals(null) is false.
        return Boolean.TRUE.equals(bool("allowBrowserInvocation"));
    }

    public String filename()
    {
        return text("filename");
    }

    public String initialWindowTitle()
    {
        return text("initialWindow/title");
    }

    /**
     * @return the name's plain text, or the first of its localized texts
     */
    public String name()
    {
        Element name = element("name");
        if (name == null)
        {
            return null;
        }
        List<Element> texts = children(name, "text");
        // With no text children the element's own content is used, so <name>My App</name> gives
        // "My App". Otherwise only the first text child counts, whatever its language.
        return (texts.isEmpty() ? name : texts.get(0)).getTextContent().trim();
    }

    public String id()
    {
        return text("id");
    }

    public String version()
    {
        return text("version");
    }

    public String copyright()
    {
        return text("copyright");
    }

    public Boolean visible()
    {
        return bool("initialWindow/visible");
    }

    /**
     * Each child of icon named imageNxN gives the path of the N-pixel icon.
     */
    @Override
    public Map<Integer, String> appIcons()
    {
        Map<Integer, String> icons = new TreeMap<Integer, String>();
        Element icon = element("icon");
        if (icon != null)
        {
            NodeList nodes = icon.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                // Text and comment nodes between the children are skipped.
                if (!(nodes.item(i) instanceof Element))
                {
                    continue;
                }
                Element e = (Element) nodes.item(i);
                Matcher m = IMAGE_NAME.matcher(e.getLocalName());
                String path = e.getTextContent().trim();
                // Only square sizes with a non-empty path are kept: image48x48 maps 48 to its
                // path, while image48x32 is dropped. A repeated size keeps the later entry, and
                // the TreeMap orders entries by size.
                if (m.matches() && m.group(1).equals(m.group(2)) && !path.isEmpty())
                {
                    icons.put(Integer.valueOf(m.group(1)), path);
                }
            }
        }
        return icons;
    }

    @Override
    public String initialContent()
    {
        return text("initialWindow/content");
    }

    private static final Pattern IMAGE_NAME = Pattern.compile("image(\\d+)x(\\d+)");
}
