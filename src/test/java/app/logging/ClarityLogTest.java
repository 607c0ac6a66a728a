/*
 * Robolectric tests of ClarityLog's level filter, reading its output through ShadowLog under the
 * Clarity tag.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.microsoft.clarity.models.LogLevel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClarityLogTest {
    @After
    public void restoreLevel() {
        // Resets the shared static level after each test, since noneSilencesEveryLevel expects
        // None when it starts.
        ClarityLog.logLevel = LogLevel.None;
    }

    @Test
    public void logsOnlyLevelsAtOrAboveTheSetOneLabelledWithTheCaller() {
        ClarityLog.logLevel = LogLevel.Warning;
        ClarityLog.debug("d");
        ClarityLog.info("i");
        ClarityLog.warning("w");
        ClarityLog.error("e");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Clarity");
        // At Warning, debug and info are dropped, leaving the warning and the error.
        assertEquals(2, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        // The message is prefixed with the calling class's simple name and method, so renaming
        // this test changes the expected text.
        assertEquals("[ClarityLogTest::logsOnlyLevelsAtOrAboveTheSetOneLabelledWithTheCaller] w", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void noneSilencesEveryLevel() {
        ClarityLog.error("e");
        assertTrue(ShadowLog.getLogsForTag("Clarity").isEmpty());
    }
}
