package expo.modules.placerpcall

import android.content.Context

/** Wersja aplikacji (versionName) dla nagłówka X-App-Version. */
fun appVersion(context: Context): String =
  context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
