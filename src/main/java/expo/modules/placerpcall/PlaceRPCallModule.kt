package expo.modules.placerpcall

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module exposing the native call and message notification helpers to the JavaScript layer.
 * A call that launched the app is read from the launch Intent (or a new Intent) and handed to JS
 * via [readLaunchCall] / "takeLaunchCall".
 */
class PlaceRPCallModule : Module() {
    // Call details stashed from a new Intent until JS reads them.
    private var launchCall: String? = null

    // Conversation a "message" notification tap asked to open, stashed until JS reads it.
    private var openRequest: String? = null

	override fun definition() = ModuleDefinition {
		Name("PlaceRPCall")

        /** Hides the incoming-call banner for [callId] and starts the ringer. */
        Function("takeOverRinging") { callId: Int ->
            CallNotifier.hideBanner(context, callId)
            CallRinger.start(context)
        }

		/** Cancels the incoming-call alert (if any) for [callId]. */
		Function("cancel") { callId: Int ->
			CallNotifier.cancel(context, callId)
		}

        // ---- background listener ----

        /**
         * Stores the API base and the user's token, marks the listener enabled and starts the
         * listener foreground service.
         */
        Function("startListener") { base: String, token: String ->
            val prefs = context.getSharedPreferences(CallListenerService.PREFS, Context.MODE_PRIVATE)
            prefs.edit().putString("base", base.trimEnd('/')).putString("token", token)
                .putBoolean("enabled", true).apply()
            ContextCompat.startForegroundService(context, Intent(context, CallListenerService::class.java))
        }

        /** Stores the API base and token the listener uses for replies. */
        Function("setReplyCredentials") { base: String, token: String ->
            context.getSharedPreferences(CallListenerService.PREFS, Context.MODE_PRIVATE).edit()
                .putString("reply_base", base.trimEnd('/')).putString("reply_token", token).apply()
        }

	Function("stopListener") {
		context.getSharedPreferences(CallListenerService.PREFS, Context.MODE_PRIVATE).edit()
			.putBoolean("enabled", false).remove("token").apply()
		context.stopService(Intent(context, CallListenerService::class.java))
	}

	/** Returns + clears the call that launched the app, preferring one stashed from an
		onNewIntent over the current Activity's launch Intent. */
	Function("takeLaunchCall") {
		val fromLaunch = readLaunchCall(appContext.currentActivity?.intent)
		val result = launchCall ?: fromLaunch
		launchCall = null
		result ?: ""
	}

        // A notification tapped while the app is already running arrives as a new Intent; stash
        // the call and any conversation to open for the JS layer to pick up.
        OnNewIntent { intent ->
            readLaunchCall(intent)?.let { launchCall = it }
            intent.getStringExtra("placerp_open_conversation")?.let { openRequest = it }
        }

        /** Whether we can use a full-screen intent for the incoming-call alert (checked on
         *  Android 14+; always true below). */
        Function("canUseFullScreen") {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) manager().canUseFullScreenIntent() else true
        }

        /** Acquires the proximity screen-off lock when [off] is true, releases it otherwise. */
        Function("setProximityScreenOff") { off: Boolean ->
            if (off) ProximityLock.acquire(context) else ProximityLock.release()
        }

        /** Lets the current Activity show over the lock screen and turn the screen on (API 27+). */
        Function("setShowOverLockScreen") { show: Boolean ->
            val activity = appContext.currentActivity ?: return@Function
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.runOnUiThread {
                    activity.setShowWhenLocked(show)
                    activity.setTurnScreenOn(show)
                }
            }
        }

        /** Ends the call screen: finishes the Activity when the device is locked or the app was
         *  not in the foreground when the call came in, then resets the call state. */
        Function("endCallScreen") {
            val activity = appContext.currentActivity
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (activity != null) {
                if (keyguardManager.isKeyguardLocked) {
                    activity.runOnUiThread { activity.finishAndRemoveTask() }
                } else if (!CallSession.appWasForeground) {
                    activity.runOnUiThread { activity.finishAndRemoveTask() }
                }
            }
            CallSession.callId = -1
            ProximityLock.release()
        }

        /** Deep-links the app's OS settings page. */
        Function("openAppDetails") {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        // ---- message alerts ----

        /** Posts a system alert for a message. [timestamp] is passed on as a long; [citizenId]
         *  and [characterName] are passed through to the notifier. */
        Function("showMessage") { conversationId: String, sender: String, text: String, avatarUrl: String, timestamp: Double, citizenId: String, characterName: String ->
            MessageNotifier.show(context, conversationId, sender, text, avatarUrl, timestamp.toLong(), citizenId, characterName)
        }

        /** Tells the native alert which conversation is open in the foreground. Empty string clears
         *  it; otherwise any posted alert for that conversation is dismissed. */
        Function("setOpenConversation") { conversationId: String ->
            MessageNotifier.openConversation = conversationId.ifEmpty { null }
            if (conversationId.isNotEmpty()) MessageNotifier.clear(context, conversationId)
        }

        /** Returns + clears the conversation a message-notification tap asked to open,
         *  preferring one stashed from an onNewIntent over the current launch Intent. */
        Function("takeOpenConversation") {
            val fromLaunch = appContext.currentActivity?.intent?.let { i ->
                i.getStringExtra("placerp_open_conversation")?.also { i.removeExtra("placerp_open_conversation") }
            }
            val result = openRequest ?: fromLaunch
            openRequest = null
            result ?: ""
        }

        /** Opens Android's system settings for the listener notification channel. */
        Function("openListenerChannelSettings") {
            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, "placerp_listener")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Whether the app can draw over other apps. */
        Function("canDrawOverlays") { Settings.canDrawOverlays(context) }

        /** Opens the system "Display over other apps" page for this app. */
        Function("openOverlaySettings") {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Whether battery optimization is ignored (Unrestricted) for this app. */
        Function("isBatteryUnrestricted") {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        }

        /** Opens the "ignore battery optimizations" system dialog for this app. */
        Function("requestBatteryUnrestricted") {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /** Opens the Android 14+ "Full screen notifications" page for this app, or the app's
         *  notification settings below. */
        Function("openFullScreenSettings") {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val context: Context
        get() = appContext.reactContext ?: throw IllegalStateException("")

    private fun manager(): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Reads the "placerp_call_*" extras off [intent] and removes them; returns "id|answer|from",
    // or null when there is no call.
    private fun readLaunchCall(intent: Intent?): String? {
        if (intent == null || !intent.hasExtra("placerp_call_id")) return null
        val id = intent.getIntExtra("placerp_call_id", -1)
        val from = intent.getStringExtra("placerp_call_from") ?: ""
        val answer = intent.hasExtra("placerp_call_answer")
        intent.removeExtra("placerp_call_id")
        intent.removeExtra("placerp_call_from")
        intent.removeExtra("placerp_call_answer")
        if (id == -1) return null
        return "$id|${if (answer) 1 else 0}|$from"
    }
}
