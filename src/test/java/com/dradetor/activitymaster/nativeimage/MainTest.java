/*
 * Runs the smoke test program against the database that the AM_POSTGRES_* variables name.
 */
package com.dradetor.activitymaster.nativeimage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MainTest
{
    @Test
    void printsTheSuccessLineWhenBothChecksPass()
    {
        var out = new ByteArrayOutputStream();
        var original = System.out;
        // System.out is swapped for an auto-flushing buffer so that Main's printed lines can be
        // inspected.
        System.setOut(new PrintStream(out, true));
        try
        {
            Main.main(new String[0]);
        }
        finally
        {
            // Restored in finally so that a main that throws does not leave later tests writing
            // into the buffer.
            System.setOut(original);
        }
        // Only the presence of the success line is checked; any other output is ignored.
        assertTrue(out.toString().contains("ActivityMaster Core and Geography PostgreSQL queries passed"));
    }
}
