/*
 * Checks the jar's general command line through separate java processes: no arguments, -help,
 * -version and an unknown option, then certificate creation with -certificate and keystore checks
 * with -checkstore. The certificate test depends on its own order. cert.p12 is made first and
 * inspected with the JDK keytool. Every later -checkstore call reuses it, including one that reads
 * the password from stdin.
 */
package com.adobe.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Usage, -version, -certificate and -checkstore, through the built jar. */
public class CommandLineTest
{
    @TempDir
    File dir;

    @Test
    public void usageHelpVersionAndUnknownArgument() throws Exception
    {
        Adt none = Adt.run(dir);
        assertNotEquals(0, none.exit);
        // With no arguments the usage text goes to stderr and the exit is non-zero; -help below
        // also prints usage to stderr but exits 0.
        assertTrue(none.err.contains("usage:") && none.err.contains("No arguments were found"), none.toString());

        Adt help = Adt.run(dir, "-help");
        assertEquals(0, help.exit, help.toString());
        assertTrue(help.err.contains("adt -certificate"), help.toString());

        Adt version = Adt.run(dir, "-version");
        assertEquals(0, version.exit, version.toString());
        // The version must be dotted numbers with at least one dot: 33.1.1 matches, but 33 alone
        // does not.
        assertTrue(version.out.trim().matches("\\d+(\\.\\d+)+"), version.toString());

        Adt bad = Adt.run(dir, "-frobnicate");
        assertNotEquals(0, bad.exit);
        assertTrue(bad.err.contains("unexpected argument -frobnicate") && bad.err.contains("usage:"), bad.toString());
    }

    @Test
    public void certificateIsCreatedAndChecked() throws Exception
    {
        Adt made = Adt.run(dir, "-certificate", "-cn", "Test Signer", "-ou", "QA", "-o", "Example Org", "-c", "US",
                "-validityPeriod", "2", "2048-RSA", "cert.p12", "secret");
        assertEquals(0, made.exit, made.toString());

        String list = Fixtures.tool(dir, "keytool", "-list", "-v", "-storetype", "pkcs12", "-keystore", "cert.p12",
                "-storepass", "secret");
        assertTrue(list.contains("CN=Test Signer, OU=QA, O=Example Org, C=US"), list);
        assertTrue(list.contains("2048-bit RSA key"), list);
        // Keytool's until: value is matched as weekday, month and day, time, zone and year, and
        // the second group keeps only that final year.
        String until = list.replaceAll("(?s).*Valid from: .* until: \\w+ (\\w+ \\d+) [\\d:]+ \\w+ (\\d+).*", "$2");
        // A -validityPeriod of 2 must make the certificate expire in the year two after the
        // current UTC year.
        assertEquals(LocalDate.now(ZoneId.of("UTC")).getYear() + 2, Integer.parseInt(until), list);

        // Each bad variant must be refused with usage: a 1024-bit key type, a three-letter
        // country, a non-numeric validity period and a missing -cn.
        for (List<String> bad : List.of(List.of("-cn", "x", "1024-RSA", "a.p12", "pw"),
                List.of("-cn", "x", "-c", "USA", "2048-RSA", "a.p12", "pw"),
                List.of("-cn", "x", "-validityPeriod", "two", "2048-RSA", "a.p12", "pw"),
                List.of("2048-RSA", "a.p12", "pw")))
        {
            Adt r = Adt.run(dir, Fixtures.argv("-certificate", bad));
            assertNotEquals(0, r.exit, r.toString());
            assertTrue(r.err.contains("usage:"), r.toString());
        }
        // None of the refused runs may leave a partial a.p12 behind.
        assertTrue(!new File(dir, "a.p12").exists());

        Adt valid = Adt.run(dir, "-checkstore", "-storetype", "pkcs12", "-keystore", "cert.p12", "-storepass", "secret");
        assertEquals(0, valid.exit, valid.toString());
        assertTrue(valid.err.contains("valid password"), valid.toString());

        Adt wrong = Adt.run(dir, "-checkstore", "-storetype", "pkcs12", "-keystore", "cert.p12", "-storepass", "nope");
        assertNotEquals(0, wrong.exit, wrong.toString());
        // A wrong password must fail with some error text but without the success message.
        assertTrue(!wrong.err.contains("valid password") && wrong.err.length() > 0, wrong.toString());

        Adt prompted = Adt.runWith(dir, null, "secret\n", "-checkstore", "-storetype", "pkcs12", "-keystore", "cert.p12");
        assertEquals(0, prompted.exit, prompted.toString());
        // Without -storepass the tool prompts on stdout and reads the password from the stdin
        // text, so stdout ends with the prompt.
        assertTrue(prompted.out.endsWith("password: ") && prompted.err.contains("valid password"), prompted.toString());

        Adt missing = Adt.run(dir, "-checkstore", "-storetype", "pkcs12", "-keystore", "none.p12", "-storepass", "x");
        assertNotEquals(0, missing.exit, missing.toString());
    }
}
