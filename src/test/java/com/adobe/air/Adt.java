/*
 * Launches the built jar as a separate java process in a given working folder, feeds it optional
 * stdin text, drains its stdout and stderr on two background threads, and returns the exit code
 * with both streams as UTF-8 text. run is the shorthand with no extra environment and no input.
 * runWith builds the command line, moving leading -D arguments ahead of -jar as JVM options.
 * toString formats all three results for assertion messages.
 */
package com.adobe.air;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs the built tool (target/sdk/lib/adt.jar) the way a user does, and keeps what it printed. */
public class Adt
{
    public static final File JAR = new File("target/sdk/lib/adt.jar").getAbsoluteFile();

    public final int exit;
    public final String out;
    public final String err;

    private Adt(int exit, String out, String err)
    {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    public static Adt run(File dir, String... args) throws Exception
    {
        return runWith(dir, null, null, args);
    }

    /** Runs the jar in dir with the given extra environment, java options ("-D..." first) and stdin text. */
    public static Adt runWith(File dir, Map<String, String> env, String stdin, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(List.of("java"));
        int i = 0;
        // Only a leading run of -D arguments becomes JVM options: ("-Dos.name=Mac OS X",
        // "-appVersion", "-Dx") gives java -Dos.name=Mac OS X -jar adt.jar -appVersion -Dx,
        // because the loop stops at the first other argument.
        while (i < args.length && args[i].startsWith("-D"))
            cmd.add(args[i++]);
        cmd.add("-jar");
        cmd.add(JAR.getPath());
        cmd.addAll(Arrays.asList(args).subList(i, args.length));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
        // This is set before the caller's map is applied, so a test's env can still override the
        // variable.
        pb.environment().put("AIR_NOADTPING", "true");
        if (env != null)
            pb.environment().putAll(env);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        // Both streams are drained while the process runs, because reading them only after waitFor
        // could stall a child that fills an OS pipe buffer.
        Thread t1 = pump(p.getInputStream(), out), t2 = pump(p.getErrorStream(), err);
        // Closing stdin, even with nothing written, lets a child that reads input see end of
        // stream instead of waiting.
        try (OutputStream in = p.getOutputStream())
        {
            if (stdin != null)
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        int exit = p.waitFor();
        // Joining the pump threads after waitFor makes sure the buffers hold all output before
        // they are turned into strings.
        t1.join();
        t2.join();
        return new Adt(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    private static Thread pump(InputStream in, OutputStream out)
    {
        Thread t = new Thread(() -> {
            try
            {
                in.transferTo(out);
            }
            catch (IOException e)
            {
                // the process ended
            }
        });
        t.start();
        return t;
    }

    @Override
    public String toString()
    {
        return "exit " + exit + "\nstdout:\n" + out + "\nstderr:\n" + err;
    }
}
