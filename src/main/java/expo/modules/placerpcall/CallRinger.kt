/*
 * Plays a looping ringtone and a repeating vibration for an incoming call, and silences both after
 * 45 seconds unless stop is called first. start and vibrate create the player or vibrator only
 * when its field is null, so repeated calls never stack sound or vibration, but each call restarts
 * the timeout. stop cancels the timer and nulls both fields, which lets the next start create them
 * again. Public methods synchronize on the object, and the timed stop runs on the main thread.
 */
package expo.modules.placerpcall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object CallRinger {
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  /**
   * Main-looper handler, so the timed stop runs on the main thread whatever thread called start or
   * vibrate.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val stopRunnable = Runnable { stop() }

  // Wzorzec dzwonienia: dwa impulsy i przerwa, powtarzany w pętli.
  private val VIBRATION_PATTERN = longArrayOf(0, 260, 140, 260, 520)

  /**
   * Uruchamia wibrację i dźwięk dzwonka, jeśli jeszcze nie działają,
   * i planuje automatyczne zatrzymanie.
   */
  @Synchronized
  fun start(context: Context) {
    if (vibrator == null) startVibration(context)
    if (player == null) startSound(context)
    scheduleStop()
  }

  /** Uruchamia samą wibrację i planuje automatyczne zatrzymanie. */
  @Synchronized
  fun vibrate(context: Context) {
    if (vibrator == null) startVibration(context)
    scheduleStop()
  }

  /** Zatrzymuje dzwonienie po 45 sekundach. */
  private fun scheduleStop() {
    // Removing first keeps only one pending stop, so the 45 seconds count from the latest call.
    handler.removeCallbacks(stopRunnable)
    handler.postDelayed(stopRunnable, 45_000)
  }

  private fun startSound(context: Context) {
    val resId = context.resources.getIdentifier("ringtone", "raw", context.packageName)
    // Zero means no raw resource named ringtone exists, so the call rings with vibration only.
    if (resId == 0) return
    val mp = MediaPlayer()
    try {
      context.resources.openRawResourceFd(resId).use { afd ->
        mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
      }
      // Odtwarzane jako dzwonek, w pętli.
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      mp.isLooping = true
      mp.prepare()
      mp.start()
      player = mp
    } catch (_: Exception) {
      // On any setup failure the player is released and player stays null, so a later start tries
      // again.
      mp.release()
    }
  }

  private fun startVibration(context: Context) {
    try {
      // W trybie cichym nie wibrujemy.
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (audioManager?.ringerMode == AudioManager.RINGER_MODE_SILENT) return

      val v: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vm?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      }
      if (v == null || !v.hasVibrator()) return
      // Waveform repeat index 0 loops the whole pattern from its start until cancel is called.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        v.vibrate(
          VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
          VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE),
        )
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        v.vibrate(
          VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build(),
        )
      } else {
        @Suppress("DEPRECATION")
        v.vibrate(VIBRATION_PATTERN, 0)
      }
      // Set only after vibrate succeeds; silent mode, no vibrator or an exception leave it null.
      vibrator = v
    } catch (_: Exception) {
      vibrator = null
    }
  }

  @Synchronized
  fun stop() {
    handler.removeCallbacks(stopRunnable)
    player?.let {
      try { it.stop() } catch (_: Exception) {}
      it.release()
    }
    player = null
    vibrator?.let {
      try { it.cancel() } catch (_: Exception) {}
    }
    vibrator = null
  }
}
