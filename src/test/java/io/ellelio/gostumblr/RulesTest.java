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

/** The rules that the inbox poll, the tap routing and the update check rest on. */
public class RulesTest {

    @Test
    public void kindsMapToTheirChannelAndTheRestToTips() {
        assertEquals("artist", InboxPolicy.channelFor("artist"));
        assertEquals("reminder", InboxPolicy.channelFor("reminder"));
        assertEquals("tips", InboxPolicy.channelFor("promo"));
        assertEquals("tips", InboxPolicy.channelFor(null));
    }

    @Test
    public void onlySameOriginPrintablePathsAreSafe() {
        assertEquals("/a/b?c=%20", InboxPolicy.safePath("/a/b?c=%20"));
        assertEquals("/" + "x".repeat(299), InboxPolicy.safePath("/" + "x".repeat(299)));
        for (String bad : new String[] {null, "", "/" + "x".repeat(300), "a/b", "https://x.y/",
                "//x.y/a", "/a\\b", "/a b", "/a\nb", "/caf\u00e9"}) {
            assertNull(bad, InboxPolicy.safePath(bad));
        }
    }

    @Test
    public void isoTimesParseStrictly() {
        assertEquals(1751371200000L, InboxPolicy.parseIso("2025-07-01T12:00:00Z"));
        assertEquals(1751371200000L - 7_200_000, InboxPolicy.parseIso("2025-07-01T12:00:00+02:00"));
        assertEquals(1751371200000L + 1_800_000, InboxPolicy.parseIso("2025-07-01T12:00:00-00:30"));
        assertEquals(1751371200500L, InboxPolicy.parseIso("2025-07-01T12:00:00.5Z"));
        assertEquals(1751371200123L, InboxPolicy.parseIso("2025-07-01T12:00:00.123999Z"));
        for (String bad : new String[] {null, "2025-07-01T12:00:00", "2025-07-01T12:00:00+0200",
                "2025-02-30T12:00:00Z", "2025-07-01 12:00:00Z"}) {
            assertEquals(bad, -1, InboxPolicy.parseIso(bad));
        }
    }

    @Test
    public void itemsAreFreshForTwelveHours() {
        long t = InboxPolicy.parseIso("2025-07-01T12:00:00Z");
        assertTrue(InboxPolicy.isFresh("2025-07-01T12:00:00Z", t + InboxPolicy.MAX_AGE_MS));
        assertFalse(InboxPolicy.isFresh("2025-07-01T12:00:00Z", t + InboxPolicy.MAX_AGE_MS + 1));
        assertTrue(InboxPolicy.isFresh("2025-07-01T13:00:00Z", t));
        assertFalse(InboxPolicy.isFresh("1970-01-01T00:00:00Z", 0));
        assertFalse(InboxPolicy.isFresh("soon", t));
    }

    @Test
    public void quietHoursAreTheLocalNightAndShorterThanAnItemsLife() {
        Calendar c = Calendar.getInstance();
        int[][] cases = {{21, 59, 0}, {22, 0, 1}, {3, 0, 1}, {6, 59, 1}, {7, 0, 0}, {12, 0, 0}};
        for (int[] hm : cases) {
            c.set(2025, Calendar.JULY, 1, hm[0], hm[1], 0);
            assertEquals(hm[0] + ":" + hm[1], hm[2] == 1, QuietHours.isQuiet(c.getTimeInMillis()));
        }
        assertTrue((24 - 22 + 7) * 3_600_000L < InboxPolicy.MAX_AGE_MS);
    }

    @Test
    public void versionsCompareAsDottedNumbers() {
        assertTrue(Versions.isNewer("0.2.0", "v0.3.0"));
        assertTrue(Versions.isNewer("0.2.0", "V0.10"));
        assertTrue(Versions.isNewer("0.2.0", "0.2.0.1"));
        assertTrue(Versions.isNewer("v0.9.9", "1"));
        assertFalse(Versions.isNewer("0.2.0", "v0.2"));
        assertFalse(Versions.isNewer("0.3.0", "v0.2.9"));
        for (String bad : new String[] {null, "", "vv0.3", "0.3.0-beta", "0..3", "latest"}) {
            assertFalse(bad, Versions.isNewer("0.2.0", bad));
        }
        assertFalse(Versions.isNewer("dev", "v9.0.0"));
    }
}
