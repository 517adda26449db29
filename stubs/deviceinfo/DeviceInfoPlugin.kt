// Stand-in for the Flutter plugin DeviceInfoPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package deviceinfo

import io.flutter.embedding.engine.plugins.FlutterPlugin

class DeviceInfoPlugin : FlutterPlugin
