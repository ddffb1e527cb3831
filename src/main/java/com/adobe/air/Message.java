package com.adobe.air;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * One diagnostic about a descriptor: a numbered code, its parameters and where it was found.
 * toString() renders it as one line, e.g.
 * "app.xml(3:5): error 103: Required element <id> is missing".
 */
public class Message
{
    public Message(int code, String severity, String fileName, int line, int column, String[] params)
    {
        m_code = code;
        m_severity = severity;
        m_fileName = fileName;
        m_line = line;
        m_column = column;
        m_params = (params == null) ? new String[0] : params;
    }

    /**
     * "file(line:column): error code: text", the position only when known.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(m_fileName);
        if (m_line >= 0)
        {
            sb.append('(').append(m_line);
            if (m_column >= 0)
            {
                sb.append(':').append(m_column);
            }
            sb.append(')');
        }
        sb.append(": ").append(m_severity.toLowerCase()).append(' ').append(m_code).append(": ");
        sb.append(MessageFormat.format(TEXTS.get(m_code), (Object[]) m_params));
        return sb.toString();
    }

    private static final Map<Integer, String> TEXTS = new HashMap<Integer, String>();
    static
    {
        TEXTS.put(100, "The descriptor could not be read: {0}");
        TEXTS.put(101, "The descriptor is not well-formed XML: {0}");
        TEXTS.put(102, "Namespace {0} is not a known descriptor namespace");
        TEXTS.put(103, "Required element <{0}> is missing");
        TEXTS.put(105, "Invalid value for {0}");
        TEXTS.put(106, "File {0} named in the descriptor is not among the package files");
        TEXTS.put(107, "Initial content {0} is not a SWF file");
        TEXTS.put(108, "Initial content {0} is neither a SWF nor an HTML file");
        TEXTS.put(109, "Icon {0} is not a valid PNG image");
        TEXTS.put(110, "Icon {0} is {1} pixels; the descriptor declares {2}");
        TEXTS.put(112, "Native extensions are not allowed for this target");
        TEXTS.put(116, "allowBrowserInvocation is not allowed for this target");
        TEXTS.put(117, "Native extensions need descriptor namespace {0} or later");
        TEXTS.put(118, "depthAndStencil needs renderMode direct, but renderMode is {0}");
        TEXTS.put(119, "A list of devices forced to CPU rendering cannot be used with renderMode {0}");
        TEXTS.put(120, "This target needs a newer descriptor namespace");
        TEXTS.put(306, "The descriptor supports none of the profiles this target needs: {0}");
        TEXTS.put(307, "This target needs descriptor namespace {0} or later");
    }

    private final int m_code;
    private final String m_severity;
    private final String m_fileName;
    private final int m_line;
    private final int m_column;
    private final String[] m_params;
}
