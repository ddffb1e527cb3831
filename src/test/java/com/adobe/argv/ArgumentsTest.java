/*
 * Walks a cursor across five arguments to pin down how Arguments behaves: next and peek never
 * advance, accept and acceptEquals do, and reset rewinds to the start.
 */
package com.adobe.argv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The cursor rules that ADT's parsers rely on. */
public class ArgumentsTest
{
    @Test
    public void cursorRules() throws Exception
    {
        Arguments a = new Arguments(new String[] {"-package", "-target", "apk", "-arch", "x86"});
        assertEquals("-package", a.next());
        // next returns the current argument without moving, so it gives "-package" twice.
        assertEquals("-package", a.next());
        assertTrue(a.acceptEquals("-package"));
        assertFalse(a.acceptEquals("-package"));
        assertTrue(a.peek("-target"));
        // Matching is case-sensitive.
        assertFalse(a.peek("-Target"));
        a.accept("-target");
        assertEquals("apk", a.accept());
        assertTrue(a.seek("-arch"));
        a.accept("-arch");
        assertEquals("x86", a.accept());

        assertFalse(a.peek());
        assertFalse(a.peek("-arch"));
        assertFalse(a.acceptEquals("-arch"));
        // Past the end, next returns "" while accept throws UsageError.
        assertEquals("", a.next());
        assertThrows(UsageError.class, a::accept);

        a.reset();
        assertEquals("-package", a.next());
        // returnArgValue gives the value after the named option, or "" if the option is missing or
        // has no value after it, and does not move the cursor.
        assertEquals("apk", a.returnArgValue("-target"));
        assertEquals("", a.returnArgValue("-provisioning-profile"));
        assertEquals("", a.returnArgValue("x86"));
        assertEquals("-package", a.next());
        assertFalse(a.seek("-missing"));
    }
}
