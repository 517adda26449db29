// Stand-in for the Flutter engine's plugin registry: keeps the plugins it is given, in order.
package io.flutter.embedding.engine.plugins

class PluginRegistry {
    val added = mutableListOf<FlutterPlugin>()

    fun add(plugin: FlutterPlugin) {
        added.add(plugin)
    }
}
