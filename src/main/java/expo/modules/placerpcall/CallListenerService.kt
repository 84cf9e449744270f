/*
 * Runs a foreground service whose daemon worker thread polls a server for an incoming call and
 * passes each new call to CallNotifier. onStartCommand posts the foreground notification first,
 * then starts the worker only while the running flag is false, so repeated start commands reuse
 * one thread. Each round, loop rereads the base URL, token and enabled flag from shared
 * preferences and sends request to the incoming-call endpoint. A call id that differs from the
 * last notified one is shown and then acknowledged with a POST, and a missing call cancels the
 * previous notification. onDestroy clears the flag and interrupts the thread to end it.
 */
package expo.modules.placerpcall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class CallListenerService : Service() {
  @Volatile
  private var running = false
  private var worker: Thread? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // This runs on every start command, before the thread check, so the foreground notification is
    // posted even when the worker is already running.
    startAsForeground()
    if (!running) {
      running = true
      worker = Thread { loop() }.apply { isDaemon = true; start() }
    }
    // START_STICKY lets the system recreate the service after it is killed, which runs
    // onStartCommand again and starts a new worker.
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    // The interrupt wakes the worker from Thread.sleep, and the resulting InterruptedException
    // makes loop return.
    worker?.interrupt()
    super.onDestroy()
  }

  private fun startAsForeground() {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      nm.getNotificationChannel(LISTENER_CHANNEL) == null
    ) {
      val ch = NotificationChannel(LISTENER_CHANNEL, "Działanie w tle", NotificationManager.IMPORTANCE_MIN)
      ch.description = "Dzięki temu połączenia z gry docierają, gdy aplikacja jest zamknięta"
      ch.setShowBadge(false)
      nm.createNotificationChannel(ch)
    }
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = launch?.let {
      PendingIntent.getActivity(
        this, 0, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    // getIdentifier returns 0 when the app has no such drawable, and the platform call icon is
    // used in that case.
    val small = resources.getIdentifier("notification_icon", "drawable", packageName)
    val n = NotificationCompat.Builder(this, LISTENER_CHANNEL)
      .setSmallIcon(if (small != 0) small else android.R.drawable.sym_action_call)
      .setContentTitle("PlaceAPP")
      .setShowWhen(false)
      .setVisibility(NotificationCompat.VISIBILITY_SECRET)
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .setSilent(true)
      .setContentIntent(pi)
      .build()
    // On API 34 and above the special-use foreground type is passed explicitly, while older
    // versions use the two-argument overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(LISTENER_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(LISTENER_ID, n)
    }
  }

  /**
   * Returns the status code with the body text, which is read from the error stream for codes
   * outside 200..299 and is an empty string when no stream exists; connection failures propagate
   * to loop as exceptions.
   */
  private fun request(
    base: String,
    token: String,
    path: String,
    method: String = "GET",
    body: String? = null,
  ): Pair<Int, String> {
    val conn = URL(base + path).openConnection() as HttpURLConnection
    try {
      conn.apply {
        requestMethod = method
        connectTimeout = 4000
        readTimeout = 4000
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-App-Version", appVersion(this@CallListenerService))
      }
      if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
      }
      val code = conn.responseCode
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
      return code to text
    } finally {
      conn.disconnect()
    }
  }

  private fun loop() {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    // Holds the id of the call already shown, with -1 meaning none, so a call that stays queued
    // across polls is shown only once.
    var lastNotified = -1
    while (running) {
      var sleepMs = 4000L
      try {
        val base = prefs.getString("base", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        val enabled = prefs.getBoolean("enabled", false)
        // Because the preferences are reread every round, clearing any of these values stops the
        // service within one sleep interval.
        if (base.isEmpty() || token.isEmpty() || !enabled) {
          running = false
          stopSelf()
          return
        }
        val (code, text) = request(base, token, "/calls/incoming")
        if (code == 401 || code == 403) {
          // Token odrzucony — wyłącz nasłuch i usuń token.
          prefs.edit().putBoolean("enabled", false).remove("token").apply()
          running = false
          stopSelf()
          return
        }
        // After a response other than 401 or 403, the next poll comes after 1.5 s, while every
        // failed round resets the delay to 4 s.
        sleepMs = 1500L
        if (code == 200) {
          // An empty body is parsed as {}, which yields no call, and malformed JSON throws and
          // counts as a failed round.
          val call = JSONObject(text.ifEmpty { "{}" }).optJSONObject("call")
          if (call == null) {
            // Połączenie zniknęło z kolejki — zdejmij banner + dzwonek.
            if (lastNotified != -1) {
              CallNotifier.cancel(this, lastNotified)
              lastNotified = -1
            }
          } else {
            val id = call.optInt("id", -1)
            // For example, polls that return ids 7, 7 and then 8 show call 7 once and then show
            // call 8.
            if (id != -1 && id != lastNotified) {
              val from = call.optString("from", "Nieznany numer")
              try {
                CallNotifier.show(this, id, from)
                lastNotified = id
                // ACK idzie po dzwonku; jego błąd nie blokuje dzwonka.
                try {
                  request(base, token, "/calls/ack", "POST", "{\"callId\":$id}")
                } catch (e: Exception) {
                }
              } catch (e: Exception) {
                // Dzwonek padł — id zostaje zapamiętane, tura kończy się jak nieudana.
                lastNotified = id
                throw e
              }
            }
            // Zostaw tylko powiadomienie bieżącego połączenia.
            if (id != -1 && id == lastNotified) {
              try {
                // This runs on every poll while the call stays queued and removes other call
                // notifications; a failure here only lengthens the next sleep to 4 s.
                CallNotifier.dedupe(this, id)
              } catch (e: Exception) {
                sleepMs = 4000L
              }
            }
          }
        }
      } catch (e: InterruptedException) {
        // An interrupt during the round ends the worker without any retry.
        return
      } catch (e: Exception) {
        // Nieudana tura (np. brak sieci) → następna próba za 4 s.
        sleepMs = 4000L
      }
      try {
        Thread.sleep(sleepMs)
      } catch (e: InterruptedException) {
        return
      }
    }
  }

  companion object {
    /**
     * This is the shared-preferences file name from which loop reads the base, token and enabled
     * keys.
     */
    const val PREFS = "placerp_call_listener"
    private const val LISTENER_CHANNEL = "placerp_listener"
    private const val LISTENER_ID = 1001
  }
}
