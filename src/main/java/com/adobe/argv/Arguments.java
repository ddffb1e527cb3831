package com.adobe.argv;

/**
 * A cursor over the command-line tokens.
 *
 * Only accept methods move the cursor forward; next and peek look ahead without moving it, and
 * never fail at the end. seek moves it onto a later (or the current) token, reset back to the
 * first token.
 */
public class Arguments
{
    private final String[] m_argv;
    private int m_index = 0;

    public Arguments(String[] argv)
    {
        m_argv = argv;
    }

    /** True when tokens remain. */
    public boolean peek()
    {
        return m_index < m_argv.length;
    }

    /** True when a token remains and it equals s exactly. */
    public boolean peek(String s)
    {
        return peek() && m_argv[m_index].equals(s);
    }

    /** The next token without consuming it, or "" when none remain. */
    public String next()
    {
        return peek() ? m_argv[m_index] : "";
    }

    /** Consumes and returns the next token. */
    public String accept() throws UsageError
    {
        if (!peek())
        {
            throw new UsageError(m_index > 0 ? "missing argument after " + m_argv[m_index - 1] : "missing argument");
        }
        return m_argv[m_index++];
    }

    /** Consumes the next token, which must equal s. */
    public void accept(String s) throws UsageError
    {
        if (!peek(s))
        {
            throw new UsageError("expected " + s + " but found " + (peek() ? next() : "nothing"));
        }
        m_index++;
    }

    /** Consumes the next token and returns true when it equals s; otherwise moves nothing. */
    public boolean acceptEquals(String s)
    {
        if (!peek(s))
            return false;
        m_index++;
        return true;
    }

    /**
     * Moves the cursor onto the first token equal to s, searching from the current token on.
     * Returns false, leaving the cursor where it was, when there is none.
     */
    public boolean seek(String s)
    {
        for (int i = m_index; i < m_argv.length; i++)
        {
            if (m_argv[i].equals(s))
            {
                m_index = i;
                return true;
            }
        }
        return false;
    }

    /** Moves the cursor back to the first token. */
    public void reset()
    {
        m_index = 0;
    }

    /**
     * The token following the first occurrence of name anywhere in the command line, or "" when
     * name is absent or last. The cursor does not move.
     */
    public String returnArgValue(String name)
    {
        for (int i = 0; i + 1 < m_argv.length; i++)
        {
            if (m_argv[i].equals(name))
                return m_argv[i + 1];
        }
        return "";
    }
}
