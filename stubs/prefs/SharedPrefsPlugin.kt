// Stand-in for the Flutter plugin SharedPrefsPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package prefs

import io.flutter.embedding.engine.plugins.FlutterPlugin

class SharedPrefsPlugin : FlutterPlugin
