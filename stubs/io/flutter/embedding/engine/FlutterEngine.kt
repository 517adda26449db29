// Stand-in for the Flutter engine: the plugins it is given and the messenger of the Dart side.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine {
    val plugins = PluginRegistry()
    val dartExecutor = DartExecutor()
}
