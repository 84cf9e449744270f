/*
 * Base class for the Robolectric tests. Before each test it builds and resumes MainActivity so the
 * host defines its modules. After each test it stops the GameServer and the ringer and clears the
 * open conversation, so none of that state reaches the next test. Tests reach module functions
 * through call(), read notifications by id, set the process's importance, and poll background work
 * with waitFor.
 */
package expo.modules.placerpcall

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import game.GameServer
import host.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app as the host starts it: the launcher activity with its modules, and the game's server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!
  /**
   * Each test instance gets its own server on a free loopback port, and it answers only the bearer
   * token t0k.
   */
  val server = GameServer(0, "t0k")
  lateinit var controller: ActivityController<MainActivity>

  @Before
  fun launch() {
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After
  fun shutDown() {
    server.stop()
    CallRinger.stop()
    MessageNotifier.openConversation = null
  }

  /** JavaScript's call of the module's function. */
  fun call(function: String, vararg args: Any?): Any? = controller.get().call("PlaceRPCall", function, *args)

  /**
   * Null when no active notification has this id.
   */
  fun notification(id: Int): Notification? = nm.activeNotifications.firstOrNull { it.id == id }?.notification

  fun setForeground(foreground: Boolean) {
    val info = ActivityManager.RunningAppProcessInfo().apply {
      pid = Process.myPid()
      importance = if (foreground) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
      else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    // Replaces the list of running processes with this process alone, so code that checks
    // importance sees the app as foreground or cached.
    shadowOf(app.getSystemService(ActivityManager::class.java)!!).setProcesses(listOf(info))
  }

  /** Waits up to 10 s for background work, running what it posts to the main thread. */
  fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      Thread.sleep(50)
      // Main-looper tasks run only when they are idled here, so work that background threads post
      // back lands before done() is checked again.
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
