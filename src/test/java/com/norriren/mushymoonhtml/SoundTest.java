/*
 * Robolectric tests of the sound bridge ("JSAudioEngine"). A ShadowMediaPlayer provider gives
 * every sound the same length, and a create listener records each player, so the tests can check
 * every player's state by its creation order. They cover playing and stopping by name and by id,
 * and reusing completed players from a pool of six. They also cover looping sounds that a timer or
 * completion restarts, pausing and resuming, gains and the activity lifecycle.
 */
package com.norriren.mushymoonhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private ActivityController<MainActivity> controller;
    private SoundManager sounds;
    // Every player that the SoundManager creates, in order.
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * The media info provider may read the length on the loop timer's thread, so changes must be
     * visible there.
     */
    private volatile int duration = 60000;

    @Before
    public void launch() {
        // The game's sound files are not in this project: every sound lasts `duration` ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        sounds = (SoundManager) shadowOf(controller.get().webView).getJavascriptInterface("JSAudioEngine");
    }

    private void finishPlaying() {
        // Moves the main looper's clock just past the end of every sound, so completion callbacks
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration + 1));
    }

    @Test
    public void soundsPlayStopAndGoBackToThePool() {
        double jump = sounds.play_sound("jump", 0);
        double coin = sounds.play_sound("coin", 0);
        // Each play returns its own id.
        assertNotEquals(jump, coin, 0);
        assertEquals(1, sounds.sound_is_playing("jump"), 0);
        assertEquals(1, sounds.sound_is_playing_id(jump), 0);
        assertEquals(State.STARTED, players.get(0).getState());

        sounds.stop_sound_id(-1);
        // Ids -1 and 0 match no sound, so both sounds keep playing and the sum stays 2.
        sounds.stop_sound_id(0);
        assertEquals(2, sounds.sound_is_playing("jump") + sounds.sound_is_playing("coin"), 0);
        sounds.stop_sound("jump");
        sounds.stop_sound_id(coin);
        assertEquals(0, sounds.sound_is_playing("jump") + sounds.sound_is_playing_id(jump), 0);
        assertEquals(0, sounds.sound_is_playing("coin") + sounds.sound_is_playing_id(coin), 0);
        // Stopping releases the player, which puts it in the END state.
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.END, players.get(1).getState());

        // A one-shot sound that completes is pooled, and its player is played again.
        double step = sounds.play_sound("step", 0);
        finishPlaying();
        assertEquals(0, sounds.sound_is_playing_id(step), 0);
        double again = sounds.play_sound("step", 0);
        // Still three players: the completed "step" player was reused, not replaced.
        assertEquals(3, players.size());
        assertEquals(State.STARTED, players.get(2).getState());
        assertEquals(1, sounds.sound_is_playing_id(again), 0);
    }

    @Test
    public void thePoolKeepsSixPlayersAndReleasesTheOldest() {
        // All seven sounds play and then complete.
        for (int i = 0; i < 7; i++) sounds.play_sound("sound" + i, 0);
        finishPlaying();
        assertEquals(State.END, players.get(0).getState());
        // The six newest stay in the pool, paused after completing, and the oldest is released.
        for (int i = 1; i < 7; i++) assertEquals(State.PAUSED, players.get(i).getState());
    }

    @Test
    public void loopingSoundsRestartBeforeTheyEndAndWhenTheyComplete() throws InterruptedException {
        // Completing: a new player starts and nothing is pooled.
        sounds.play_sound("music", 1);
        // When a looping sound completes, a new player takes over and the old one is released
        // rather than pooled.
        finishPlaying();
        assertEquals(2, players.size());
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        assertEquals(1, sounds.sound_is_playing("music"), 0);
        sounds.play_sound("music", 0);
        // Nothing was pooled, so a one-shot "music" needs a third player.
        assertEquals(3, players.size());
        // Stops the loop so that it cannot restart during the next part.
        sounds.stop_all();

        // Before the end: the timer starts the next player while the clock has not reached the end.
        duration = 300;
        // Players 0 to 2 belong to "music" and player 3 is the first "wind" player, so any started
        // player from index 4 on is the restart.
        sounds.play_sound("wind", 1);
        for (int waited = 0; !restarted() && waited < 3000; waited += 20) {
            Thread.sleep(20);
        }
        assertTrue(restarted());
        sounds.stop_all();
    }

    @Test
    public void aLoopStoppedWhileItsTimerRestartsItStaysStopped() throws InterruptedException {
        duration = 300;
        double wind = sounds.play_sound("wind", 1);
        CountDownLatch restarting = new CountDownLatch(1);
        // The listener replaced here runs while the timer creates the restart player. It signals
        // the test and then holds the timer for 200 ms, so the stop falls in the middle of the
        // restart.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            restarting.countDown();
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(200)); // the timer is still restarting the loop when the game stops it
        });
        assertTrue(restarting.await(3, TimeUnit.SECONDS));
        sounds.stop_sound_id(wind);
        // The player the timer was creating ends up released, so the loop does not keep playing.
        assertEquals(State.END, players.get(1).getState());
    }

    // A player after the first "wind" one has started.
    private boolean restarted() {
        return players.stream().skip(4).anyMatch(player -> player.getState() == State.STARTED);
    }

    @Test
    public void soundsPauseAndResumeByNameByIdAndAll() {
        double a = sounds.play_sound("a", 0);
        double b = sounds.play_sound("b", 0);

        // Pausing "a" by name leaves "b" playing.
        sounds.pause_sound("a");
        assertEquals(1, sounds.sound_is_paused("a"), 0);
        assertEquals(0, sounds.sound_is_paused_id(b), 0);
        assertEquals(State.PAUSED, players.get(0).getState());
        sounds.resume_sound("a");
        assertEquals(0, sounds.sound_is_paused_id(a), 0);
        assertEquals(State.STARTED, players.get(0).getState());

        sounds.pause_sound_id(b);
        assertEquals(1, sounds.sound_is_paused_id(b), 0);
        sounds.resume_sound_id(b);
        assertEquals(0, sounds.sound_is_paused("b"), 0);

        sounds.pause_all();
        assertEquals(2, sounds.sound_is_paused_id(a) + sounds.sound_is_paused_id(b), 0);
        assertEquals(State.PAUSED, players.get(1).getState());
        sounds.resume_all();
        assertEquals(0, sounds.sound_is_paused_id(a) + sounds.sound_is_paused_id(b), 0);
        assertEquals(State.STARTED, players.get(1).getState());
    }

    @Test
    public void gainsFollowTheNameTheIdAndTheMaster() {
        double a = sounds.play_sound("a", 0);
        double b = sounds.play_sound("b", 0);

        sounds.sound_set_gain("a", 0.5);
        assertEquals(0.5, sounds.sound_get_gain_id(a), 0);
        assertEquals(0.5f, players.get(0).getLeftVolume(), 0);
        // A name's gain also applies to later plays of that name.
        assertEquals(0.5, sounds.sound_get_gain_id(sounds.play_sound("a", 0)), 0);

        sounds.sound_set_gain_id(b, 0.25);
        assertEquals(0.25, sounds.sound_get_gain_id(b), 0);
        // An id's gain changes that player alone, on both channels.
        assertEquals(0.25f, players.get(1).getRightVolume(), 0);

        // The master gain sets the gain of every playing sound, and of later plays of names
        // without a gain of their own.
        sounds.master_gain(0.75);
        assertEquals(0.75, sounds.sound_get_gain_id(a), 0);
        assertEquals(0.75, sounds.sound_get_gain_id(b), 0);
        assertEquals(0.75f, players.get(1).getLeftVolume(), 0);
        assertEquals(0.75, sounds.sound_get_gain_id(sounds.play_sound("c", 0)), 0);
        // A later play of "a" still uses the gain set for its name, 0.5, not the master gain.
        assertEquals(0.5, sounds.sound_get_gain_id(sounds.play_sound("a", 0)), 0);
    }

    @Test
    public void soundsFollowTheActivityLifecycle() {
        sounds.play_sound("music", 1);
        double paused = sounds.play_sound("jingle", 0);
        sounds.pause_sound_id(paused);

        // Stopping the activity pauses the sounds that are playing.
        controller.pause().stop();
        assertEquals(State.PAUSED, players.get(0).getState());
        controller.restart().start().resume();
        assertEquals(State.STARTED, players.get(0).getState());
        // On return, only the sounds the activity paused start again; the jingle that the game
        // paused stays paused.
        assertEquals(State.PAUSED, players.get(1).getState());

        // A page load stops and releases every sound.
        shadowOf(controller.get().webView).getWebViewClient().onPageFinished(controller.get().webView, "file:///android_asset/game.html");
        assertEquals(0, sounds.sound_is_playing("music") + sounds.sound_is_playing("jingle"), 0);
        assertEquals(State.END, players.get(0).getState());

        sounds.play_sound("music", 1);
        // Destroying the activity stops and releases the sound that is playing.
        controller.pause().stop().destroy();
        assertEquals(0, sounds.sound_is_playing("music"), 0);
        assertEquals(State.END, players.get(2).getState());
    }
}
