package app.device

import android.content.Context

import com.umeng.commonsdk.UMConfigure

object UmengInitializer {
    // Pre-initialises the analytics SDK for this app. Its caller checks privacy consent first. The
    // app key and channel are left to the SDK's own configuration.
    fun initialize(context: Context) {
        UMConfigure.preInit(context.applicationContext, null, null)
    }
}
