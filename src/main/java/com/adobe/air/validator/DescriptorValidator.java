package com.adobe.air.validator;

import com.adobe.air.Message;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of every descriptor validator. A validator is made by name through its no-argument
 * constructor, then given the document's root element. Its getters read elements of the root's
 * namespace; its checks record the first error, which the descriptor turns into an exception.
 * With checks off (validation disabled) nothing is recorded, but the getters still work.
 */
public abstract class DescriptorValidator
{
    public void setUp(Element root, String fileName, boolean checks)
    {
        m_root = root;
        m_fileName = fileName;
        m_checks = checks;
    }

    /**
     * Checks the XML itself (required elements, values); files are checked elsewhere.
     */
    public abstract void validate();

    /**
     * @return the first error recorded, or null
     */
    public Message getError()
    {
        return m_error;
    }

    /**
     * Whether a package signed with a certificate that has just been replaced may still be
     * updated with the old one. Not for any namespace so far.
     */
    public boolean migrationGracePeriodInEffect()
    {
        return false;
    }

    /**
     * Whether time stamps are taken over the package signature (rather than a separate one).
     */
    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }

    protected void addError(int code, String... params)
    {
        if (m_checks && m_error == null)
        {
            m_error = new Message(code, "ERROR", m_fileName, -1, -1, params);
        }
    }

    /**
     * @param path element names below the root, separated by '/', e.g. "initialWindow/content"
     * @return the element, or null
     */
    protected Element element(String path)
    {
        Element e = m_root;
        for (String name : path.split("/"))
        {
            List<Element> found = children(e, name);
            if (found.isEmpty())
            {
                return null;
            }
            e = found.get(0);
        }
        return e;
    }

    /**
     * @return the child elements of parent with the given local name in the root's namespace
     */
    protected List<Element> children(Element parent, String name)
    {
        List<Element> result = new ArrayList<Element>();
        String ns = m_root.getNamespaceURI();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && name.equals(n.getLocalName())
                    && (ns == null ? n.getNamespaceURI() == null : ns.equals(n.getNamespaceURI())))
            {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * @return the trimmed text of the element, or null when it is absent
     */
    protected String text(String path)
    {
        Element e = element(path);
        return (e == null) ? null : e.getTextContent().trim();
    }

    /**
     * @return whether the element holds "true", or null when it is absent
     */
    protected Boolean bool(String path)
    {
        String value = text(path);
        return (value == null) ? null : Boolean.valueOf(value);
    }

    protected Element m_root;
    protected String m_fileName;
    private boolean m_checks;
    private Message m_error;
}
