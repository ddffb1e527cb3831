package com.adobe.air;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * An XML property list whose root is a dictionary of values (ValueNode), arrays and dictionaries.
 */
public class Plist
{
    private final DictionaryNode m_root;

    /** An empty property list. */
    protected Plist()
    {
        m_root = new DictionaryNode();
    }

    /** A property list read from XML whose root element is a plist or a dict. */
    protected Plist(InputStream xml) throws IOException
    {
        Element root = parse(xml);
        if (root.getTagName().equals("plist"))
            root = firstChild(root);
        PlistNode node = root == null ? null : toNode(root);
        if (!(node instanceof DictionaryNode))
            throw new IOException("property list root is not a dictionary");
        m_root = (DictionaryNode) node;
    }

    public DictionaryNode getRootDictionary()
    {
        return m_root;
    }

    public String getXMLString()
    {
        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
                + "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        out.append("<plist version=\"1.0\">\n");
        m_root.write(out, "");
        out.append("</plist>\n");
        return out.toString();
    }

    /** Base of all value types. */
    public static abstract class PlistNode
    {
        public abstract Object getValue();

        /** True for arrays and dictionaries. */
        public boolean isCollection()
        {
            return false;
        }

        /**
         * Makes the collection state support for value: an array gets the string if it lacks it,
         * a dictionary gets value = true if it lacks the key. No effect on other nodes.
         */
        public void setSupport(String value)
        {
        }

        abstract void write(StringBuilder out, String indent);
    }

    /**
     * A value that is not a collection, kept as its element name and text: string, integer, real,
     * date or data; true and false have no text.
     */
    static class ValueNode extends PlistNode
    {
        private final String m_tag;
        private final String m_text;

        ValueNode(String tag, String text)
        {
            m_tag = tag;
            m_text = text;
        }

        @Override
        public Object getValue()
        {
            return m_text;
        }

        /** Equal to a value of the same type and text. */
        @Override
        public boolean equals(Object o)
        {
            return o instanceof ValueNode && m_tag.equals(((ValueNode) o).m_tag)
                    && Objects.equals(m_text, ((ValueNode) o).m_text);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(m_tag, m_text);
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            if (m_text == null)
                out.append(indent).append('<').append(m_tag).append("/>\n");
            else
                element(out, indent, m_tag, m_text);
        }
    }

    public static class StringNode extends ValueNode
    {
        public StringNode(String value)
        {
            super("string", value);
        }
    }

    public static class IntNode extends ValueNode
    {
        public IntNode(long value)
        {
            super("integer", Long.toString(value));
        }
    }

    public static class ArrayNode extends PlistNode
    {
        private final List<PlistNode> m_nodes = new ArrayList<PlistNode>();

        @Override
        public Object getValue()
        {
            return m_nodes;
        }

        @Override
        public boolean isCollection()
        {
            return true;
        }

        public int nodeCount()
        {
            return m_nodes.size();
        }

        public PlistNode getNode(int index)
        {
            return m_nodes.get(index);
        }

        public void addNode(PlistNode node)
        {
            m_nodes.add(node);
        }

        public void addString(String value)
        {
            m_nodes.add(new StringNode(value));
        }

        /** True if the array holds that string. */
        public boolean indicatesSupportFor(String value)
        {
            return m_nodes.contains(new StringNode(value));
        }

        @Override
        public void setSupport(String value)
        {
            if (!indicatesSupportFor(value))
                addString(value);
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<array>\n");
            for (PlistNode n : m_nodes)
                n.write(out, indent + "\t");
            out.append(indent).append("</array>\n");
        }
    }

    public static class DictionaryNode extends PlistNode
    {
        private final Map<String, PlistNode> m_entries = new LinkedHashMap<String, PlistNode>();

        @Override
        public Object getValue()
        {
            return m_entries;
        }

        @Override
        public boolean isCollection()
        {
            return true;
        }

        /** The value of key, or null. */
        public PlistNode getNode(String key)
        {
            return m_entries.get(key);
        }

        public void removeNode(String key)
        {
            m_entries.remove(key);
        }

        public void putString(String key, String value)
        {
            m_entries.put(key, new StringNode(value));
        }

        public void putBoolean(String key, boolean value)
        {
            m_entries.put(key, new ValueNode(Boolean.toString(value), null));
        }

        /** Puts a new empty array at key, replacing any value, and returns it. */
        public ArrayNode putArray(String key)
        {
            ArrayNode array = new ArrayNode();
            m_entries.put(key, array);
            return array;
        }

        /** Puts a new empty dictionary at key, replacing any value, and returns it. */
        public DictionaryNode putDictionary(String key)
        {
            DictionaryNode dict = new DictionaryNode();
            m_entries.put(key, dict);
            return dict;
        }

        /** Puts bytes at key as a data value (base64). */
        public void putData(String key, byte[] value)
        {
            m_entries.put(key, new ValueNode("data", Base64.getEncoder().encodeToString(value)));
        }

        /**
         * Merges a sequence of key/value elements (as in an InfoAdditions or Entitlements
         * element, CDATA markers allowed) into this dictionary; its keys replace existing ones.
         */
        public void addDictionaryFragment(String fragment) throws IOException
        {
            String xml = "<dict>" + fragment.replace("<![CDATA[", "").replace("]]>", "") + "</dict>";
            DictionaryNode added = (DictionaryNode) toNode(
                    parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
            m_entries.putAll(added.m_entries);
        }

        @Override
        public void setSupport(String value)
        {
            if (!m_entries.containsKey(value))
                putBoolean(value, true);
        }

        @Override
        void write(StringBuilder out, String indent)
        {
            out.append(indent).append("<dict>\n");
            for (Map.Entry<String, PlistNode> e : m_entries.entrySet())
            {
                element(out, indent + "\t", "key", e.getKey());
                e.getValue().write(out, indent + "\t");
            }
            out.append(indent).append("</dict>\n");
        }
    }

    private static void element(StringBuilder out, String indent, String tag, String text)
    {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        out.append(indent).append('<').append(tag).append('>').append(escaped)
                .append("</").append(tag).append(">\n");
    }

    /** Parses XML without fetching any external DTD. */
    private static Element parse(InputStream xml) throws IOException
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return f.newDocumentBuilder().parse(xml).getDocumentElement();
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException(e.getMessage());
        }
        catch (SAXException e)
        {
            throw new IOException("Invalid property list: " + e.getMessage());
        }
    }

    private static Element firstChild(Element e)
    {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static PlistNode toNode(Element e) throws IOException
    {
        String tag = e.getTagName();
        switch (tag)
        {
            case "string":
                return new StringNode(e.getTextContent());
            case "integer":
                try
                {
                    return new IntNode(Long.parseLong(e.getTextContent().trim()));
                }
                catch (NumberFormatException ex)
                {
                    throw new IOException("Invalid integer: " + e.getTextContent());
                }
            case "true":
            case "false":
                return new ValueNode(tag, null);
            case "real":
            case "date":
            case "data":
                return new ValueNode(tag, e.getTextContent().trim());
            case "array":
                ArrayNode array = new ArrayNode();
                for (Element c = firstChild(e); c != null; c = next(c))
                    array.addNode(toNode(c));
                return array;
            case "dict":
                DictionaryNode dict = new DictionaryNode();
                for (Element k = firstChild(e); k != null; k = next(next(k)))
                {
                    Element v = next(k);
                    if (!k.getTagName().equals("key") || v == null)
                        throw new IOException("Invalid property list: <key> and value expected in <dict>");
                    dict.m_entries.put(k.getTextContent(), toNode(v));
                }
                return dict;
            default:
                throw new IOException("Invalid property list element <" + tag + ">");
        }
    }

    private static Element next(Element e)
    {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
