/*
 * Serves a Flutter method channel for the main activity, dispatching on the method name. The
 * methods cover permission checks, device and memory status, update download, external links,
 * analytics setup and the installed-apps list, and each answers through the given Result. The same
 * object is also a consumer that passes split info lists, together with both fields, to the
 * embedding compat layer, which is why the fields are typed Any? and cast per use. A permission
 * request leaves its Result in the activity's pendingPermissionResult instead of answering it
 * here, and a second request is refused while one is stored.
 */
package app.device

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import androidx.window.extensions.core.util.function.Consumer

import com.meltanor.akmhzs.MainActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PlatformCallHandler(
    @JvmField val activity: Any?,
    @JvmField val flutterEngine: Any?
) : MethodChannel.MethodCallHandler, Consumer<Any?> {
    // Forwards split info updates to the embedding callback.
    override fun accept(value: Any?) {
        val splitInfos = value as List<*>?
        EmbeddingCompat.a(
            activity as EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            flutterEngine as EmbeddingCompat,
            splitInfos
        )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The cast comes before dispatch, so a handler built with any other activity type throws
        // ClassCastException on every call, including unknown methods.
        val mainActivity = activity as MainActivity
        when (call.method) {
            "getInstalledAppsAccessState" -> result.success(mainActivity.getInstalledAppsPermissionState())
            "openInstalledAppsSettings" -> {
                result.success(
                    try {
                        // startActivity throws ActivityNotFoundException when nothing handles the
                        // intent, which the catch turns into false.
                        mainActivity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:${mainActivity.packageName}")
                            )
                        )
                        true
                    } catch (error: Exception) {
                        false
                    }
                )
            }
            "requestInstalledAppsAccess" -> {
                val state = mainActivity.getInstalledAppsPermissionState()
                // Order matters: a granted state, or one that cannot be requested, is returned as
                // it is before the in-progress check, so those calls never fail with the busy
                // error.
                when {
                    state["status"] == "granted" -> result.success(state)
                    state["canRequest"] != true -> result.success(state)
                    mainActivity.pendingPermissionResult != null -> result.error(
                        "permission_request_in_progress",
                        "An installed apps permission request is already in progress.",
                        null
                    )

                    else -> {
                        // The Result is stored before the request so the permission outcome can
                        // reach it later. This branch does not answer it itself.
                        mainActivity.pendingPermissionResult = result
                        try {
                            ActivityCompat.requestPermissions(
                                mainActivity,
                                arrayOf("com.android.permission.GET_INSTALLED_APPS"),
                                MainActivity.INSTALLED_APPS_PERMISSION_REQUEST
                            )
                        } catch (error: Exception) {
                            // Clearing the stored Result on failure lets the next request proceed,
                            // and the caller gets a blocked status map instead of an error.
                            mainActivity.pendingPermissionResult = null
                            result.success(
                                mainActivity.buildPermissionStatusMap(
                                    "blocked",
                                    false,
                                    true,
                                    false
                                )
                            )
                        }
                    }
                }
            }
            "getDeviceTemperature" -> result.success(mainActivity.readBatteryTemperature())
            "getDeviceRealtimeStatus" -> {
                val memInfo = ActivityManager.MemoryInfo()
                (mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getMemoryInfo(memInfo)
                // Example: a totalMem of 8,589,934,592 bytes gives 8.0 GB, and with 2,147,483,648
                // bytes available the used figure is 6.0.
                val bytesToGb = 1024.0 * 1024.0 * 1024.0
                val totalMemoryGb = memInfo.totalMem / bytesToGb
                val usedMemoryGb = (memInfo.totalMem - memInfo.availMem) / bytesToGb
                val connectivityManager = mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = connectivityManager.activeNetwork
                    ?.let(connectivityManager::getNetworkCapabilities)
                // A validated network reports 稳定, one with only internet capability reports 已连接,
                // and no active network or neither capability gives 未连接.
                val networkStatus = when {
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true -> "稳定"
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true -> "已连接"
                    else -> "未连接"
                }
                val status = mutableMapOf<String, Any>(
                    "usedMemoryGb" to usedMemoryGb,
                    "totalMemoryGb" to totalMemoryGb,
                    "networkStatus" to networkStatus
                )
                // temperatureC is added only when a reading exists, so Flutter may receive the map
                // without that key.
                mainActivity.readBatteryTemperature()?.let { temperature ->
                    status["temperatureC"] = temperature
                }
                result.success(
                    status
                )
            }
            "getDeviceInfo" -> {
                result.success(
                    mapOf(
                        "model" to Build.MODEL,
                        "osVersion" to "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
                        "connectionType" to "本机设备"
                    )
                )
            }
            "getAppBuildNumber" -> {
                result.success("15")
            }
            "prepareUmengAnalyticsInitialization" -> {
                // Reads the consent flag from the store used by the Flutter shared_preferences
                // plugin, whose keys carry the flutter. prefix. A missing key counts as not
                // agreed.
                if (!mainActivity.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    ).getBoolean(
                        "flutter.privacy_consent_agreed",
                        false
                    )
                ) {
                    result.error(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null
                    )
                } else {
                    // Plugins are installed on the engine before analytics is initialised, and
                    // only after consent.
                    mainActivity.installPlugins(flutterEngine as FlutterEngine)
                    UmengInitializer.initialize(mainActivity)
                    result.success(null)
                }
            }
            "downloadUpdatePackage" -> {
                // A missing or blank url answers false without starting anything.
                val downloadUrl = call.argument<String>("url")?.trim().orEmpty()
                if (downloadUrl.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        // Whatever startUpdateDownload returns is passed straight back. Exceptions
                        // become a download_update_failed error carrying the message.
                        result.success(mainActivity.startUpdateDownload(downloadUrl))
                    } catch (error: Exception) {
                        result.error(
                            "download_update_failed",
                            error.message,
                            null
                        )
                    }
                }
            }
            "openExternalUrl" -> {
                val externalUrl = call.argument<String>("url")?.trim().orEmpty()
                if (externalUrl.isEmpty()) {
                    result.success(false)
                } else {
                    try {
                        mainActivity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl))
                        )
                        result.success(true)
                    } catch (error: Exception) {
                        result.success(false)
                    }
                }
            }
            "getInstalledApps" -> {
                val packageManager = mainActivity.packageManager
                // Kind 0 keeps launchable user apps. The secondary constructor below builds the
                // kind 1 mapper, which returns null for unnamed apps, and mapNotNull drops those.
                val launchableAppFilter = AppInfoMapper(0, mainActivity, packageManager)
                val apps = packageManager
                    .getInstalledApplications(PackageManager.GET_META_DATA)
                    .asSequence()
                    .filter { launchableAppFilter(it) as Boolean }
                    .mapNotNull(AppInfoMapper(packageManager, mainActivity))
                    .sortedBy { (it as Map<*, *>)["name"] as String }
                    .toList()
                result.success(apps)
            }
            else -> result.notImplemented()
        }
    }
}
