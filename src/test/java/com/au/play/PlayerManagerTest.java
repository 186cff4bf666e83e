/*
 * Drives the player through PlayModel and PlayCommand and records the PlayResponses it posts on
 * the default EventBus. The test instance registers before each test and unregisters after it.
 * onResponse keeps responses whose tags start with "t1-", ignoring case, minus loading and
 * position-reset codes, as "tag:code" strings. One test checks that a second model playing takes
 * the player and the first is told it was kicked; the other checks which pause and release
 * commands the player answers.
 */
package com.au.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draratro.android.audio.pojo.AudioDetailPlayable;
import com.draratro.android.player.PlayModel;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.TestServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player (started by the Application) takes PlayCommands from EventBus and answers with
 * PlayResponses: one owner tag at a time, others' pause/release ignored, a takeover kicks the owner.
 */
@RunWith(AppTestRunner.class)
public class PlayerManagerTest {
    /**
     * Responses in arrival order; each test compares the whole list, so any extra response fails
     * it.
     */
    private final List<String> mResponses = new ArrayList<>();

    @Subscribe
    public void onResponse(PlayResponse response) {
        // the answers to commands; loading and position notices are left out
        if (response.tag.toLowerCase().startsWith("t1-") && response.code != PlayResponse.LOADING_STATE
                && response.code != PlayResponse.POSITION_RESET) {
            mResponses.add(response.tag + ":" + response.code);
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void anotherModelTakesThePlayerAndTheFirstIsKicked() {
        List<String> kicked = new ArrayList<>();
        PlayModel<AudioDetailPlayable> article = new PlayModel<>("t1-article", "page", null,
                new PlayModel.CallbackAdapter<AudioDetailPlayable>() {
                    @Override
                    public void onKicked(AudioDetailPlayable playable) {
                        kicked.add(playable.getTitle());
                    }
                });
        PlayModel<AudioDetailPlayable> global = new PlayModel<>("t1-global", "page", null, null);
        AudioDetailPlayable first = new AudioDetailPlayable(TestServer.start() + "a.wav", "A", "");
        article.play(first);
        assertTrue(first.playing());

        global.play(new AudioDetailPlayable(TestServer.start() + "b.wav", "B", ""));
        // Both states are read before the two destroy calls, so the assertions see the effect of
        // the takeover alone.
        boolean globalPlaying = global.isPlaying();
        AudioDetailPlayable articleCurrent = article.getCurrent();
        article.destroy();
        global.destroy();
        // The takeover must report the first playable, titled A, to the article's callback exactly
        // once, clear the article's current item, and post a single KICKED response under the
        // article's tag.
        assertEquals(Arrays.asList("A"), kicked);
        assertNull(articleCurrent);
        assertTrue(globalPlaying);
        assertEquals(Arrays.asList("t1-article:" + PlayResponse.KICKED), mResponses);
    }

    @Test
    public void onlyTheOwnerControlsThePlayer() {
        // autoStart(false) loads without starting playback; send must return true for the load
        // command.
        assertTrue(PlayCommand.of("t1-Owner").load(1, TestServer.start() + "a.wav").autoStart(false).send());
        PlayCommand.of("t1-other").pause().send();
        PlayCommand.of("t1-owner").pause().release().send();
        PlayCommand.of("t1-owner").pause().send();
        PlayCommand.of("t1-empty").load(2, "").send();
        // One pause is expected, reported under the tag as loaded, "t1-Owner", though the pausing
        // command used "t1-owner". The test thus expects tags to match regardless of case. The
        // pause from t1-other and the pause after release add nothing, and loading an empty URL
        // yields LOAD_ERROR.
        assertEquals(Arrays.asList("t1-Owner:" + PlayResponse.PAUSE, "t1-empty:" + PlayResponse.LOAD_ERROR),
                mResponses);
        // Sent after the comparison, so any response it causes is outside the checked list.
        PlayCommand.of("t1-empty").release().send();
    }
}
