package com.meltanor.akmhzs

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

// Plays the part of the app's Dart side, which is not in this project: starts MainActivity as
// Android starts it, sends calls over fanhua/app_control and keeps each reply.
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

// The Dart side stores privacy consent through the shared_preferences plugin, under its "flutter." prefix.
fun agreeToPrivacy() = RuntimeEnvironment.getApplication()
    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    .edit().putBoolean("flutter.privacy_consent_agreed", true).commit()

fun MainActivity.send(method: String, url: String? = null): Reply = Reply().also { reply ->
    flutterEngine!!.dartExecutor.binaryMessenger.send(
        "fanhua/app_control",
        MethodCall(method, url?.let { mapOf("url" to it) }),
        reply
    )
}

class Reply : MethodChannel.Result {
    var text = "no reply yet"
    var value: Any? = null
    var errorCode: String? = null

    override fun success(result: Any?) {
        value = result
        text = "success: ${show(result)}"
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
        text = "error: $errorCode: $errorMessage"
    }

    override fun notImplemented() {
        text = "not implemented"
    }

    override fun toString() = text

    private fun show(value: Any?): Any? = when (value) {
        is ByteArray -> "${value.size} bytes"
        is Map<*, *> -> value.mapValues { show(it.value) }
        is List<*> -> value.map(::show)
        else -> value
    }
}
