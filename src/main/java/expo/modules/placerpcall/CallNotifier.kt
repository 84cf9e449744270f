package expo.modules.placerpcall

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Notification ids equal call ids, so one call maps to one notification.
 */
object CallNotifier {
  // Kanał dzwonka; poprzednia wersja kanału jest usuwana w show().
  private const val CHANNEL_ID = "placerp_calls_ring_v2"
  private const val OLD_CHANNEL_ID = "placerp_calls_ring"

  /** Zdejmuje tylko banner połączenia, dzwonek gra dalej. */
  fun hideBanner(context: Context, callId: Int) {
    manager(context).cancel(callId)
  }

  /**
   * Unlike hideBanner, this also stops the ringer.
   */
  fun cancel(context: Context, callId: Int) {
    manager(context).cancel(callId)
    CallRinger.stop()
  }

  fun show(ctx: Context, callId: Int, caller: String) {
    val nm = manager(ctx)

    // Przy pierwszym zgłoszeniu danego połączenia zapamiętaj, czy aplikacja
    // była na pierwszym planie.
    if (CallSession.callId != callId) {
      val proc = ActivityManager.RunningAppProcessInfo()
      ActivityManager.getMyMemoryState(proc)
      CallSession.callId = callId
      CallSession.appWasForeground = proc.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    // Wibracja zawsze, niezależnie od dzwonka.
    CallRinger.vibrate(ctx)

    // Stary kanał dzwonka usuwamy — dźwięku istniejącego kanału nie da się zmienić.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      nm.getNotificationChannel(OLD_CHANNEL_ID) != null
    ) {
      nm.deleteNotificationChannel(OLD_CHANNEL_ID)
    }

    // The channel is created only once, so edits to its sound here do not reach devices that
    // already have it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      nm.getNotificationChannel(CHANNEL_ID) == null
    ) {
      val audio = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      // Dźwięk kanału: dzwonek z zasobów aplikacji (res/raw/ringtone).
      val soundUri = Uri.parse(
        "android.resource://${ctx.packageName}/raw/ringtone",
      )
      val ch = NotificationChannel(
        CHANNEL_ID,
        "Połączenia przychodzące",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Dzwonek połączeń z gry"
        setSound(soundUri, audio)
        // Wibruje CallRinger, nie kanał.
        enableVibration(false)
        lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      }
      nm.createNotificationChannel(ch)
    }

    // Without a launch intent nothing is posted, though vibration has already started.
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return
    launch.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
    launch.putExtra("placerp_call_id", callId)
    launch.putExtra("placerp_call_from", caller)
    // Using callId as requestCode gives one PendingIntent per call, and FLAG_UPDATE_CURRENT
    // refreshes its extras.
    val contentPi = PendingIntent.getActivity(
      ctx, callId, launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Odebranie wprost z powiadomienia.
    val answerIntent = Intent(launch).apply {
      putExtra("placerp_call_answer", callId)
    }
    // Osobne requestCode dla każdego PendingIntenta połączenia:
    // 10·id+1 — odebranie, 10·id+2 — odrzucenie.
    val answerPi = PendingIntent.getActivity(
      ctx, callId * 10 + 1, answerIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // For example, call 7 uses 71 to answer and 72 to decline. The Int product wraps for ids above
    // 214748364.
    val declinePi = PendingIntent.getBroadcast(
      ctx, callId * 10 + 2,
      Intent(ctx, DeclineReceiver::class.java).putExtra("placerp_call_id_extra", callId),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    // Baner w stylu CallStyle — połączenie przychodzące z przyciskami odbioru i odrzucenia.
    val person = Person.Builder()
      .setName(caller)
      .setImportant(true)
      .build()
    val smallRes = ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)

    // The system removes it after 45 s, and being ongoing keeps it until then or until cancelled.
    val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
      .setSmallIcon(if (smallRes != 0) smallRes else android.R.drawable.sym_call_incoming)
      .setContentTitle(caller)
      .setContentText("Przychodzące połączenie z gry")
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, declinePi, answerPi))
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setColor(0xFF602D9A.toInt())
      .setOngoing(true)
      .setAutoCancel(false)
      .setTimeoutAfter(45_000)
      .setContentIntent(contentPi)
      .setFullScreenIntent(contentPi, true)
      .build()

    // Dźwięk kanału powtarza się, dopóki powiadomienie nie zniknie.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT

    // A repeat show for the same call replaces its notification.
    nm.notify(callId, notification)

    // This runs after notify so only this call's notification remains.
    dedupe(ctx, callId)

    // Aplikację otwieramy od razu tylko, gdy była na wierzchu albo ma zgodę na
    // nakładki; w pozostałych przypadkach zostaje fullScreenIntent.
    if (CallSession.appWasForeground || Settings.canDrawOverlays(ctx)) {
      try {
        ctx.startActivity(launch)

        // Przy odblokowanym ekranie dzwonek gra CallRinger, a banner znika po chwili.
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // When unlocked, CallRinger plays and the notification goes after 1.2 s, which ends its
        // insistent sound.
        if (!km.isKeyguardLocked) {
          CallRinger.start(ctx)
          Handler(Looper.getMainLooper()).postDelayed({ nm.cancel(callId) }, 1200)
        }
      } catch (e: Exception) {
        // nic — zostaje fullScreenIntent
      }
    }
  }

  /** Usuwa powiadomienia połączeń z naszych kanałów, poza tym o id keepId. */
  fun dedupe(context: Context, keepId: Int) {
    // Channel ids exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = manager(context)
    try {
      for (n in nm.activeNotifications) {
        val chan = n.notification.channelId
        val ours = chan == "calls" || chan == CHANNEL_ID ||
          chan == OLD_CHANNEL_ID
        if (!ours || n.id == keepId) continue
        // Tag and id are passed together, since a tagged notification is not matched by id alone.
        nm.cancel(n.tag, n.id)
      }
    } catch (e: Exception) {
    }
  }

  private fun manager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
