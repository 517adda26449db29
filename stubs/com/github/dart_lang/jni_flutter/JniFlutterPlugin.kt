// Stand-in for the Flutter plugin JniFlutterPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package com.github.dart_lang.jni_flutter

import io.flutter.embedding.engine.plugins.FlutterPlugin

class JniFlutterPlugin : FlutterPlugin
