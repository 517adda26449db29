/*
 * Starts MainActivity under Robolectric and checks what setup leaves in place: the fallback title,
 * the plugins added to the engine, the fanhua/app_control handler and the download receiver's
 * registration. Plugin lists are compared as simple class names in order, so both order and
 * duplicates count.
 */
package com.meltanor.akmhzs

import android.content.Context
import app.device.PlatformCallHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * These are added with or without consent, and consentPlugins follow them only once privacy
     * consent is stored.
     */
    private val basePlugins =
        listOf("JniPlugin", "JniFlutterPlugin", "NetworkInfoPlugin", "SharedPrefsPlugin", "FileAccessPlugin")
    private val consentPlugins =
        listOf("NotificationPlugin", "PackageInfoPlugin", "DeviceInfoPlugin", "UmengCommonSdkPlugin")

    private fun MainActivity.pluginNames() = flutterEngine!!.plugins.added.map { it.javaClass.simpleName }

    @Test
    fun startSetsFallbackTitleBasePluginsAndChannelHandler() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("爱坤美化助手", activity.title)
        assertEquals(basePlugins, activity.pluginNames())
        assertTrue(activity.flutterEngine!!.dartExecutor.binaryMessenger.handlers["fanhua/app_control"] is PlatformCallHandler)

        // The title comes back after pause and resume, so a title changed in between does not
        // stay.
        activity.title = "other"
        controller.pause().resume()
        assertEquals("爱坤美化助手", activity.title)
    }

    @Test
    fun consentStoredBeforeStartAddsConsentGatedPluginsOnce() {
        // Consent is stored before launch, so the prepare call made afterwards must not add the
        // consent plugins a second time.
        agreeToPrivacy()
        val activity = startApp()
        activity.send("prepareUmengAnalyticsInitialization")
        assertEquals(basePlugins + consentPlugins, activity.pluginNames())
    }

    @Test
    fun downloadReceiverIsRegisteredExportedUntilOnDestroy() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().send("downloadUpdatePackage", "https://example.com/app.apk")
        val receiver = controller.get().downloadReceiver
        fun registered() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .filter { it.broadcastReceiver === receiver }
        // Masks the flags so that only the exported bit is compared, and destroy must then
        // unregister this same receiver instance.
        assertEquals(Context.RECEIVER_EXPORTED, registered().single().flags and Context.RECEIVER_EXPORTED)
        controller.destroy()
        assertTrue(registered().isEmpty())
    }
}
