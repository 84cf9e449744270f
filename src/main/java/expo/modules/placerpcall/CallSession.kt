/*
 * Shared call state: callId, starting at -1, and appWasForeground, volatile for cross-thread
 * reads.
 */
package expo.modules.placerpcall

/** Trwająca po stronie natywnej sesja rozmowy. */
object CallSession {
  @Volatile var callId: Int = -1
  @Volatile var appWasForeground: Boolean = false
}
