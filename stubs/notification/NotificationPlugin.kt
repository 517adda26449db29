// Stand-in for the Flutter plugin NotificationPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package notification

import io.flutter.embedding.engine.plugins.FlutterPlugin

class NotificationPlugin : FlutterPlugin
