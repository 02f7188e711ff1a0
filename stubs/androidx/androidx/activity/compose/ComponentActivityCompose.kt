/*
 * Stand-in for androidx.activity.compose.setContent (Android Compose is not served here): keeps the
 * composable as the activity's content, and the host (the phone stand-in, a test) renders it with
 * JetBrains' desktop Compose.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeContent = content
}
