package com.adobe.argv;

/**
 * A command line the tool cannot act on. ADT prints the message and the usage, and exits with
 * getExitCode().
 */
public class UsageError extends Exception
{
    /** Exit code when the caller gives none; ADT's own codes are 5, 6 and 8-18. */
    private static final int DEFAULT_EXIT_CODE = 2;

    private static final long serialVersionUID = 1L;

    private final int m_exitCode;

    public UsageError(String message)
    {
        this(message, DEFAULT_EXIT_CODE);
    }

    public UsageError(String message, int exitCode)
    {
        super(message);
        m_exitCode = exitCode;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }
}
