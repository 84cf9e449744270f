/*
 * Checks that the host creates PlaceRPCall before the listed modules. It also checks that
 * takeLaunchCall hands out a call carried in an intent's extras once, and then returns an empty
 * string.
 */
package expo.modules.placerpcall

import android.content.Intent
import host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class HostTest : AppTest() {
  @Test
  fun launchCreatesTheModulesAndHandsThemNewIntents() {
    assertEquals(listOf("PlaceRPCall", "ExpoApplication", "ExpoCrypto"), controller.get().modules.map { it.name })

    controller.newIntent(Intent().putExtra("placerp_call_id", 7).putExtra("placerp_call_from", "Ola"))
    assertEquals("7|0|Ola", call("takeLaunchCall"))
    assertEquals("", call("takeLaunchCall"))
  }

  @Test
  fun callThatLaunchedTheAppIsTakenOnce() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
      .putExtra("placerp_call_id", 5).putExtra("placerp_call_from", "Jan").putExtra("placerp_call_answer", 5)
    // Rebuilds the activity from the launch intent, so the call is read at creation and not
    // through onNewIntent. The answer extra makes the middle field 1.
    controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    assertEquals("5|1|Jan", call("takeLaunchCall"))
    assertEquals("", call("takeLaunchCall"))
  }
}
