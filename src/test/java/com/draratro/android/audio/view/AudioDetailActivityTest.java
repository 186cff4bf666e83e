/*
 * Checks that opening the audio page plays the server's audio through the global player, and that
 * a floating bubble on another page reopens it. The voice URL is fetched from the API before
 * AudioDetailActivity opens for id 1. The test waits for GlobalPlayController and the ExoPlayer
 * underneath to hold that URL with play requested. It then starts SearchActivity, finds the bubble
 * among its window manager's views and clicks it.
 */
package com.draratro.android.audio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.au.play.exo.ExoPlayerWrapper;
import com.draratro.android.http.ApiManager;
import com.draratro.android.player.global.GlobalPlayController;
import com.draratro.android.search.SearchActivity;
import com.gallavik.pin.AppTestRunner;
import com.gallavik.pin.R;
import com.gallavik.pin.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Audio page: the server's audio plays through the global player; the bubble shows on the next page and reopens it. */
@RunWith(AppTestRunner.class)
public class AudioDetailActivityTest {

    @Test
    public void audioPlaysThroughGlobalPlayerAndBubbleShows() throws Exception {
        Ui.host();
        // The expected URL comes straight from the API, so the checks below compare against what
        // the server returns for audio 1.
        String voiceUrl = ApiManager.getInstance().getApiService().getNormalAudioDetail(1)
                .blockingFirst().data.audioInfo.voiceUrl;
        Robolectric.buildActivity(AudioDetailActivity.class, new Intent()
                .putExtra(AudioDetailActivity.EXTRA_AUDIO_DETAIL_ID, 1L)
                .putExtra(AudioDetailActivity.EXTRA_AUDIO_ARTICLE_TYPE, 13)).setup();
        GlobalPlayController player = GlobalPlayController.getInstance();
        // Both must hold at once: the controller reports playing, and its model's current item has
        // the URL the API returned.
        Ui.waitFor("playing the audio", () -> player.isPlaying() && voiceUrl.equals(player.getPlayModel().getCurrent().url()));
        // the player of com.au.play has the server's audio and is told to play it
        Ui.waitFor("player loaded", () -> ExoPlayerWrapper.getInstance().getPlayer().getCurrentMediaItem() != null);
        assertEquals(voiceUrl, ExoPlayerWrapper.getInstance().getPlayer().getCurrentMediaItem()
                .playbackProperties.uri.toString());
        // getPlayWhenReady being true means playback is requested, even if the player is still
        // buffering.
        assertTrue(ExoPlayerWrapper.getInstance().getPlayer().getPlayWhenReady());

        // hidden on the audio page, the bubble shows on the next one and a tap reopens the page
        Activity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Ui.waitFor("bubble shown", () -> bubble(next) != null);
        bubble(next).performClick();
        // The click must start AudioDetailActivity again with the same id, 1.
        Intent reopen = Shadows.shadowOf(next).getNextStartedActivity();
        assertEquals(AudioDetailActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(1L, reopen.getLongExtra(AudioDetailActivity.EXTRA_AUDIO_DETAIL_ID, 0));
    }

    /**
     * Returns the attached view added to the activity's window manager that contains play_lottie,
     * or null. The bubble is found there rather than in the activity's content layout.
     */
    private static View bubble(Activity activity) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.findViewById(R.id.play_lottie) != null && v.isAttachedToWindow()) {
                return v;
            }
        }
        return null;
    }
}
