// Stand-in for androidx.core's ContextCompat (not on Maven Central), handing on to the Context.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
