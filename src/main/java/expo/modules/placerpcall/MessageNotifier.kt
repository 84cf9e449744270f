/*
 * Posts one conversation-style notification per conversation id, appending each new message to the
 * history already shown, plus a group summary. show skips the conversation open in the foreground
 * app, then downloads the avatar and posts on a background thread, falling back to a plain text
 * notification on failure. Each notification carries a reply action handled by ReplyReceiver, and
 * afterReply appends that reply's outcome to the same notification. clear removes a conversation
 * and drops the summary once no message notification remains. Ids derive from the conversation id,
 * so show, afterReply and clear all reach the same notification.
 */
package expo.modules.placerpcall

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat
import java.net.HttpURLConnection
import java.net.URL

/**
 * Natywne powiadomienia wiadomości w stylu rozmowy Androida,
 * z szybką odpowiedzią obsługiwaną przez ReplyReceiver.
 */
object MessageNotifier {
  private const val CHANNEL_ID = "messages"
  private const val ID_BASE = 100_000
  private const val GROUP = "placerp_messages"
  private const val SUMMARY_ID = 2_000

  /**
   * Conversation the app reports as open; show stays silent for it only while the process is in
   * the foreground.
   */
  @Volatile var openConversation: String? = null

  /**
   * Masking clears the sign bit so the remainder is never negative, giving ids 100000 through
   * 1099999; a hash of -1 masks to 1073741823, leaves 741823 and yields 841823. SUMMARY_ID lies
   * below this range.
   */
  private fun idFor(conversationId: String): Int =
    ID_BASE + (conversationId.hashCode() and 0x3fffffff) % 1_000_000

  const val KEY_REPLY = "placerp_reply"
  const val EXTRA_CONVERSATION = "placerp_reply_conversation"

  /** Usuwa powiadomienie rozmowy; gdy nie zostało żadne inne, usuwa też podsumowanie. */
  fun clear(context: Context, conversationId: String) {
    val nm = manager(context)
    nm.cancel(idFor(conversationId))
    // Ids from ID_BASE up are message notifications, so the summary is cancelled only when none of
    // those remain.
    val remainingMessage = nm.activeNotifications.any { it.id >= ID_BASE && it.id != SUMMARY_ID }
    if (!remainingMessage) nm.cancel(SUMMARY_ID)
  }

  /**
   * Builds the open-conversation extra: conversation a1 with citizen 7 gives a1|7, while an empty
   * citizen gives just a1.
   */
  private fun openValue(conversationId: String, citizenId: String): String =
    if (citizenId.isEmpty()) conversationId else "$conversationId|$citizenId"

  /**
   * Wyświetla powiadomienie wiadomości, chyba że rozmowa jest otwarta w aplikacji na pierwszym planie.
   * Awatar jest pobierany w osobnym wątku; przy błędzie wysyłane jest proste powiadomienie.
   */
  fun show(
    context: Context,
    conversationId: String,
    sender: String,
    text: String,
    avatarUrl: String,
    timeMillis: Long,
    citizenId: String,
    characterName: String,
  ) {
    // Both checks must hold, so an open conversation still notifies while the app is in the
    // background.
    if (openConversation == conversationId && isForeground()) return
    Thread {
      try {
        // Only values starting with http are fetched; download turns its own exceptions into null,
        // so the catch covers failures in post and non-Exception throwables.
        val avatar = if (avatarUrl.startsWith("http")) download(avatarUrl) else null
        post(
          context,
          conversationId,
          sender,
          text,
          avatar,
          timeMillis,
          citizenId,
          characterName,
        )
      } catch (_: Throwable) {
        try { postPlain(context, conversationId, sender, text, timeMillis, citizenId, characterName) } catch (_: Throwable) {}
      }
    }.start()
  }

  @Synchronized
  private fun post(
    context: Context,
    conversationId: String,
    sender: String,
    text: String,
    avatar: Bitmap?,
    timeMillis: Long,
    citizenId: String,
    characterName: String,
  ) {
    val nm = manager(context)
    ensureChannel(nm)
    val id = idFor(conversationId)

    // Reading back the active notification's MessagingStyle carries earlier messages forward, so
    // each post grows the shown history instead of replacing it; with none active, a fresh style
    // starts whose own user is named Ty.
    val existing = nm.activeNotifications
      .firstOrNull { it.id == id }?.notification
    val style = existing?.let {
      NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)
    } ?: NotificationCompat.MessagingStyle(
      Person.Builder().setName("Ty").build(),
    )

    val senderPersonBuilder = Person.Builder().setName(sender).setKey(conversationId)
    if (avatar != null) senderPersonBuilder.setIcon(IconCompat.createWithBitmap(circle(avatar)))
    val senderPerson = senderPersonBuilder.build()
    style.addMessage(text, timeMillis, senderPerson)

    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra("placerp_open_conversation", openValue(conversationId, citizenId))
    }
    // Using the notification id as request code gives each conversation its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes its extras on every post.
    val contentIntent = launch?.let {
      PendingIntent.getActivity(
        context,
        id,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val icon = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName,
    )
    // setOnlyAlertOnce(false) makes every update alert again, unlike the silent update in
    // afterReply.
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(if (icon != 0) icon else android.R.drawable.sym_action_chat)
      .setStyle(style)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setColor(0xFF602D9A.toInt())
      .setWhen(timeMillis)
      .setShowWhen(true)
      .setAutoCancel(true)
      .setOnlyAlertOnce(false)
      .setGroup(GROUP)
      .setContentIntent(contentIntent)
      .addAction(replyAction(context, conversationId, id))
    if (avatar != null) builder.setLargeIcon(circle(avatar))
    if (characterName.isNotEmpty()) builder.setSubText("do: $characterName")
    nm.notify(id, builder.build())
    removeForeignMessageNotifications(nm)

    // GROUP_ALERT_CHILDREN leaves alerting to the conversation notifications, and the summary
    // reuses the latest conversation's content intent.
    val summary = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(if (icon != 0) icon else android.R.drawable.sym_action_chat)
      .setContentTitle("PlaceAPP")
      .setContentText("Nowe wiadomości")
      .setStyle(
        NotificationCompat.InboxStyle().setSummaryText("PlaceAPP"),
      )
      .setColor(0xFF602D9A.toInt())
      .setGroup(GROUP).setGroupSummary(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setAutoCancel(true)
      .setContentIntent(contentIntent)
      .build()
    nm.notify(SUMMARY_ID, summary)
  }

  private fun replyAction(context: Context, conversationId: String, id: Int): NotificationCompat.Action {
    val remoteInput = RemoteInput.Builder(KEY_REPLY).setLabel("Odpisz").build()
    val intent = Intent(context, ReplyReceiver::class.java).putExtra(EXTRA_CONVERSATION, conversationId)
    // Mutable is required from Android 12 so the system can add the typed RemoteInput text to the
    // broadcast; the per-conversation request code keeps each EXTRA_CONVERSATION value apart.
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
    val pending = PendingIntent.getBroadcast(context, id, intent, flags)
    return NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Odpisz", pending)
      .addRemoteInput(remoteInput)
      .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
      .setAllowGeneratedReplies(true)
      .build()
  }

  /** Dopisuje do natywnej historii rozmowy informację o powodzeniu lub błędzie wysyłki. */
  @Synchronized
  fun afterReply(
    context: Context,
    conversationId: String,
    text: String,
    sent: Boolean,
  ) {
    val nm = manager(context)
    val id = idFor(conversationId)
    // If the conversation notification was dismissed or has no MessagingStyle, the reply outcome
    // is dropped.
    val existing = nm.activeNotifications.firstOrNull { it.id == id }?.notification ?: return
    val style = NotificationCompat.MessagingStyle
      .extractMessagingStyleFromNotification(existing) ?: return
    // A null person marks the message as sent by the style's own user, the local side.
    style.addMessage(
      if (sent) text else "Nie wysłano: $text",
      System.currentTimeMillis(),
      null as Person?,
    )
    val icon = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName,
    )
    // Posted silently with the existing content intent, so recording the reply outcome neither
    // alerts again nor changes what a tap opens.
    val updated = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(if (icon != 0) icon else android.R.drawable.sym_action_chat)
      .setStyle(style)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setColor(0xFF602D9A.toInt())
      .setGroup(GROUP)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setContentIntent(existing.contentIntent)
      .addAction(replyAction(context, conversationId, id))
      .build()
    nm.notify(id, updated)
  }

  private fun postPlain(
    context: Context,
    conversationId: String,
    sender: String,
    text: String,
    timeMillis: Long,
    citizenId: String,
    characterName: String,
  ) {
    // Uses the same id as post, so a later successful post replaces this plain notification, which
    // shows only the newest message.
    val nm = manager(context); ensureChannel(nm)
    val icon = context.resources.getIdentifier(
      "notification_icon",
      "drawable",
      context.packageName,
    )
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
      putExtra("placerp_open_conversation", openValue(conversationId, citizenId))
    }
    val pi = intent?.let {
      PendingIntent.getActivity(
        context,
        idFor(conversationId),
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
    val n = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(if (icon != 0) icon else android.R.drawable.sym_action_chat)
      .setContentTitle(if (characterName.isNotEmpty()) "$sender (do: $characterName)" else sender)
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setWhen(timeMillis)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pi)
      .build()
    nm.notify(idFor(conversationId), n)
  }

  /**
   * Usuwa z kanału wiadomości powiadomienia o id spoza zakresu tej klasy,
   * z wyjątkiem podsumowania grupy.
   */
  private fun removeForeignMessageNotifications(nm: NotificationManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    try {
      // A notification is cancelled only if it sits in the messages channel, is not the summary
      // and has an id outside 100000 through 1099999; passing the tag lets tagged ones match too.
      nm.activeNotifications.forEach { active ->
        if (
          active.id != SUMMARY_ID &&
          (active.id < ID_BASE || active.id >= ID_BASE + 1_000_000) &&
          active.notification.channelId == CHANNEL_ID
        ) {
          nm.cancel(active.tag, active.id)
        }
      }
    } catch (_: Exception) {}
  }

  private fun ensureChannel(nm: NotificationManager) {
    // The channel is created once; later runs find it and leave its existing settings as they are.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      nm.getNotificationChannel(CHANNEL_ID) == null
    ) {
      val c = NotificationChannel(CHANNEL_ID, "Wiadomości PlaceRP", NotificationManager.IMPORTANCE_HIGH)
      c.enableVibration(true); c.vibrationPattern = longArrayOf(0, 220, 120, 220)
      c.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
      nm.createNotificationChannel(c)
    }
  }

  private fun isForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    // Lower importance values mean more visible processes, so this holds for IMPORTANCE_FOREGROUND
    // and anything ranked above it.
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  private fun download(url: String): Bitmap? = try {
    val c = URL(url).openConnection() as HttpURLConnection
    try {
      c.connectTimeout = 3000; c.readTimeout = 3000
      // contentLength is -1 when the server sends no length, which also passes this 3 MB check;
      // each timeout is 3 seconds.
      if (c.contentLength <= 3_000_000) c.inputStream.use(BitmapFactory::decodeStream) else null
    } finally { c.disconnect() }
  } catch (_: Exception) { null }

  private fun circle(source: Bitmap): Bitmap {
    // Crops to the shorter side: a 200 by 100 bitmap gives a 100-pixel square, drawn at x -50 so
    // its centre lands in the disc.
    val size = minOf(source.width, source.height)
    val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out); val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    // SRC_IN keeps source pixels only where the opaque disc was drawn, leaving everything outside
    // it transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(source, (size - source.width) / 2f, (size - source.height) / 2f, paint)
    return out
  }

  private fun manager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
