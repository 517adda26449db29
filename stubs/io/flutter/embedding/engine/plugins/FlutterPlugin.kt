// Stand-in for the Flutter engine's FlutterPlugin type.
package io.flutter.embedding.engine.plugins

interface FlutterPlugin
