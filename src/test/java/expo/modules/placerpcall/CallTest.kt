/*
 * Tests incoming calls from end to end. The listener service polls the server, posts and
 * acknowledges an alert, and clears it when the call leaves. The listener shuts down on a bad
 * token or on stopListener. The tests also cover the alert's answer, tap and decline intents, the
 * ringer, and the call screen's wake lock and lock-screen flags.
 */
package expo.modules.placerpcall

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

class CallTest : AppTest() {
  private val prefs get() = app.getSharedPreferences(CallListenerService.PREFS, Context.MODE_PRIVATE)
  private val vibrating get() = shadowOf(app.getSystemService(Vibrator::class.java)!!).isVibrating

  /**
   * Takes the intent that startListener queued and drives the service through onCreate and
   * onStartCommand, because Robolectric does not run started services by itself.
   */
  private fun startedListener() = Robolectric.buildService(
    CallListenerService::class.java, shadowOf(app).nextStartedService,
  ).create().startCommand(0, 1)

  @Test
  fun listenerRingsEachCallOnceAndTakesItDownWhenItLeaves() {
    server.placeCall(41, "Jan")
    call("startListener", server.base + "/", "t0k")
    val service = startedListener()
    assertNotNull(shadowOf(service.get()).lastForegroundNotification)
    waitFor("the call's notification") { notification(41) != null }
    // Lets later polls see the same call. The single ack below shows that the call is alerted and
    // acknowledged only once.
    Thread.sleep(2_000) // a later poll sees the same call
    assertEquals(listOf(41), server.acks.map { it.getInt("callId") })
    assertEquals("Jan", notification(41)!!.extras.getCharSequence(Notification.EXTRA_TITLE))

    server.takeCallAway()
    waitFor("the notification to go") { notification(41) == null }
    service.destroy()
  }

  @Test
  fun listenerTurnsOffOnARejectedTokenAndOnStop() {
    call("startListener", server.base, "wrong")
    val service = startedListener()
    // With a default of true, this passes only once the listener has stored false.
    waitFor("the listener to turn off") { !prefs.getBoolean("enabled", true) }
    assertNull(prefs.getString("token", null))
    waitFor("the service to stop") { shadowOf(service.get()).isStoppedBySelf }

    call("startListener", server.base, "t0k")
    call("stopListener")
    assertFalse(prefs.getBoolean("enabled", true))
    assertNull(prefs.getString("token", null))
    assertEquals(CallListenerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun alertOpensTheAppWithTheCallAndDeclineEndsIt() {
    CallNotifier.show(app, 7, "Ola")
    val alert = notification(7)!!
    val answer = alert.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!
    val decline = alert.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!
    controller.newIntent(shadowOf(answer).savedIntent)
    // The launch call comes back as id|answered|caller: 1 after the answer action, and 0 after a
    // plain tap on the alert.
    assertEquals("7|1|Ola", call("takeLaunchCall"))
    controller.newIntent(shadowOf(alert.contentIntent).savedIntent)
    assertEquals("7|0|Ola", call("takeLaunchCall"))

    decline.send()
    // The decline broadcast reaches DeclineReceiver on the main looper, so it runs only when the
    // looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(notification(7))

    CallNotifier.show(app, 8, "Ela")
    CallNotifier.show(app, 9, "Iza")
    // Each new alert replaces the one before it, so only call 9 is left.
    assertEquals(listOf(9), nm.activeNotifications.map { it.id })
  }

  @Test
  fun ringerRingsUntilCancelledOrFor45Seconds() {
    var player: MediaPlayer? = null
    // A 60 s track cannot end by itself within the 45 s checked below, so the END state can only
    // come from the ringer releasing the player.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

    CallNotifier.show(app, 3, "Jan")
    call("takeOverRinging", 3)
    assertNull(notification(3))
    assertTrue(player!!.isPlaying && player!!.isLooping && vibrating)
    call("cancel", 3)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertFalse(vibrating)

    call("takeOverRinging", 3)
    // Advances the paused clock by 45 s and runs the delayed main-looper tasks, so the ringer's
    // time limit stops the player and the vibration without any cancel.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    assertFalse(vibrating)
  }

  @Test
  fun callScreenHoldsTheProximityLockAndClosesWhenTheCallCameInTheBackground() {
    shadowOf(app.getSystemService(PowerManager::class.java)!!)
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    call("setProximityScreenOff", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertNotNull(lock)
    assertTrue(lock.isHeld)
    call("setShowOverLockScreen", true)
    assertTrue(shadowOf(controller.get()).showWhenLocked && shadowOf(controller.get()).turnScreenOn)

    // In the foreground, ending the call screen releases the proximity lock but keeps the activity
    // open. In the background it also finishes the activity and resets CallSession.callId to -1.
    setForeground(true)
    CallNotifier.show(app, 4, "Jan")
    call("endCallScreen")
    assertFalse(controller.get().isFinishing)
    assertFalse(lock.isHeld)

    setForeground(false)
    CallNotifier.show(app, 5, "Ola")
    call("endCallScreen")
    assertTrue(controller.get().isFinishing)
    assertEquals(-1, CallSession.callId)
  }
}
