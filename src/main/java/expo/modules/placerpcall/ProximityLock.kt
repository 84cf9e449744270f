package expo.modules.placerpcall

import android.content.Context
import android.os.PowerManager

/** Holds the PROXIMITY_SCREEN_OFF_WAKE_LOCK while a call screen is open so the screen
 *  blanks when the phone is held to the ear. Not reference-counted: repeated acquire
 *  calls while held are ignored, and a single release drops the lock. */
object ProximityLock {
  private val LEVEL = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
  // A missed release path can't pin the proximity sensor forever: cap with a long timeout.
  private const val MAX_HOLD_MS = 3L * 60L * 60L * 1000L
  private var lock: PowerManager.WakeLock? = null

  @Synchronized
  fun acquire(context: Context) {
    if (lock?.isHeld == true) return
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    if (!pm.isWakeLockLevelSupported(LEVEL)) return // no proximity sensor — no-op, don't throw
    try {
      val wl = pm.newWakeLock(LEVEL, "placerp:call-proximity")
      wl.setReferenceCounted(false)
      wl.acquire(MAX_HOLD_MS)
      lock = wl
    } catch (_: Exception) {
      lock = null
    }
  }

  @Synchronized
  fun release() {
    val wl = lock ?: return
    // Clear the field before releasing, so a release that throws still leaves the object ready for
    // a fresh acquire.
    lock = null
    // The flag defers turning the screen back on until nothing is near the proximity sensor.
    try { if (wl.isHeld) wl.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) } catch (_: Exception) {}
  }
}
