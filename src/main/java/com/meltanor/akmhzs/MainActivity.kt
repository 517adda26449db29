/*
 * Hosts the Flutter UI and wires platform plugins and a "fanhua/app_control" method channel into
 * its engine. Consent-gated SDK plugins join only once the stored privacy flag is true, either at
 * engine setup or through a later installPlugins call. The activity also downloads update APKs
 * through DownloadManager, keeps one completion receiver registered until destruction, reads
 * battery or thermal-zone temperature, and reports an installed-apps permission state. A denial
 * counter in SharedPreferences, raised and reset by onRequestPermissionsResult, decides whether
 * the permission can still be requested.
 */
package com.meltanor.akmhzs

import compat.ReceiverCompat
import prefs.SharedPrefsPlugin
import app.device.DownloadCompleteReceiver
import app.device.PlatformCallHandler
import app.cert.FileAccessPlugin
import network.NetworkInfoPlugin
import notification.NotificationPlugin
import packageinfo.PackageInfoPlugin
import deviceinfo.DeviceInfoPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale

class MainActivity : FlutterActivity() {
    var downloadReceiver: DownloadCompleteReceiver? = null
    /**
     * Holds -1 until the first enqueue; each new download overwrites it, so only the latest
     * request id is kept.
     */
    var downloadId: Long = -1L
    var pendingApkFile: File? = null
    var pluginsInstalled = false
    /**
     * Held open until onRequestPermissionsResult answers it once with the refreshed state and
     * clears it.
     */
    var pendingPermissionResult: MethodChannel.Result? = null

    companion object {
        private const val MAX_SYSTEM_PERMISSION_REQUESTS = 2
        const val INSTALLED_APPS_PERMISSION_REQUEST = 4601

        /**
         * A plugin whose registration throws is skipped, so the remaining plugins in the same
         * setup still get added.
         */
        @Suppress("SwallowedException")
        private fun FlutterEngine.addPluginSafely(plugin: FlutterPlugin): Unit = 
            try { 
                plugins.add(plugin) 
            } catch (e: Exception) {
            }
    }

    fun applyAppTitle() {
        // Falls back to the literal title when the resource string is blank after trimming.
        val appTitle = getString(R.string.app_name).trim().ifEmpty { "爱坤美化助手" }
        title = appTitle
        setTaskDescription(ActivityManager.TaskDescription(appTitle))
    }

    /**
     * Download update package to Downloads directory
     */
    fun startUpdateDownload(url: String): Boolean {
        val uri = android.net.Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "https" && scheme != "http") return false

        // getExternalFilesDir returns null when shared storage is unavailable, which aborts the
        // download with false.
        val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return false
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // The millisecond timestamp gives each download its own file, so a new update never
        // overwrites an earlier APK.
        val apkFile = File(downloadDir, "fanhua_update_${System.currentTimeMillis()}.apk")
        pendingApkFile = apkFile

        val request = DownloadManager.Request(uri)
            .setTitle("正在下载更新包")
            .setDescription("下载完成后将打开安装界面")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(android.net.Uri.fromFile(apkFile))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        downloadId = downloadManager.enqueue(request)

        // The receiver is created and registered only once and reused by later downloads;
        // onDestroy clears it, so registration can happen again afterwards.
        if (downloadReceiver == null) {
            downloadReceiver = DownloadCompleteReceiver(this)
            val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // Android 13+ 需要明确声明接收器是否为系统广播
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.register(this, downloadReceiver!!, intentFilter)
            } else {
                registerReceiver(downloadReceiver, intentFilter)
            }
        }

        Toast.makeText(this, "更新包已开始下载", Toast.LENGTH_SHORT).show()
        return true
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Core plugins are registered unconditionally, before the privacy check below.
        flutterEngine.addPluginSafely(com.github.dart_lang.jni.JniPlugin())
        flutterEngine.addPluginSafely(com.github.dart_lang.jni_flutter.JniFlutterPlugin())
        flutterEngine.addPluginSafely(NetworkInfoPlugin())
        flutterEngine.addPluginSafely(SharedPrefsPlugin())
        flutterEngine.addPluginSafely(FileAccessPlugin())

        // Only install consent-gated SDK plugins when user already agreed
        val prefs = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The shared_preferences plugin stores Dart-side values in this file with a "flutter." key
        // prefix, so this reads the consent flag set from Dart.
        if (prefs.getBoolean("flutter.privacy_consent_agreed", false)) {
            installPlugins(flutterEngine)
        }

        refreshWindowDecor()

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "fanhua/app_control"
        ).setMethodCallHandler(
            PlatformCallHandler(this, flutterEngine)
        )
    }

    /**
     * Install consent-gated third-party plugins (must only be called after privacy consent).
     */
    fun installPlugins(engine: FlutterEngine) {
        // The flag makes repeated calls no-ops; it is set even when an individual plugin failed to
        // add, because failures are swallowed.
        if (pluginsInstalled) return
        engine.addPluginSafely(NotificationPlugin())
        engine.addPluginSafely(PackageInfoPlugin())
        engine.addPluginSafely(DeviceInfoPlugin())
        engine.addPluginSafely(com.umeng.umeng_common_sdk.UmengCommonSdkPlugin())
        pluginsInstalled = true
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        refreshWindowDecor()
    }

    override fun onResume() {
        super.onResume()
        refreshWindowDecor()
    }

    /**
     * Refresh window decoration, re-applying the app title first.
     */
    fun refreshWindowDecor() {
        // Called from onCreate, onResume and engine setup, so the title and task description are
        // reapplied each time.
        applyAppTitle()

        // Invalidates the decor view three times, on the next frame and again after 500 and 1500
        // ms.
        window.decorView.post {
            window.decorView.invalidate()
        }
        
        window.decorView.postDelayed({
            window.decorView.invalidate()
        }, 500)
        
        window.decorView.postDelayed({
            window.decorView.invalidate()
        }, 1500)
    }

    fun readBatteryTemperature(): Double? {
        // A null receiver makes this return the sticky battery broadcast without registering
        // anything.
        val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val temperatureTenths = batteryStatus?.getIntExtra("temperature", Int.MIN_VALUE)
        if (temperatureTenths != null && temperatureTenths != Int.MIN_VALUE) {
            // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
            return temperatureTenths / 10.0
        }

        // Fall back to the first plausible thermal zone reading
        val thermalZones = File("/sys/class/thermal").listFiles() ?: return null
        // Zone files report millidegrees, so 45000 becomes 45.0; unreadable or non-numeric zones
        // are skipped, and the first reading within 0–100 is returned, or null if none is.
        return thermalZones
            .asSequence()
            .filter { zone -> zone.name.startsWith("thermal_zone") }
            .mapNotNull { zone ->
                runCatching { File(zone, "temp").readText().trim().toDouble() / 1000.0 }.getOrNull()
            }
            .firstOrNull { temp -> temp in 0.0..100.0 }
    }

    override fun onDestroy() {
        downloadReceiver?.let {
            // Unregistering is wrapped so an already-unregistered receiver does not throw during
            // teardown.
            runCatching { unregisterReceiver(it) }
        }
        downloadReceiver = null
        super.onDestroy()
    }

    /**
     * Report the state of the vendor GET_INSTALLED_APPS permission.
     */
    fun getInstalledAppsPermissionState(): Map<String, Any> {
        val permissionName = "com.android.permission.GET_INSTALLED_APPS"
        val permissionInfo = try {
            packageManager.getPermissionInfo(permissionName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

        // The permission counts as available only when the device defines it and its base
        // protection level is dangerous, meaning it needs a runtime grant.
        val vendorPermissionAvailable = permissionInfo != null &&
            (permissionInfo.protectionLevel and android.content.pm.PermissionInfo.PROTECTION_MASK_BASE) ==
            android.content.pm.PermissionInfo.PROTECTION_DANGEROUS
        val vendorPermissionGranted = vendorPermissionAvailable && ContextCompat.checkSelfPermission(
            this,
            permissionName
        ) == PackageManager.PERMISSION_GRANTED

        // If permission is defined but NOT granted, we may request it via system dialog
        if (vendorPermissionAvailable && !vendorPermissionGranted) {
            val requestCount = getSharedPreferences("installed_apps_permission", Context.MODE_PRIVATE)
                .getInt("system_request_count", 0)
            // The first request is always allowed; a second needs the system to still offer a
            // rationale. For example, count 1 with no rationale gives "blocked", and count 2
            // always does.
            val canRequest = requestCount < MAX_SYSTEM_PERMISSION_REQUESTS &&
                (requestCount == 0 || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissionName
                ))
            val status = if (canRequest) {
                "needs_system_permission"
            } else {
                "blocked"
            }
            // Returns early, so the counter is kept only while the permission is available and
            // denied.
            return buildPermissionStatusMap(status, canRequest, vendorPermissionAvailable, vendorPermissionGranted)
        }

        // Reset request count if permission is granted or not applicable
        getSharedPreferences("installed_apps_permission", Context.MODE_PRIVATE)
            .edit()
            .putInt("system_request_count", 0)
            .apply()

        // Also reached when the permission is not defined; the map still says "granted", and
        // vendorPermissionAvailable false tells the two cases apart.
        return buildPermissionStatusMap(
            "granted",
            false,
            vendorPermissionAvailable,
            vendorPermissionGranted
        )
    }

    fun buildPermissionStatusMap(
        status: String,
        canRequest: Boolean,
        vendorAvailable: Boolean,
        vendorGranted: Boolean
    ): Map<String, Any> {
        // Reads the counter again, so the map shows the value after any reset above.
        val systemRequestCount = getSharedPreferences("installed_apps_permission", Context.MODE_PRIVATE)
            .getInt("system_request_count", 0)
        return mapOf(
            "status" to status,
            "canRequest" to canRequest,
            "vendorPermissionAvailable" to vendorAvailable,
            "vendorPermissionGranted" to vendorGranted,
            "systemRequestCount" to systemRequestCount
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass alone.
        if (requestCode != INSTALLED_APPS_PERMISSION_REQUEST) return

        // An empty result array, as when the request is interrupted, counts as a denial and raises
        // the counter.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        val prefs = getSharedPreferences("installed_apps_permission", Context.MODE_PRIVATE)
        if (granted) {
            prefs.edit().putInt("system_request_count", 0).apply()
        } else {
            val requestCount = prefs.getInt("system_request_count", 0)
            prefs.edit().putInt("system_request_count", requestCount + 1).apply()
        }

        // Recomputes the state from the updated counter, so two denials in a row make later
        // queries report "blocked".
        pendingPermissionResult?.success(getInstalledAppsPermissionState())
        pendingPermissionResult = null
    }

}
