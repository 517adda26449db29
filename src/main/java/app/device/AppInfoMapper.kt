/*
 * Acts as one function object whose behaviour is chosen by kind, with the other two fields cast to
 * whatever that kind needs. The installed-apps handler uses kind 0 as a filter over
 * ApplicationInfo entries, and kind 1, built through the secondary constructor, as a mapper to
 * name, package and icon maps. Any other kind treats value as an M and settles the JsPromptResult
 * held in the packageManager field.
 */
package app.device

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.JsPromptResult

import app.cert.M

import com.meltanor.akmhzs.MainActivity

import java.io.ByteArrayOutputStream

class AppInfoMapper(
    @JvmField val kind: Int,
    @JvmField val activity: Any?,
    @JvmField val packageManager: Any?
) : (Any?) -> Any? {
    /**
     * Fixes kind to 1, the label-and-icon mapper, and swaps the argument order into the primary
     * constructor.
     */
    constructor(packageManager: PackageManager, activity: MainActivity) : this(1, activity, packageManager)

    override fun invoke(value: Any?): Any? {
        when (kind) {
            // Keeps launchable, non-system apps other than this one.
            0 -> {
                val applicationInfo = value as ApplicationInfo
                // All three checks must pass. The system test masks FLAG_SYSTEM out of flags, so
                // an app with that bit set is dropped even if it has a launch intent.
                return applicationInfo.packageName != (activity as MainActivity).packageName &&
                    (packageManager as PackageManager).getLaunchIntentForPackage(
                        applicationInfo.packageName
                    ) != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
            }
            1 -> {
                val applicationInfo = value as ApplicationInfo
                val packageManager = this.packageManager as PackageManager
                val appName = applicationInfo.loadLabel(packageManager)
                    ?.toString()
                    ?.trim()
                    .orEmpty()
                // Returning null lets mapNotNull in the caller drop apps whose label is missing or
                // only whitespace.
                if (appName.isEmpty()) return null

                val icon = applicationInfo.loadIcon(packageManager)
                // Renders the icon as a PNG of at most 192 px per side.
                val iconBytes = try {
                    // A 512 by 384 icon gives 192. An icon reporting -1 for both sides falls back
                    // to 1, so createBitmap never gets a zero size.
                    val size = maxOf(icon.intrinsicWidth, icon.intrinsicHeight, 1).coerceAtMost(192)
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    icon.setBounds(0, 0, size, size)
                    icon.draw(canvas)
                    ByteArrayOutputStream().use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        bitmap.recycle()
                        stream.toByteArray()
                    }
                } catch (error: Exception) {
                    // Any rendering failure keeps the app in the list with an empty icon array
                    // instead of dropping it.
                    null
                }

                return hashMapOf(
                    "packageName" to applicationInfo.packageName,
                    "name" to appName,
                    "icon" to (iconBytes ?: ByteArray(0))
                )
            }
            // Answers a JavaScript prompt with the returned text, or cancels it.
            else -> {
                val response = value as M
                if (response.d) {
                    K1.c.c(response.c!!)
                } else {
                    val promptText = response.b as String?
                    val promptResult = packageManager as JsPromptResult
                    if (promptText != null) {
                        promptResult.confirm(promptText)
                    } else {
                        promptResult.cancel()
                    }
                }
                return null
            }
        }
    }
}
