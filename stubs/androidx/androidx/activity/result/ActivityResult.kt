/*
 * Stand-in for androidx.activity.result (not served here): the callback and launcher types that
 * ComponentActivity.registerForActivityResult hands out.
 */
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
