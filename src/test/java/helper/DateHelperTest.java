/*
 * Tests for DateHelper.formatPublishedDate, which shortens an ISO timestamp to a month-day-year
 * form and throws ParseException for free text and for null, and for
 * AppUtils.buildRelatedVideosUrl, which takes its root from the youtube.api.root system property
 * and adds pageToken only when one is given.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;

import util.AppUtils;

public class DateHelperTest {
    @Test
    public void publishedDateIsShortenedAndUnreadableTextThrows() throws ParseException {
        assertEquals("Dec 31, 2018", DateHelper.formatPublishedDate("2018-12-31T23:59:59.000Z"));
        assertThrows(ParseException.class, () -> DateHelper.formatPublishedDate("last week"));
        assertThrows(ParseException.class, () -> DateHelper.formatPublishedDate(null));
    }

    @Test
    public void relatedVideosUrlLeavesOutANullPageToken() {
        // The property stays set for any later test in the same JVM.
        System.setProperty("youtube.api.root", "http://localhost:1/v3/");
        String url = AppUtils.buildRelatedVideosUrl("abc", null, 20);
        assertTrue(url, url.startsWith("http://localhost:1/v3/search?part=snippet&type=video&relatedToVideoId=abc&maxResults=20"));
        assertEquals(url + "&pageToken=next", AppUtils.buildRelatedVideosUrl("abc", "next", 20));
    }
}
