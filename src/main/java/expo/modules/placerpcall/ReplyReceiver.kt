package expo.modules.placerpcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Handles the inline "Reply" action on a message notification. Reads the typed text from
 * the RemoteInput result, POSTs it to the server's `/messages` endpoint, then hands the
 * outcome to MessageNotifier. Needs the reply endpoint + token in prefs.
 */
class ReplyReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val conv = intent.getStringExtra(MessageNotifier.EXTRA_CONVERSATION) ?: return
    val remoteInput = RemoteInput.getResultsFromIntent(intent)
    // A missing RemoteInput result or whitespace-only text ends up as an empty string.
    val text = remoteInput?.getCharSequence(MessageNotifier.KEY_REPLY)?.toString()?.trim().orEmpty()
    if (text.isEmpty()) return // nothing typed — ignore rather than send blank

    // Network + notification work off the main thread.
    val pending = goAsync()
    Thread {
      // Any exception, including a connect or read timeout, becomes a failed send so the
      // notification is still updated.
      val ok = try {
        send(context, conv, text)
      } catch (_: Throwable) {
        false
      }
      try {
        MessageNotifier.afterReply(context, conv, text, ok)
      } catch (_: Throwable) {
        // Never crash the broadcast receiver over notification failures.
      }
      // Reached on every path because both steps above catch Throwable; without it the pending
      // broadcast is never finished.
      pending.finish()
    }.start()
  }

  /** POST the reply to the configured reply endpoint. True on a 2xx response. */
  private fun send(context: Context, conv: String, text: String): Boolean {
    val p = context.getSharedPreferences(CallListenerService.PREFS, Context.MODE_PRIVATE)
    val base = p.getString("reply_base", "") ?: ""
    val token = p.getString("reply_token", "") ?: ""
    // No endpoint or token configured counts as a failed send rather than an error.
    if (base.isEmpty() || token.isEmpty()) return false

    val conn = URL("$base/messages").openConnection() as HttpURLConnection
    return try {
      conn.apply {
        requestMethod = "POST"
        connectTimeout = 6000
        readTimeout = 8000
        doOutput = true
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("X-App-Version", appVersion(context))
      }
      val body = JSONObject()
        .put("channelId", conv)
        .put("text", text)
      conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // Only 2xx counts as sent; redirects and error statuses report failure.
      code in 200..299
    } finally {
      conn.disconnect()
    }
  }
}
