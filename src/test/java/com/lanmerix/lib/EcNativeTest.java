/*
 * Drives ecNative's static calls for music, subtitles, network requests and screen size against a
 * game started before each test and with its servers stopped after each test. Before each test
 * every media source is given a length of 500 ms, the game is started, and ecNative.end() is
 * called before the test body runs. The state of the music is read straight from ecMusic's private
 * player through reflection, since no public call returns it.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lanmerix.android.ew6.EW6Activity;
import com.lanmerix.android.ew6.Engine;
import com.lanmerix.android.ew6.GameServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EcNativeTest {
    private static final String MUSIC = "music/placeholder.wav";
    private ActivityController<EW6Activity> game;

    @Before
    public void startGame() {
        // MediaInfo takes a duration and a preparation delay. Without a provider, the shadow
        // player has no info for a data source and cannot be set up from it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        game = Engine.startGame();
        ecNative.end();
    }

    @After
    public void stopServers() {
        GameServers.stop();
    }

    /** The music player, which the engine never sees. */
    private static MediaPlayer player() throws Exception {
        // mMusic is static, hence get(null). The player field of that object is null when no music
        // could be loaded.
        Field music = ecNative.class.getDeclaredField("mMusic");
        music.setAccessible(true);
        Field player = ecMusic.class.getDeclaredField("mBackgroundMediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(music.get(null));
    }

    @Test
    public void musicPlaysPausesAndFollowsTheActivity() throws Exception {
        ecNative.preloadBackgroundMusic(MUSIC);
        ecNative.playBackgroundMusic(true);
        // Idling the main looper runs the work that play posted before the player is checked.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = player();
        // As on a device, a call that the player's state does not allow puts it in its error state.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // A pause made by the game must survive an activity pause and resume. Music paused only by
        // the activity must come back with it.
        ecNative.pauseBackgroundMusic();
        assertFalse(player.isPlaying());
        game.pause().resume();
        assertFalse(player.isPlaying());
        ecNative.resumeBackgroundMusic();
        assertTrue(player.isPlaying());

        game.pause();
        assertFalse(player.isPlaying());
        game.resume();
        assertTrue(player.isPlaying());

        ecNative.pauseBackgroundMusic();
        // After a pause, play(false) must restart the track from position 0 rather than continue
        // where it stopped.
        ecNative.playBackgroundMusic(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());

        ecNative.stopBackgroundMusic();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // After a stop, an activity resume must not start the music again.
        game.pause().resume();
        assertFalse(player.isPlaying());
    }

    @Test
    public void volumeIsClampedAndNeedsAPlayer() {
        // With no player the getter gives 0, but the volume is kept and applied by the next
        // preload. Later values are clamped to the range 0 to 1: 1.4 gives 1 and -0.2 gives 0.
        ecNative.setBackgroundVolume(0.7f);
        assertEquals(0f, ecNative.getBackgroundVolume(), 0f);
        ecNative.preloadBackgroundMusic(MUSIC);
        assertEquals(0.7f, ecNative.getBackgroundVolume(), 0f);
        ecNative.setBackgroundVolume(1.4f);
        assertEquals(1f, ecNative.getBackgroundVolume(), 0f);
        ecNative.setBackgroundVolume(-0.2f);
        assertEquals(0f, ecNative.getBackgroundVolume(), 0f);
    }

    @Test
    public void missingAssetLeavesNoPlayer() throws Exception {
        // A missing asset must not throw. Playing afterwards leaves the player field null.
        ecNative.preloadBackgroundMusic("music/missing.ogg");
        ecNative.playBackgroundMusic(false);
        assertNull(player());
    }

    @Test
    public void subtitleIsExtractedToPrivateStorage() throws Exception {
        ecNative.preloadBackgroundMusic(MUSIC);
        ecNative.LoadSubtitle();
        // The subtitle file is written by posted work, so the looper is idled before the file
        // named "sub" is read.
        shadowOf(Looper.getMainLooper()).idle();
        File sub = new File(game.get().getFilesDir(), "sub");
        assertTrue(new String(Files.readAllBytes(sub.toPath()), "UTF-8").contains("00:00:00,000 --> 00:00:02,000"));
    }

    @Test
    public void requestsReturnTheBodyOfSuccessOnly() throws Exception {
        GameServers.start();
        // Answers are keyed by host and path without the scheme. The https call with the example
        // host is expected to be answered by these same test servers.
        GameServers.answer("localhost/score", "saved");
        GameServers.answer("www.gameupdates.example/score", "secure");
        String local = "http://localhost:" + GameServers.httpPort();
        assertEquals("saved", ecNative.NetworkRequest(false, local + "/score", ""));
        // With true, the third argument is sent as the request body, which the server records.
        // With false and an empty body, nothing is checked on the server side.
        assertEquals("saved", ecNative.NetworkRequest(true, local + "/score", "stage=3&time=42"));
        assertEquals("stage=3&time=42", GameServers.lastRequestBody);
        assertEquals("secure", ecNative.NetworkRequest(true, "https://www.gameupdates.example/score", "s=1"));
        assertEquals("s=1", GameServers.lastRequestBody);
        // A path with no answer must give null, not an error page.
        assertNull(ecNative.NetworkRequest(false, local + "/missing", ""));
    }

    @Test
    public void screenZoomIsKeptAndMovesTheBorderImage() {
        // The zoom starts at 0, and negative values reset both sides to 0.
        assertEquals(0, AdjustScreenSize.GetScreenVertical());
        AdjustScreenSize.SetScreenZoom(12, 30);
        assertEquals(12, AdjustScreenSize.GetScreenVertical());
        assertEquals(30, AdjustScreenSize.GetScreenHorizontal());
        AdjustScreenSize.SetScreenZoom(-1, -1);
        assertEquals(0, AdjustScreenSize.GetScreenVertical());
        assertEquals(0, AdjustScreenSize.GetScreenHorizontal());

        // The border image is the second child of the activity's root layout. A preview of 12 and
        // 30 puts 30 on the left and right margins and 12 on the top and bottom.
        ViewGroup layout = (ViewGroup) ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        View border = layout.getChildAt(1);
        AdjustScreenSize.PreviewScreenZoom(12, 30);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) border.getLayoutParams();
        assertEquals(30, margins.leftMargin);
        assertEquals(30, margins.rightMargin);
        assertEquals(12, margins.topMargin);
        assertEquals(12, margins.bottomMargin);
        AdjustScreenSize.SetBorderImageVisible(false);
        assertEquals(View.INVISIBLE, border.getVisibility());
        AdjustScreenSize.SetBorderImageVisible(true);
        assertEquals(View.VISIBLE, border.getVisibility());
    }
}
