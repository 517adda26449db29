// Stand-in for the Flutter engine's BinaryMessenger, without codecs: keeps each channel's handler
// by name, so that the Dart side's part can send a call to it.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
