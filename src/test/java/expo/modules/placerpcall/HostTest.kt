package expo.modules.placerpcall

import android.content.Intent
import host.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostTest {
  @Test
  fun launchCreatesTheModulesAndHandsThemNewIntents() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    assertEquals(listOf("PlaceRPCall", "ExpoApplication", "ExpoCrypto"), activity.modules.map { it.name })

    controller.newIntent(Intent().putExtra("placerp_call_id", 7).putExtra("placerp_call_from", "Ola"))
    assertEquals("7|0|Ola", activity.call("PlaceRPCall", "takeLaunchCall"))
    assertEquals("", activity.call("PlaceRPCall", "takeLaunchCall"))
  }
}
