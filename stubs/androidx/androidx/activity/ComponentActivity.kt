/*
 * Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here): only the
 * members this app calls, over the Android framework's Activity. A permission request goes through
 * Activity.requestPermissions, and the answer from onRequestPermissionsResult reaches the callback
 * as the grant map. The Compose content set by setContent is kept for the host to render.
 */
package androidx.activity

import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {

    /** The composable passed to setContent; the host (the phone stand-in, a test) renders it. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set

    private val pendingRequests = mutableMapOf<Int, ActivityResultCallback<Map<String, Boolean>>>()
    private var nextRequestCode = 0x1000

    fun registerForActivityResult(
        contract: ActivityResultContracts.RequestMultiplePermissions,
        callback: ActivityResultCallback<Map<String, Boolean>>,
    ): ActivityResultLauncher<Array<String>> {
        val requestCode = nextRequestCode++
        pendingRequests[requestCode] = callback
        return object : ActivityResultLauncher<Array<String>>() {
            override fun launch(input: Array<String>) {
                requestPermissions(input, requestCode)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val callback = pendingRequests[requestCode] ?: return
        callback.onActivityResult(
            permissions.indices.associate { permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED) }
        )
    }
}
