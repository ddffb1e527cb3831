package com.adobe.ucf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * File and stream helpers for package writers.
 */
public class Utils
{
    /**
     * Copies a stream to another until the end, chunk by chunk as it arrives (each with
     * write(byte[], int, int), then a flush). The output is never closed. Run it on its own
     * thread with start(), or in place with run().
     */
    public static class OutputEater extends Thread
    {
        private final InputStream m_in;
        private final OutputStream m_out;

        public OutputEater(InputStream in, OutputStream out)
        {
            m_in = in;
            m_out = out;
        }

        @Override
        public void run()
        {
            byte[] buffer = new byte[4096];
            try
            {
                int n;
                while ((n = m_in.read(buffer)) != -1)
                {
                    m_out.write(buffer, 0, n);
                    m_out.flush();
                }
            }
            catch (IOException e)
            {
                // the other side closed; nothing more to copy
            }
        }
    }

    public static boolean isFileSymLink(File file)
    {
        return Files.isSymbolicLink(file.toPath());
    }

    /** True for a regular file with the executable bit (never on Windows, which has none). */
    public static boolean isFileExecutable(File file)
    {
        return !System.getProperty("os.name").startsWith("Win") && file.isFile() && file.canExecute();
    }

    /** The target of a symbolic link, as stored in the link (often relative). */
    public static String getSymlinkPointsTo(File file) throws IOException
    {
        return Files.readSymbolicLink(file.toPath()).toString();
    }
}
