/*
 * Tests message notifications. Each conversation has one MessagingStyle notification that grows
 * with every message, under a group summary with id 2000. A conversation open in the foreground is
 * not shown, a tapped conversation is handed to the app, and inline replies go to the server or
 * are marked as failed.
 */
package expo.modules.placerpcall

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress

class MessageTest : AppTest() {
  /**
   * The arguments are conversation id, sender, text, avatar URL and time, then "7" and "Ola". The
   * "7" comes back after the conversation in takeOpenConversation, and "Ola" is shown as the
   * sub-text "do: Ola".
   */
  private fun show(conversation: String, text: String, avatar: String = "") =
    call("showMessage", conversation, "Jan", text, avatar, 1_000.0, "7", "Ola")

  /**
   * Finds a conversation's notification by the person key of its first message. Null when there is
   * none.
   */
  private fun conversation(id: String): Notification? =
    nm.activeNotifications.map { it.notification }.firstOrNull { n ->
      NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        ?.messages?.firstOrNull()?.person?.key == id
    }

  private fun texts(id: String) = conversation(id)?.let { n ->
    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }
  }.orEmpty()

  private fun reply(id: String, text: String) {
    val action = conversation(id)!!.actions.first()
    val fillIn = Intent()
    // Fills in the reply through the action's RemoteInput under MessageNotifier.KEY_REPLY, as the
    // system would, before sending the action's PendingIntent.
    RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence(MessageNotifier.KEY_REPLY, text) })
    action.actionIntent.send(app, 0, fillIn)
  }

  @Test
  fun messagesOfAConversationGrowOneNotificationWithAvatarAndSummary() {
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    val avatars = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      createContext("/a.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
      start()
    }
    try {
      show("c1", "Hej", "http://127.0.0.1:${avatars.address.port}/a.png")
      waitFor("the first message") { texts("c1").size == 1 }
      val first = conversation("c1")!!
      // The 8×4 image comes back 4 wide, so the avatar is resized before it becomes the large
      // icon.
      assertEquals(4, first.getLargeIcon().loadDrawable(app)!!.intrinsicWidth)
      assertEquals("do: Ola", first.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
    } finally {
      avatars.stop(0)
    }
    show("c1", "Co tam?")
    waitFor("the second message") { texts("c1") == listOf("Hej", "Co tam?") }
    show("c1", "Jestem")
    show("c1", "Już")
    // Two messages shown back to back must both land, in either order.
    waitFor("two messages at once") { texts("c1").containsAll(listOf("Jestem", "Już")) }
    assertNotNull(notification(2_000))
    // The conversation plus the summary.
    assertEquals(2, nm.activeNotifications.size)

    setForeground(true)
    call("setOpenConversation", "c2")
    show("c2", "Nie dla mnie")
    show("c3", "Dla mnie")
    waitFor("the other conversation") { conversation("c3") != null }
    // Gives c2's background work time to finish, so its missing notification is not just lateness.
    Thread.sleep(300)
    assertNull(conversation("c2"))
  }

  @Test
  fun openingAConversationClearsItAndATapHandsItToTheApp() {
    show("c1", "Hej")
    show("c2", "Hej")
    waitFor("both conversations") { conversation("c1") != null && conversation("c2") != null }
    controller.newIntent(shadowOf(conversation("c1")!!.contentIntent).savedIntent)
    assertEquals("c1|7", call("takeOpenConversation"))
    assertEquals("", call("takeOpenConversation"))

    call("setOpenConversation", "c1")
    assertNull(conversation("c1"))
    // The summary stays while another conversation is still shown, and it goes away with the last
    // one.
    assertNotNull(notification(2_000))
    call("setOpenConversation", "c2")
    assertEquals(0, nm.activeNotifications.size)
  }

  @Test
  fun replyGoesToTheServerAndIntoTheConversation() {
    show("c1", "Hej")
    waitFor("the message") { conversation("c1") != null }
    reply("c1", "Bez danych")
    waitFor("the failed reply") { texts("c1").last() == "Nie wysłano: Bez danych" }

    call("setReplyCredentials", server.base + "/", "t0k")
    reply("c1", "Jasne")
    waitFor("the reply") { texts("c1").last() == "Jasne" }
    assertEquals("c1 Jasne", server.messages.single().let { it.getString("channelId") + " " + it.getString("text") })

    // A blank reply is neither sent nor added. The four texts are Hej, the failed Bez danych,
    // Jasne and the failed Halo.
    reply("c1", "   ")
    call("setReplyCredentials", server.base, "wrong")
    reply("c1", "Halo")
    waitFor("the rejected reply") { texts("c1").last() == "Nie wysłano: Halo" }
    // The wrong token gets a 401, so only Jasne reached the server.
    assertEquals(1, server.messages.size)
    assertEquals(4, texts("c1").size)
  }
}
