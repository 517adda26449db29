// Stand-in for the Flutter plugin NetworkInfoPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package network

import io.flutter.embedding.engine.plugins.FlutterPlugin

class NetworkInfoPlugin : FlutterPlugin
