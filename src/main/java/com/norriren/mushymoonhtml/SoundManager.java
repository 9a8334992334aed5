/*
 * Plays raw-resource audio clips for JavaScript through WebView bridge methods that start, pause,
 * resume, stop and adjust sounds by name or by a numeric id. Started sounds sit in activeSounds;
 * non-looping ones whose first player finishes are rewound and moved to pooledSounds, where
 * play_sound reuses them. Looping works by timer: shortly before a clip ends, a task creates a
 * fresh MediaPlayer for the same resource, starts it, releases the old one a moment later and
 * reschedules itself. Bridge methods, timer tasks and the completion listener all change shared
 * state while holding the SoundManager monitor.
 */
package com.norriren.mushymoonhtml;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

class SoundManager {
   // Change playback duration to reduce/increase loop offset
   private final static int playbackDuration = 65;
   
   /**
    * Gain remembered per sound name by sound_set_gain and read by play_sound when a sound starts;
    * names with no entry use masterGain.
    */
   private class GainSetting {
      String name = "";
      float gain = 1;
   }
   /**
    * One playback instance. For looping sounds the player field is replaced on every iteration, so
    * code must always go through sound.player rather than keep its own reference.
    */
   class Sound {
      String name = "";
      MediaPlayer player;
      float volume = 1;
      /**
       * True once a loop timer has been set up; the completion listener and timer tasks use it to
       * tell looping sounds from one-shot ones.
       */
      boolean playing = false;
      boolean paused = false;
      /**
       * Id returned to JavaScript; a double because bridge values arrive as JS numbers.
       */
      double id = 1;
      //Sound loop related members
      Timer timer = null;
      TimerTask timerTask = null;
      //Store previous ms
      long position = 0;
      private Sound() {}
   }

   /**
    * Sounds that are playing or paused; every name and id lookup searches only this list.
    */
   private final ArrayList<Sound> activeSounds = new ArrayList< >();
   /**
    * Finished one-shot sounds with rewound players, kept so a later play of the same name skips
    * creating a player.
    */
   private final ArrayList<Sound> pooledSounds = new ArrayList< >();
   private final ArrayList<GainSetting> gainSettings = new ArrayList< >();
   private float masterGain = 1;
   /**
    * Id handed to the next started sound; ensureUniqueId advances it right after each assignment.
    */
   private double nextId = 1;
   final Context context;
   final private String packageName;
   final AudioAttributes audioAttributes = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_GAME)
      .build();
   SoundManager(Context context) {
      this.context = context;
      packageName = context.getPackageName();
   }
   
   /**
    * Looks the name up in the raw resource folder of this package; getIdentifier returns 0 when no
    * such resource exists.
    */
   private int resourceId(String name) {
      return context.getResources().getIdentifier(
         name, "raw", packageName);
   }
   // Monitor and restart a sound effect
   private void scheduleTimer(final Sound sound) {
      // Delay is clip length minus the lead time, floored at 1 ms so very short clips still get a
      // positive delay; a 50 ms clip gives max(-15, 1) = 1.
      sound.timer = new Timer();
      sound.timerTask = createTimerTask(sound);
      sound.timer.schedule(sound.timerTask,
         Math.max(sound.player.getDuration() - playbackDuration, 1));
      // Setting this flag makes the completion listener treat the clip end as a loop restart
      // instead of returning the sound to the pool.
      sound.playing = true;
   }
   // Create timer for active sound
   final TimerTask createTimerTask(final Sound sound) {
      return new TimerTask() {
         @Override
         public void run() {
            // Returns without doing anything if the sound was paused or stopped, or if this task
            // is no longer the sound's current one; cancelTimers nulls the fields and each
            // reschedule installs a new task, so stale tasks cannot spawn extra players.
            synchronized (SoundManager.this) {
               if (sound.paused || !sound.playing ||
                  sound.timerTask != this || sound.timer == null) return;
               //Release the previous player shortly after the next one starts
               new Timer().schedule(new TimerTask() {
                  // Captures the outgoing player before sound.player is replaced below; the
                  // delayed release lets its tail overlap the new copy, and IllegalStateException
                  // is ignored in case the player was already released elsewhere.
                  MediaPlayer player = sound.player;
                  public void run() {
                     if (player != null) {
                        try {
                           player.release();
                           player = null;
                        }
                        catch (IllegalStateException ignored) {}
                     }
                  }
               }, playbackDuration);
               //We have another next
               MediaPlayer player = MediaPlayer.create(
                  context, resourceId(sound.name));
               player.setAudioAttributes(audioAttributes);
               player.setVolume(sound.volume, sound.volume);
               sound.player = player;
               if (!sound.paused) {
                  player.start();
                  //Reset the looper
                  if (sound.timer == null) {
                     sound.timer = new Timer();
                  }
                  // Installing a new task makes this one fail the identity check above, so only
                  // the newest task in the chain can start the next copy.
                  sound.timerTask = createTimerTask(sound);
                  sound.timer.schedule(sound.timerTask,
                     Math.max(player.getDuration() - playbackDuration, 1));
               }
            
            }
         }
      };
   }
   // Attempt to avoid duplicated sound IDs
   private void ensureUniqueId() {
      // Advances first so the id just assigned is not reused, then keeps advancing past -1 and 0,
      // which the id methods ignore, and past any id held by an active sound, until a full pass
      // changes nothing.
      incrementId();
      boolean retry = true;
      while (retry) {
         retry = false;
         if (nextId == -1 || nextId == 0) {
            incrementId();
            retry = true;
         }
         for (int i = 0; i < activeSounds.size(); i++) {
            if (activeSounds.get(i).id == nextId) {
               retry = true;
               incrementId();
            }
         }
      }
   }
   
   //Reset timer before restart/resume
   private void cancelTimers(Sound sound) {
      // Nulling the fields after cancelling makes any task already running or queued fail its
      // guard in createTimerTask.
      if (sound.timerTask != null) {
         try {
            sound.timerTask.cancel();
         }
         catch (Exception ignored) {}
         sound.timerTask = null;
      }
      if (sound.timer != null) {
         try {
            sound.timer.cancel();
         }
         catch (Exception ignored) {}
         sound.timer = null;
      }
      // The position is read here for restartTimer; with no player it is reset to 0.
      if (sound.player != null) {
         sound.position = sound.player.getCurrentPosition();
      }
      else {
         sound.position = 0;
      }
   }
   
   /**
    * For positive values, adding 1 to the bit pattern gives the next larger double, so starting
    * from 1 the next id is 1.0000000000000002; ids are distinct but not consecutive integers.
    */
   private void incrementId() {
      //Advance to the next representable double value
      nextId = Double.longBitsToDouble(
         Double.doubleToLongBits(nextId) + 1L);
   }
   
   private void restartTimer(Sound sound) {
      // Only looping sounds get a timer again. Subtracting the saved position schedules the next
      // copy relative to where the clip resumes: duration 3000, position 1000 gives 1935 ms.
      if (sound.playing) {
         sound.timer = new Timer();
         sound.timerTask = createTimerTask(sound);
         sound.timer.schedule(sound.timerTask, Math.max(
            sound.player.getDuration() - playbackDuration -sound.position, 1));
      }
   }
   
   public synchronized void pauseAllSounds() {
      // Pauses and cancels timers but leaves the paused flag alone, so resumeAllSounds restarts
      // these sounds while ones paused through the bridge stay paused.
      for (Sound s : activeSounds) {
         s.player.pause();
         cancelTimers(s);
      }
   }
   
   public synchronized void resumeAllSounds() {
      // Sounds flagged paused are skipped. The loop delay here uses a 115 ms lead instead of
      // playbackDuration.
      for (Sound s : activeSounds) {
         if (!s.paused) {
            s.player.start();
            if (s.playing) {
               s.timer = new Timer();
               s.timerTask = createTimerTask(s);
               s.timer.schedule(s.timerTask,
                  Math.max(s.player.getDuration() - 115 - s.position, 1));
            }
         }
      }
   }
   
   @JavascriptInterface
   public synchronized void master_gain(double gain) {
      // Overwrites the volume of every active sound, including ones set through sound_set_gain;
      // later plays use masterGain only for names with no GainSetting.
      masterGain = (float) gain;
      for (Sound s : activeSounds) {
         s.volume = masterGain;
         s.player.setVolume(masterGain, masterGain);
      }
   }
   
   @JavascriptInterface
   public synchronized void pause_all() {
      // Unlike pauseAllSounds this sets paused, so resumeAllSounds leaves these sounds paused;
      // only resume_all or the resume_sound methods restart them.
      for (Sound s : activeSounds) {
         s.player.pause();
         cancelTimers(s);
         s.paused = true;
      }
   }
   
   @JavascriptInterface
   public synchronized void pause_sound(String name) {
      for (Sound s : activeSounds) {
         if (s.name.equals(name)) {
            // Every active instance with this name is paused. cancelTimers runs before pause, so
            // the position is read from the still-running player.
            cancelTimers(s);
            s.player.pause();
            s.paused = true;
         }
      }
   }
   
   @JavascriptInterface
   public synchronized void pause_sound_id(double id) {
      // -1 and 0 are never issued as ids, so they match nothing.
      if (id != -1 && id != 0) {
         for (Sound s : activeSounds) {
            if (s.id == id) {
               cancelTimers(s);
               s.player.pause();
               s.paused = true;
            }
         }
      }
   }
   
   @JavascriptInterface
   public synchronized double play_sound(String name, double loop) {
      // -1 here means no pooled sound was reused, which selects the branch that creates a new one.
      double retVal = -1;
      float gain = masterGain;
      for (GainSetting g : gainSettings) {
         if (g.name.equals(name)) {
            gain = g.gain;
            break;
         }
      }
      // Reused sounds are collected and removed after the loop because pooledSounds cannot be
      // changed while it is being iterated.
      ArrayList<Sound> readySounds = new ArrayList< >();
      for (final Sound s : pooledSounds) {
         if (s.name.equals(name) && s.player != null) {
            //Mark sound as active
            s.paused = false;
            //Set master volume if no sound gain found
            s.volume = gain;
            s.id = nextId;
            s.player.setVolume(gain, gain);
            if (loop >= 0.5) {
               scheduleTimer(s);
            }
            s.player.start();
            activeSounds.add(s);
            readySounds.add(s);
            ensureUniqueId();
            retVal = s.id;
            break;
         }
      }
      pooledSounds.removeAll(readySounds);
      // No available pooled sound found...
      if (retVal == -1) {
         //Sound declared for closure
         final Sound sound = new Sound();
         MediaPlayer player = MediaPlayer.create(
            context, resourceId(name));
         player.setAudioAttributes(audioAttributes);
         player.setVolume(gain, gain);
         sound.player = player;
         if (loop >= 0.5) {
            scheduleTimer(sound);
         }
         player.start();
         // Only players created in this branch get the listener; it decides between returning a
         // one-shot sound to the pool and restarting a loop whose timer has not fired in time.
         player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
               synchronized (SoundManager.this) {
                  // A one-shot sound is rewound and paused for reuse. With more than 5 already
                  // pooled, the oldest is released and dropped first, so the pool holds at most 6.
                  if (!sound.playing) {
                     mediaPlayer.seekTo(0);
                     mediaPlayer.pause();
                     //Limit pooled sounds
                     if (pooledSounds.size() > 5) {
                        Sound s = pooledSounds.get(0);
                        if (s.player != null) {
                           s.player.release();
                           s.player = null;
                        }
                        pooledSounds.remove(s);
                     }
                     pooledSounds.add(sound);
                     activeSounds.remove(sound);
                  }
                  else {
                     //Release current
                     mediaPlayer.release();
                     // If the timer already swapped players, sound.player is the newer one and
                     // nothing more is needed; otherwise a replacement starts at once.
                     // cancelTimers sees a null player, so position becomes 0 and the timer is
                     // nulled, which the check below relies on.
                     if (sound.player.equals(mediaPlayer)) {
                        sound.player = null;
                        cancelTimers(sound);
                        //We have another next
                        MediaPlayer player = MediaPlayer.create(
                           context, resourceId(sound.name));
                        player.setAudioAttributes(audioAttributes);
                        player.setVolume(sound.volume, sound.volume);
                        sound.player = player;
                        if (!sound.paused) {
                           player.start();
                           //Reset the looper
                           if (sound.timer == null) {
                              sound.timer = new Timer();
                           }
                           sound.timerTask = createTimerTask(sound);
                           sound.timer.schedule(sound.timerTask,
                              Math.max(sound.player.getDuration() - playbackDuration, 1));
                        }
                     }
                  }
               }
            }
         });
         // The new sound becomes active and gets nextId; ensureUniqueId then moves nextId on for
         // the next call.
         sound.paused = false;
         sound.name = name;
         sound.volume = gain;
         activeSounds.add(sound);
         sound.id = nextId;
         ensureUniqueId();
         retVal = sound.id;
      }
      return retVal;
   }
   
   @JavascriptInterface
   public synchronized void resume_all() {
      for (Sound s : activeSounds) {
         // Only sounds paused through the bridge are restarted; restartTimer uses the position
         // saved when they were paused.
         if (s.paused) {
            s.player.start();
            s.paused = false;
            restartTimer(s);
         }
      }
   }
   
   @JavascriptInterface
   public synchronized void resume_sound(String name) {
      for (Sound s : activeSounds) {
         if (s.name.equals(name)) {
            if (s.paused) {
               s.player.start();
               restartTimer(s);
            }
            // The flag is cleared even when the sound was not paused, which has no other effect.
            s.paused = false;
         }
      }
   }
   
   @JavascriptInterface
   public synchronized void resume_sound_id(double id) {
      if (id != -1 && id != 0) {
         for (Sound s : activeSounds) {
            if (s.id == id) {
               if (s.paused) {
                  s.player.start();
                  restartTimer(s);
               }
               s.paused = false;
            }
         }
      }
   }
   
   @JavascriptInterface
   public synchronized double sound_get_gain_id(double id) {
      for (Sound s : activeSounds) {
         if (s.id == id) return s.volume;
      }
      return 0;
   }
   
   @JavascriptInterface
   public synchronized double sound_is_paused(String name) {
      for (Sound s : activeSounds) {
         if (s.name.equals(name) && s.paused) return 1;
      }
      return 0;
   }
   
   @JavascriptInterface
   public synchronized double sound_is_paused_id(double id) {
      if (id != -1 && id != 0) {
         for (Sound s : activeSounds) {
            if (s.id == id) return s.paused ? 1 : 0;
         }
      }
      return 0;
   }
   
   @JavascriptInterface
   public synchronized double sound_is_playing(String name) {
      // Returns 1 for any active instance, paused or not; finished one-shot sounds are moved out
      // of activeSounds by the completion listener.
      for (Sound s : activeSounds) {
         if (s.name.equals(name)) return 1;
      }
      return 0;
   }
   
   @JavascriptInterface
   public synchronized double sound_is_playing_id(double id) {
      if (id != -1 && id != 0) {
         for (Sound s : activeSounds) {
            if (s.id == id) return 1;
         }
      }
      return 0;
   }
   
   @JavascriptInterface
   public synchronized void sound_set_gain(String name, double gain) {
      for (Sound s : activeSounds) {
         if (s.name.equals(name)) {
            s.player.setVolume((float) gain, (float) gain);
            s.volume = (float) gain;
         }
      }
      boolean found = false;
      for (GainSetting g : gainSettings) {
         if (g.name.equals(name)) {
            g.gain = (float) gain;
            found = true;
            break;
         }
      }
      if (!found) {
         GainSetting g = new GainSetting();
         g.name = name;
         g.gain = (float) gain;
         gainSettings.add(g);
      }
   }
   
   @JavascriptInterface
   public synchronized void sound_set_gain_id(double id, double gain) {
      // Changes only the first matching instance and leaves the per-name GainSetting unchanged.
      for (Sound s : activeSounds) {
         if (s.id == id) {
            s.player.setVolume((float) gain, (float) gain);
            s.volume = (float) gain;
            break;
         }
      }
   }
   
   @JavascriptInterface
   public synchronized void stop_all() {
      ArrayList<Sound> bye = new ArrayList< >();
      for (Sound s : activeSounds) {
         if (s.player != null) {
            try {
               s.player.isPlaying();
               s.player.release();
            }
            catch (Exception ignored) {}
            s.player = null;
         }
         cancelTimers(s);
         bye.add(s);
      }
      activeSounds.removeAll(bye);
      bye = new ArrayList< >();
      for (Sound s : pooledSounds) {
         if (s.player != null) {
            try {
               s.player.isPlaying();
               s.player.release();
            }
            catch (Exception ignored) {}
            s.player = null;
         }
         bye.add(s);
      }
      pooledSounds.removeAll(bye);
   }
   
   @JavascriptInterface
   public synchronized void stop_sound(String name) {
      ArrayList<Sound> bye = new ArrayList< >();
      for (Sound s : activeSounds) {
         if (s.name.equals(name)) {
            // Timers are cancelled first so the position is read from the live player before it is
            // stopped and released.
            cancelTimers(s);
            if (s.player != null) {
               s.player.stop();
               s.player.release();
               s.player = null;
            }
            bye.add(s);
         }
      }
      activeSounds.removeAll(bye);
   }
   
   @JavascriptInterface
   public synchronized void stop_sound_id(double id) {
      // Only the first match is stopped; with no match, remove is called with null and the list
      // stays the same.
      if (id != -1 && id != 0) {
         Sound bye = null;
         for (Sound s : activeSounds) {
            if (s.id == id) {
               cancelTimers(s);
               if (s.player != null) {
                  s.player.release();
                  s.player = null;
               }
               bye = s;
               break;
            }
         }
         activeSounds.remove(bye);
      }
   }
}
