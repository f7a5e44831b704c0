package com.obrovio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.TimeZone;

public class UtilsTest {

    @Test
    public void regexFindsAndDatesConvertBetweenAmplusAndNet() {
        // validate finds the pattern anywhere in the input; it need not match the whole string.
        assertTrue(Regex.validate("\\/apps\\/[a-z]+\\/api\\/v1\\/.*", "https://host/apps/sales/api/v1/items?x=1"));
        // An anchored pattern fails when the input goes on after the date.
        assertFalse(Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", "31/01/2020 10:00:00"));
        assertEquals(Arrays.asList("{a:1}", "{b:2}"), Regex.getMatches("\\{[\\w:]*\\}", "x{a:1}y{b:2}"));

        // The default zone is replaced for the offset checks and restored in finally, so other
        // tests keep theirs.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals("2020-01-31T10:20:30", DateTime.getNETDateTime("31/01/2020 10:20:30", false));
            // With true, the default zone's offset is appended; GMT-03:30 shows the minutes part.
            assertEquals("2020-01-31T10:20:30-03:30", DateTime.getNETDateTime("31/01/2020 10:20:30", true));
            assertEquals("2020-01-31T10:20:30.045", DateTime.getNETDateTime("31/01/2020 10:20:30.045"));
            assertEquals("31/01/2020 10:20:30.123", DateTime.convertDateTime("2020-01-31T10:20:30.123",
                    "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss.SSS"));
            // Input that does not parse comes back unchanged.
            assertEquals("not a date", DateTime.convertDateTime("not a date", "dd/MM/yyyy", "yyyy-MM-dd"));
            // Each side may be in either the local or the .NET form.
            assertTrue(DateTime.isDateAfter("2020-02-01T00:00:00", "31/01/2020 23:59:59"));
            assertFalse(DateTime.isDateAfter("31/01/2020 23:59:59", "2020-02-01T00:00:00.000"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
