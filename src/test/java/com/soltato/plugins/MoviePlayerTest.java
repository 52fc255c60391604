/*
 * Checks MoviePlayer against Robolectric's ShadowMediaPlayer, whose sources all last 2000 ms and
 * finish preparing 10 ms after load. The create listener keeps the most recently created
 * MediaPlayer and its shadow, so player and device refer to the movie made last in a test. Time
 * moves only through idle. Between steps the tests read getFrame: 2 means prepared, 1 a new frame,
 * 0 nothing new, -1 finished or stopped, and -2 an error before preparation.
 */
package com.soltato.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import com.soltato.orbx.AppHost;
import com.soltato.orbx.OtoyActivity;
import com.soltato.plugins.movieplayer.MoviePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
    private OtoyActivity activity;
    private MediaPlayer player;
    private ShadowMediaPlayer device;

    @Before
    public void start() {
        activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The device's decoder: every source lasts two seconds and is prepared after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            device = shadow;
        });
    }

    private static void idle(int ms) {
        // Advances the main looper clock by ms and runs the tasks due by then; idle(0) runs only
        // tasks that are already due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A movie loaded and prepared, as the engine sees it once getFrame has answered 2. */
    private MoviePlayer prepared() {
        MoviePlayer movie = new MoviePlayer(activity, 5);
        assertTrue(movie.load("/sdcard/movie.mp4"));
        idle(10);
        assertEquals(2, movie.getFrame());
        return movie;
    }

    @Test
    public void playWithStartTimeSeeksThenPlaysAndDeliversFrames() {
        MoviePlayer movie = new MoviePlayer(activity, 5);
        assertTrue(movie.load("/sdcard/movie.mp4"));
        // Play from 500 is requested before preparation, so getFrame stays 0. After the 10 ms
        // prepare it answers 2 once while the player is still stopped, and only the next idle
        // starts it at 500.
        assertTrue(movie.play(500, 0, false));
        assertEquals(0, movie.getFrame());
        idle(10);
        assertEquals(2, movie.getFrame());
        assertEquals(0, movie.getFrame());
        assertFalse(player.isPlaying());
        idle(0);
        assertEquals(0, movie.getFrame());
        assertTrue(player.isPlaying());
        assertEquals(500, player.getCurrentPosition());
        assertEquals(0, movie.getFrame());
        // A frame signalled while playing gives 1 once, then 0.
        movie.onFrameAvailable(null);
        assertEquals(1, movie.getFrame());
        assertEquals(0, movie.getFrame());

        // Only the right channel's 0.25 is checked on the shadow.
        movie.setVolume(0.5f, 0.25f);
        assertEquals(0.25f, device.getRightVolume(), 0f);
        movie.pause(true);
        assertFalse(player.isPlaying());
        movie.pause(false);
        assertTrue(player.isPlaying());
        // The seek reaches the player once the main looper runs.
        movie.seek(1500);
        idle(0);
        assertEquals(1500, player.getCurrentPosition());
        movie.stop();
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
    }

    @Test
    public void stopPointStopsOrReplaysTheRange() {
        MoviePlayer once = prepared();
        // Played with -1 as start and 500 as stop point. After 600 ms the next frame is still
        // delivered as 1, then the player has ended and getFrame answers -1.
        assertTrue(once.play(-1, 500, false));
        idle(600);
        once.onFrameAvailable(null);
        assertEquals(1, once.getFrame());
        assertEquals(ShadowMediaPlayer.State.END, device.getState());
        assertEquals(-1, once.getFrame());

        MoviePlayer looped = prepared();
        looped.setLoop(true);
        // Looping between 100 and 500: 450 ms after starting at 100, the position has passed 500.
        // The frame is delivered and the player pauses, then the next idle seeks back to 100 and
        // plays again.
        looped.play(100, 500, true);
        idle(0);
        assertEquals(0, looped.getFrame());
        idle(450);
        looped.onFrameAvailable(null);
        assertEquals(1, looped.getFrame());
        assertFalse(player.isPlaying());
        idle(0);
        assertEquals(0, looped.getFrame());
        assertTrue(player.isPlaying());
        assertEquals(100, player.getCurrentPosition());
    }

    @Test
    public void completionGivesMinusOneAndFailureBeforePrepareMinusTwo() {
        MoviePlayer played = prepared();
        played.play(-1, 0, false);
        // 2100 ms passes the 2000 ms length, so playback completes and getFrame answers -1.
        idle(2100);
        assertEquals(-1, played.getFrame());

        MoviePlayer broken = new MoviePlayer(activity, 5);
        broken.load("/sdcard/broken.mp4");
        // device now belongs to the broken movie's player, the one made last. The error raised
        // before preparation shows up as -2.
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(-2, broken.getFrame());
    }

    @Test
    public void pauseAndSeekBeforePrepareThenStopFromTheEngine() {
        MoviePlayer movie = new MoviePlayer(activity, 5);
        movie.load("/sdcard/movie.mp4");
        // play, pause and seek all arrive before the 10 ms prepare. After it, the pause holds and
        // the player is not playing, while a signalled frame still gives 1.
        movie.play(-1, 500, false);
        movie.pause(true);
        movie.seek(300);
        idle(10);
        assertEquals(2, movie.getFrame());
        assertFalse(player.isPlaying());
        movie.onFrameAvailable(null);
        assertEquals(1, movie.getFrame());

        movie.stop();
        // A frame signalled after stop gives -1, not 1.
        movie.onFrameAvailable(null);
        assertEquals(-1, movie.getFrame());
    }

    @Test
    public void volumeBeforeLoadIsDropped() {
        MoviePlayer movie = new MoviePlayer(activity, 5);
        // Volume set before load is not applied: the player created by load keeps its default left
        // volume of 1.0, even after play.
        movie.setVolume(0.1f, 0.1f);
        movie.load("/sdcard/movie.mp4");
        idle(10);
        // Reads the 2 of preparation before play, as the engine would.
        movie.getFrame();
        movie.play(-1, 0, false);
        assertEquals(1.0f, device.getLeftVolume(), 0f);
    }
}
