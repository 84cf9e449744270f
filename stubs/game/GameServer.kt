/*
 * Stand-in of the game's server for the three requests that the module makes, on the JDK's HTTP
 * server at 127.0.0.1 (port 0 takes any free one). GET /calls/incoming gives {"call":{"id","from"}}
 * while a call is placed and {"call":null} otherwise; the bodies of POST /calls/ack and
 * POST /messages are kept for the caller to read. A request without "Authorization: Bearer <token>"
 * gets 401, one with another method 405.
 */
package game

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class GameServer(port: Int, private val token: String) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  @Volatile private var call: JSONObject? = null
  val acks = CopyOnWriteArrayList<JSONObject>()
  val messages = CopyOnWriteArrayList<JSONObject>()
  val base: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    handle("GET", "/calls/incoming") { JSONObject().put("call", call ?: JSONObject.NULL) }
    handle("POST", "/calls/ack") { acks += it; JSONObject() }
    handle("POST", "/messages") { messages += it; JSONObject() }
    server.start()
  }

  fun placeCall(id: Int, from: String) {
    call = JSONObject().put("id", id).put("from", from)
  }

  fun takeCallAway() {
    call = null
  }

  fun stop() = server.stop(0)

  private fun handle(method: String, path: String, answer: (JSONObject) -> JSONObject) {
    server.createContext(path) { exchange ->
      val body = exchange.requestBody.bufferedReader().readText()
      val code = when {
        exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401
        exchange.requestMethod != method -> 405
        else -> 200
      }
      val out = (if (code == 200) answer(JSONObject(body.ifEmpty { "{}" })) else JSONObject()).toString().toByteArray()
      exchange.sendResponseHeaders(code, out.size.toLong())
      exchange.responseBody.use { it.write(out) }
    }
  }
}
