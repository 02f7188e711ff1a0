/*
 * Stand-in for androidx.core.content.ContextCompat (androidx.core is not served here): the called
 * members only, delegating to the Android framework.
 */
package androidx.core.content

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent): ComponentName? =
        context.startForegroundService(intent)
}
