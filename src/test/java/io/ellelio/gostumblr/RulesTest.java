package io.ellelio.gostumblr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import io.ellelio.gostumblr.notify.InboxPolicy;
import io.ellelio.gostumblr.notify.QuietHours;
import io.ellelio.gostumblr.update.Versions;
import org.junit.Test;

public class RulesTest {

    @Test
    public void unknownKindsGoToTipsAndOnlyPrintableOwnPathsAreSafe() {
        assertEquals("tips", InboxPolicy.channelFor("promo"));
        for (String bad : new String[] {"/" + "x".repeat(300), "a/b", "/a\\b", "/a b", "/\u00e9"}) {
            assertNull(bad, InboxPolicy.safePath(bad));
        }
    }

    @Test
    public void isoTimesParseStrictlyAndItemsAreFreshForTwelveHours() {
        long t = InboxPolicy.parseIso("2025-07-01T12:00:00Z");
        assertEquals(t - 7_200_000, InboxPolicy.parseIso("2025-07-01T12:00:00+02:00"));
        assertEquals(t + 123, InboxPolicy.parseIso("2025-07-01T12:00:00.1239Z"));
        for (String bad : new String[] {"2025-07-01T12:00:00", "2025-07-01T12:00:00+0200", "2025-02-30T12:00:00Z"}) {
            assertEquals(bad, -1, InboxPolicy.parseIso(bad));
        }
        assertTrue(InboxPolicy.isFresh("2025-07-01T12:00:00Z", t + InboxPolicy.MAX_AGE_MS));
        assertFalse(InboxPolicy.isFresh("2025-07-01T12:00:00Z", t + InboxPolicy.MAX_AGE_MS + 1));
    }

    @Test
    public void quietHoursAreTheLocalNight() {
        Calendar c = Calendar.getInstance();
        for (int[] hm : new int[][] {{21, 59, 0}, {22, 0, 1}, {6, 59, 1}, {7, 0, 0}}) {
            c.set(2025, Calendar.JULY, 1, hm[0], hm[1], 0);
            assertEquals(hm[0] + ":" + hm[1], hm[2] == 1, QuietHours.isQuiet(c.getTimeInMillis()));
        }
    }

    @Test
    public void versionsCompareAsDottedNumbers() {
        assertTrue(Versions.isNewer("0.2.0", "V0.10"));
        assertTrue(Versions.isNewer("v0.2", "0.2.0.1"));
        assertFalse(Versions.isNewer("0.2.0", "v0.2"));
        for (String bad : new String[] {null, "vv0.3", "0.3.0-beta", "0..3"}) {
            assertFalse(bad, Versions.isNewer("0.2.0", bad));
        }
    }
}
