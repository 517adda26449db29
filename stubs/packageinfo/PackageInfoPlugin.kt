// Stand-in for the Flutter plugin PackageInfoPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package packageinfo

import io.flutter.embedding.engine.plugins.FlutterPlugin

class PackageInfoPlugin : FlutterPlugin
