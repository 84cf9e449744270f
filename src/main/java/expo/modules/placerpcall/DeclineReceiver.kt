package expo.modules.placerpcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Przycisk odrzucenia w powiadomieniu połączenia: kończy alert tego połączenia. */
class DeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getIntExtra("placerp_call_id_extra", -1)
    if (callId != -1) CallNotifier.cancel(context, callId)
  }
}
