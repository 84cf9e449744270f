/*
 * Checks that the permission queries follow the system's state. It also checks that each settings
 * call opens its own settings page for this package.
 */
package expo.modules.placerpcall

import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

class SystemTest : AppTest() {
  @Test
  fun permissionAnswersFollowTheSystem() {
    val power = shadowOf(app.getSystemService(PowerManager::class.java)!!)
    // Both values are tried, so a function that always gives the same answer cannot pass.
    for (granted in listOf(true, false)) {
      ShadowSettings.setCanDrawOverlays(granted)
      power.setIgnoringBatteryOptimizations(app.packageName, granted)
      assertEquals(granted, call("canDrawOverlays"))
      assertEquals(granted, call("isBatteryUnrestricted"))
    }
    // Compared with the system's own answer, whatever its default is.
    assertEquals(nm.canUseFullScreenIntent(), call("canUseFullScreen"))
  }

  @Test
  fun settingsCallsOpenTheirPagesForThisPackage() {
    val pages = mapOf(
      "openAppDetails" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      "openListenerChannelSettings" to Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
      "openOverlaySettings" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      "requestBatteryUnrestricted" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      "openFullScreenSettings" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
    )
    for ((function, action) in pages) {
      call(function)
      // Each call pops the activity it started, so every loop pass checks only its own intent.
      val intent = shadowOf(app).nextStartedActivity
      assertEquals(action, intent.action)
      // The package is either the data URI's scheme-specific part (package:<name>) or, where there
      // is no data URI, the EXTRA_APP_PACKAGE extra.
      assertEquals(app.packageName, intent.data?.schemeSpecificPart ?: intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
  }
}
