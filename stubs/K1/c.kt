// Stand-in for a merged class's failure handler: logs the failure.
package K1

import android.util.Log

object c {
    @JvmStatic
    fun c(error: Throwable) {
        Log.e("K1", "request failed", error)
    }
}
