/*
 * Stand-in of the Expo host's AppContext: the context and the current activity that the host
 * hands to each module.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
