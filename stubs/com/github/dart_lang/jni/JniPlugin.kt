// Stand-in for the Flutter plugin JniPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package com.github.dart_lang.jni

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniPlugin : FlutterPlugin
