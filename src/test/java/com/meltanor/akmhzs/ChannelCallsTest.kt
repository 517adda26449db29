/*
 * Sends each fanhua/app_control method through the activity's channel handler and checks the
 * reply, with Robolectric shadows setting the platform state that each call reads. State that must
 * exist at launch, such as consent, permissions, packages and sticky broadcasts, is arranged
 * before startApp. Downloads take two steps: a send that enqueues the request, then
 * finishDownload, which completes it.
 */
package com.meltanor.akmhzs

import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChannelCallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This permission counts as available only after defineVendorPermission registers it with the
     * package manager.
     */
    private val permission = "com.android.permission.GET_INSTALLED_APPS"

    /**
     * Builds the expected reply of the access methods, where systemRequestCount counts the system
     * prompts denied so far.
     */
    private fun state(status: String, canRequest: Boolean, available: Boolean, granted: Boolean, count: Int) = mapOf(
        "status" to status,
        "canRequest" to canRequest,
        "vendorPermissionAvailable" to available,
        "vendorPermissionGranted" to granted,
        "systemRequestCount" to count
    )

    /**
     * Dangerous protection makes the permission requestable at runtime; without this call the
     * state reads as granted but unavailable.
     */
    private fun defineVendorPermission() = shadowOf(app.packageManager).addPermissionInfo(
        PermissionInfo().apply { name = permission; protectionLevel = PermissionInfo.PROTECTION_DANGEROUS }
    )

    /**
     * Sets the status on the request the activity enqueued, found by downloadId, and broadcasts
     * completion with that id. It then idles the main looper so that the receiver has run before
     * the caller asserts.
     */
    private fun finishDownload(activity: MainActivity, status: Int) {
        val downloadManager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        shadowOf(shadowOf(downloadManager).getRequest(activity.downloadId)).setStatus(status)
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, activity.downloadId)
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installedAppsAccessStateFollowsTheVendorPermission() {
        val activity = startApp()
        assertEquals(state("granted", false, false, false, 0), activity.send("getInstalledAppsAccessState").value)
        defineVendorPermission()
        assertEquals(state("needs_system_permission", true, true, false, 0), activity.send("getInstalledAppsAccessState").value)
    }

    @Test
    fun requestInstalledAppsAccessAsksTheSystemAndCountsDenialsUntilBlocked() {
        // The rationale stays showable throughout, so the blocked state below comes after two
        // denials even with that flag set.
        defineVendorPermission()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        val activity = startApp()
        for (denials in 1..2) {
            // The first request waits while the prompt is open, and a second one in that window is
            // refused with permission_request_in_progress instead of opening a second prompt.
            val pending = activity.send("requestInstalledAppsAccess")
            assertEquals("permission_request_in_progress", activity.send("requestInstalledAppsAccess").errorCode)
            // The runtime request goes out as an activity started for result, so a denial is fed
            // back as that result with the platform's permission names and results extras. Only
            // then does the pending reply arrive.
            shadowOf(activity).receiveResult(
                shadowOf(activity).nextStartedActivityForResult.intent,
                Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
            )
            assertEquals(denials, (pending.value as Map<*, *>)["systemRequestCount"])
        }
        assertEquals(state("blocked", false, true, false, 2), activity.send("requestInstalledAppsAccess").value)

        // Granting the permission resets the count to 0 and the reply to granted.
        shadowOf(app).grantPermissions(permission)
        assertEquals(state("granted", false, true, true, 0), activity.send("requestInstalledAppsAccess").value)
    }

    @Test
    fun openInstalledAppsSettingsOpensThisAppsDetails() {
        val activity = startApp()
        assertEquals(true, activity.send("openInstalledAppsSettings").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:com.meltanor.akmhzs", intent.dataString)
    }

    @Test
    fun deviceTemperatureComesFromTheBatteryInDegrees() {
        // The broadcast is sticky, so it is in place before launch. Its temperature extra is in
        // tenths of a degree, so 352 becomes 35.2.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 352))
        assertEquals(35.2, startApp().send("getDeviceTemperature").value)
    }

    @Test
    fun deviceRealtimeStatusGivesMemoryNetworkAndTemperature() {
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // 8 GiB total and 2 GiB free give usedMemoryGb 6.0 and totalMemoryGb 8.0: used memory
            // is total minus available, in units of 2^30 bytes.
            totalMem = 8L shl 30
            availMem = 2L shl 30
        })
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 300))
        val activity = startApp()
        val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        fun networkStatus(vararg capabilities: Int): Any? {
            val networkCapabilities = ShadowNetworkCapabilities.newInstance()
            capabilities.forEach { shadowOf(networkCapabilities).addCapability(it) }
            shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, networkCapabilities)
            return (activity.send("getDeviceRealtimeStatus").value as Map<*, *>)["networkStatus"]
        }

        // Internet plus validated gives the first label, internet alone the second, and no
        // capabilities the third. The full map is checked while the first label holds, with 300
        // read as 30.0 degrees.
        assertEquals("稳定", networkStatus(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        assertEquals(
            mapOf("usedMemoryGb" to 6.0, "totalMemoryGb" to 8.0, "networkStatus" to "稳定", "temperatureC" to 30.0),
            activity.send("getDeviceRealtimeStatus").value
        )
        assertEquals("已连接", networkStatus(NetworkCapabilities.NET_CAPABILITY_INTERNET))
        assertEquals("未连接", networkStatus())
    }

    @Test
    fun deviceInfoAndBuildNumber() {
        val activity = startApp()
        assertEquals(
            mapOf("model" to "robolectric", "osVersion" to "Android 15", "connectionType" to "本机设备"),
            activity.send("getDeviceInfo").value
        )
        assertEquals("15", activity.send("getAppBuildNumber").value)
    }

    @Test
    fun umengAnalyticsWaitsForPrivacyConsentThenAddsPluginsOnce() {
        val activity = startApp()
        assertEquals("privacy_not_agreed", activity.send("prepareUmengAnalyticsInitialization").errorCode)

        agreeToPrivacy()
        // Both calls succeed, yet the analytics plugin is added only once, and 5 base plus 4
        // consent plugins make 9. preInit receives the application context, not the activity.
        repeat(2) { assertEquals("success: null", activity.send("prepareUmengAnalyticsInitialization").text) }
        assertEquals(1, activity.flutterEngine!!.plugins.added.count { it.javaClass.simpleName == "UmengCommonSdkPlugin" })
        assertEquals(9, activity.flutterEngine!!.plugins.added.size)
        assertSame(app, UMConfigure.preInitContext)
    }

    @Test
    fun downloadedUpdateGoesToUnknownSourcesSettingsThenToTheInstaller() {
        val activity = startApp()
        // A URL with spaces around it is still accepted, so it is trimmed before use.
        assertEquals(true, activity.send("downloadUpdatePackage", " https://example.com/update.apk ").value)
        activity.pendingApkFile!!.writeText("apk")

        // Installs from unknown sources are not yet allowed, so a successful download opens that
        // settings screen rather than the installer.
        finishDownload(activity, DownloadManager.STATUS_SUCCESSFUL)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The same id completes again once installs are allowed, so the pending download outlives
        // the first completion.
        finishDownload(activity, DownloadManager.STATUS_SUCCESSFUL)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI under the downloads path, with the
        // package-archive MIME type.
        assertEquals(
            "content://com.example.app.update.fileprovider/downloads/${activity.pendingApkFile!!.name}",
            install.dataString
        )
    }

    @Test
    fun openExternalUrlOpensIt() {
        val activity = startApp()
        assertEquals(true, activity.send("openExternalUrl", "https://example.org/help").value)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/help", intent.dataString)
    }

    @Test
    fun installedAppsAreLaunchableUserAppsSortedByName() {
        val packageManager = shadowOf(app.packageManager)
        // launchable adds a main activity in the launcher category, and system sets FLAG_SYSTEM on
        // the application.
        fun install(packageName: String, label: String, launchable: Boolean = true, system: Boolean = false) {
            packageManager.installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply {
                    this.packageName = packageName
                    nonLocalizedLabel = label
                    if (system) flags = ApplicationInfo.FLAG_SYSTEM
                }
            })
            if (launchable) {
                val component = ComponentName(packageName, "$packageName.Main")
                packageManager.addActivityIfNotPresent(component)
                packageManager.addIntentFilterForActivity(
                    component,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
                )
            }
        }
        // The system app, the app without a launcher activity and the app with a blank label are
        // all expected to be left out.
        install("org.example.zeta", "Zeta")
        install("org.example.alpha", "Alpha")
        install("org.example.system", "System", system = true)
        install("org.example.service", "Service", launchable = false)
        install("org.example.blank", " ")

        val apps = startApp().send("getInstalledApps").value as List<*>
        // Alpha comes before Zeta even though it was installed after it, so the list is sorted by
        // name.
        assertEquals(
            listOf("org.example.alpha" to "Alpha", "org.example.zeta" to "Zeta"),
            apps.map { (it as Map<*, *>)["packageName"] to it["name"] }
        )
        val icon = (apps[0] as Map<*, *>)["icon"] as ByteArray
        // The bytes start with the PNG signature, so the icons are PNG-encoded.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), icon.copyOf(4))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method answers notImplemented rather than an error.
        assertEquals("not implemented", startApp().send("getBatteryLevel").text)
    }

    @Test
    fun badUrlsFailedDownloadsAndUnopenableTargetsAnswerFalseOrToast() {
        val activity = startApp()
        // An empty URL and an ftp URL are both refused with false, and so is a blank URL passed to
        // openExternalUrl.
        for (url in listOf("", "ftp://example.com/update.apk")) {
            assertEquals(false, activity.send("downloadUpdatePackage", url).value)
        }
        assertEquals(false, activity.send("openExternalUrl", " ").value)

        activity.send("downloadUpdatePackage", "https://example.com/update.apk")
        // A failed download only shows a toast, and nothing is started.
        finishDownload(activity, DownloadManager.STATUS_FAILED)
        assertEquals("更新包下载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)

        // Robolectric now throws when no activity resolves an intent, so both open calls answer
        // false when nothing can handle them.
        shadowOf(app).checkActivities(true)
        assertEquals(false, activity.send("openExternalUrl", "https://example.org").value)
        assertEquals(false, activity.send("openInstalledAppsSettings").value)
    }
}
