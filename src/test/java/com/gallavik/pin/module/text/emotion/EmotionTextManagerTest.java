/*
 * Loads the emotion text package through the EmotionTextManager singleton, then checks one parsed
 * entry, its frame paths, and how a sentence splits into groups. load() finishes asynchronously,
 * so the test waits for entry 12 to appear before it reads entry 3.
 */
package com.gallavik.pin.module.text.emotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.module.text.pojo.EmotionText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The emotion_text package from the server, as the home list loads it. */
@RunWith(AppTestRunner.class)
public class EmotionTextManagerTest {

    /** emotion_text.data is parsed into entries with their frames, and text is matched against them. */
    @Test
    public void packageParsedIntoEntries() throws Exception {
        EmotionTextManager manager = EmotionTextManager.getInstance();
        manager.load();
        // Runs at most 100 rounds, each idling the main looper for 100 ms and sleeping 100 ms,
        // about 20 seconds in all; the loop does not fail on timeout, and the assertions below do.
        for (int i = 0; i < 100 && manager.getEmotionText(12) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        EmotionText jiayou = manager.getEmotionText(3);
        assertEquals("加油", jiayou.text);
        assertEquals("#000000", jiayou.transformColor);
        assertEquals("#66BB6A", jiayou.bgColor);
        List<String> frames = manager.getResourcePaths(jiayou);
        assertEquals(2, frames.size());
        assertTrue(frames.get(1), frames.get(1).endsWith("3_2.svg"));
        // Groups come back in the order their text occurs in the sentence: 开心 first, then 加油.
        List<EmotionTextGroup> groups = manager.getGroups("今天开心，加油");
        assertEquals(2, groups.size());
        assertEquals("开心", groups.get(0).text);
        assertEquals("加油", groups.get(1).text);
    }
}
