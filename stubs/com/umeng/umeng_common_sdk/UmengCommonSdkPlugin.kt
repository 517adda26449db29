// Stand-in for the Flutter plugin UmengCommonSdkPlugin that MainActivity adds (a pub package, not served here): a FlutterPlugin, nothing more.
package com.umeng.umeng_common_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin

class UmengCommonSdkPlugin : FlutterPlugin
