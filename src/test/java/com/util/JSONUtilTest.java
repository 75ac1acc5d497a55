/*
 * Checks how JSONUtil reads two server replies: the version check, judged against the app's
 * version, and an image's detail text, with a game and no actor and with an actor under a German
 * default locale.
 */
package com.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.evverel.EvverelTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

// the runner of every test: Robolectric keeps one sandbox for all, whichever class runs first
@RunWith(EvverelTestRunner.class)
public class JSONUtilTest {

	@Test
	public void versionReplyIsReadAgainstTheAppVersion() throws Exception {
		// Taken together, the three replies require the app to count as current against 6.21 but
		// not 6.3, and to pass a minimum of 6.21 but not 6.5.
		JSONUtil.Version current = JSONUtil.version("{\"android_current\":\"6.21\",\"android\":\"6.0\"}");
		assertTrue(current.correctVersion);
		assertTrue(current.acceptableVersion);

		JSONUtil.Version acceptable = JSONUtil.version("{\"android_current\":\"6.3\",\"android\":\"6.21\",\"android_upgrade_string\":\" 6.3 \"}");
		assertFalse(acceptable.correctVersion);
		assertTrue(acceptable.acceptableVersion);
		// The upgrade text is kept exactly as sent, with its spaces.
		assertEquals(" 6.3 ", acceptable.updateText);

		JSONUtil.Version outdated = JSONUtil.version("{\"android_current\":\"7.0\",\"android\":\"6.5\"}");
		assertFalse(outdated.correctVersion);
		assertFalse(outdated.acceptableVersion);
	}

	@Test
	public void anImagesGameWithoutAnActorIsStillRead() throws Exception {
		JSONUtil.ImageDetail detail = JSONUtil.getDefaultText("{\"caption\":\"Live now\",\"game\":{\"gamestatus\":\"In-Progress\",\"gametime\":\"Q3\"}}");
		assertEquals("Live now", detail.caption);
		assertEquals("Q3", detail.time);
		assertTrue(detail.isLive);
	}

	@Test
	public void anImagesActorDateIsReadInALocaleWithDottedDates() throws Exception {
		// The default locale is global to the shared sandbox, so it is restored in finally even
		// when an assertion fails.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			JSONUtil.ImageDetail detail = JSONUtil.getDefaultText("{\"caption\":\"Kickoff\",\"actor\":{\"type\":\"team\",\"name\":\"Giants\",\"id\":\"t1\",\"ts\":1700000000}}");
			assertEquals("GIANTS", detail.name);
			// The actor's ts is in seconds: 1700000000 becomes 1700000000000 ms before it is
			// formatted as a numeric date, and the team name comes back upper-cased.
			assertEquals(DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), 1700000000000L, DateUtils.FORMAT_NUMERIC_DATE), detail.time);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
