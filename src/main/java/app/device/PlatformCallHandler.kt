package app.device

import V0.k_2

import W0.l_2
import W0.m_2
import W0.n_2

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

class PlatformCallHandler(
    @JvmField val activity: Any?,
    @JvmField val ntpTimeSyncService: Any?
) : m_2, Consumer<Any?> {
    // Forwards split info updates to the embedding callback.
    override fun accept(value: Any?) {
        val splitInfos = value as List<*>?
        EmbeddingCompat.a(
            activity as EmbeddingInterfaceCompat.EmbeddingCallbackInterface,
            ntpTimeSyncService as EmbeddingCompat,
            splitInfos
        )
    }

    override fun onMethodCall(call: l_2, result: n_2) {
        val mainActivity = activity as MainActivity
        when (call.a) {
            "getInstalledAppsAccessState" -> (result as k_2).c(mainActivity.getInstalledAppsAccessState())
            "openInstalledAppsSettings" -> {
                (result as k_2).c(
                    try {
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
                val state = mainActivity.getInstalledAppsAccessState()
                when {
                    state["status"] == "granted" -> (result as k_2).c(state)
                    state["canRequest"] != true -> (result as k_2).c(state)
                    mainActivity.pendingPermissionResult != null -> (result as k_2).b(
                        "permission_request_in_progress",
                        "An installed apps permission request is already in progress.",
                        null
                    )

                    else -> {
                        val pendingResult = result as k_2
                        mainActivity.pendingPermissionResult = pendingResult
                        try {
                            ActivityCompat.requestPermissions(
                                mainActivity,
                                arrayOf("com.android.permission.GET_INSTALLED_APPS"),
                                4601
                            )
                        } catch (error: Exception) {
                            mainActivity.pendingPermissionResult = null
                            pendingResult.c(
                                mainActivity.createInstalledAppsAccessState(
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
            "getDeviceTemperature" -> (result as k_2).c(mainActivity.readDeviceTemperature())
            "getDeviceRealtimeStatus" -> {
                val memInfo = ActivityManager.MemoryInfo()
                (mainActivity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    .getMemoryInfo(memInfo)
                val bytesToGb = 1024.0 * 1024.0 * 1024.0
                val totalMemoryGb = memInfo.totalMem / bytesToGb
                val usedMemoryGb = (memInfo.totalMem - memInfo.availMem) / bytesToGb
                val connectivityManager = mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val capabilities = connectivityManager.activeNetwork
                    ?.let(connectivityManager::getNetworkCapabilities)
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
                mainActivity.readDeviceTemperature()?.let { temperature ->
                    status["temperatureC"] = temperature.toDouble()
                }
                (result as k_2).c(
                    status
                )
            }
            "getDeviceInfo" -> {
                (result as k_2).c(
                    mapOf(
                        "model" to Build.MODEL,
                        "osVersion" to "Android ${Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT}",
                        "connectionType" to "本机设备"
                    )
                )
            }
            "getAppBuildNumber" -> {
                val buildNumber = "15"
                (result as k_2).c(buildNumber)
            }
            "prepareUmengAnalyticsInitialization" -> {
                if (!mainActivity.getSharedPreferences(
                        "FlutterSharedPreferences",
                        Context.MODE_PRIVATE
                    ).getBoolean(
                        "flutter.privacy_consent_agreed",
                        false
                    )
                ) {
                    (result as k_2).b(
                        "privacy_not_agreed",
                        "Privacy consent is required before initializing Umeng.",
                        null
                    )
                } else {
                    mainActivity.prepareUmengAnalytics(ntpTimeSyncService as M0.c)
                    UmengInitializer.initialize(mainActivity)
                    (result as k_2).c(null)
                }
            }
            "downloadUpdatePackage" -> {
                val downloadUrl = (call.a("url") as String?)?.trim().orEmpty()
                if (downloadUrl.isEmpty()) {
                    (result as k_2).c(false)
                } else {
                    try {
                        (result as k_2).c(mainActivity.downloadUpdatePackage(downloadUrl))
                    } catch (error: Exception) {
                        (result as k_2).b(
                            "download_update_failed",
                            error.message,
                            null
                        )
                    }
                }
            }
            "openExternalUrl" -> {
                val externalUrl = (call.a("url") as String?)?.trim().orEmpty()
                if (externalUrl.isEmpty()) {
                    (result as k_2).c(false)
                } else {
                    try {
                        mainActivity.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl))
                        )
                        (result as k_2).c(true)
                    } catch (error: Exception) {
                        (result as k_2).c(false)
                    }
                }
            }
            "getInstalledApps" -> {
                val packageManager = mainActivity.packageManager
                val launchableAppFilter = AppInfoMapper(0, mainActivity, packageManager)
                val apps = packageManager
                    .getInstalledApplications(PackageManager.GET_META_DATA)
                    .asSequence()
                    .filter { launchableAppFilter(it) as Boolean }
                    .mapNotNull(AppInfoMapper(packageManager, mainActivity))
                    .sortedBy { (it as Map<*, *>)["name"] as String }
                    .toList()
                (result as k_2).c(apps)
            }
            else -> (result as k_2).a()
        }
    }
}
