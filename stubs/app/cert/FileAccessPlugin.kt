// Stand-in for the Flutter plugin FileAccessPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package app.cert

import io.flutter.embedding.engine.plugins.FlutterPlugin

class FileAccessPlugin : FlutterPlugin
