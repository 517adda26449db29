// Stand-in for the analytics SDK (an analytics service, not rebuilt): its pre-initialisation call,
// which keeps what it was given so that a run can see it.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    var preInitContext: Context? = null
        private set

    @JvmStatic
    fun preInit(context: Context, appkey: String?, channel: String?) {
        preInitContext = context
    }
}
