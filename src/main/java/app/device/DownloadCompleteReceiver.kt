/*
 * Reacts to a download-complete broadcast for the update APK the activity started, and hands that
 * APK to the system installer. It ignores other download ids and checks the DownloadManager
 * status. It also needs the activity's pendingApkFile to exist. On Android O and later it first
 * sends the user to the unknown-sources settings when install permission is missing.
 */
package app.device

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import com.meltanor.akmhzs.MainActivity

class DownloadCompleteReceiver(
    @JvmField val activity: MainActivity
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)

        // A missing extra reads as -1 and, like any id other than the one stored on the activity,
        // is ignored.
        if (downloadId != activity.downloadId) {
            return
        }

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val isSuccessfulDownload = downloadManager.query(
            DownloadManager.Query().setFilterById(downloadId)
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                false
            } else {
                // A missing status column yields null, which never equals STATUS_SUCCESSFUL and so
                // counts as a failure, as does an empty cursor.
                val status = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    .takeIf { it >= 0 }
                    ?.let(cursor::getInt)

                status == DownloadManager.STATUS_SUCCESSFUL
            }
        }

        if (!isSuccessfulDownload) {
            Toast.makeText(context, "更新包下载失败，请稍后重试", Toast.LENGTH_SHORT).show()
            return
        }

        // Without a pending file the receiver returns silently, with no toast.
        val pendingApkFile = activity.pendingApkFile ?: return

        if (!pendingApkFile.exists()) {
            Toast.makeText(activity, "更新包不存在，请重新下载", Toast.LENGTH_SHORT).show()
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            ).apply {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            Toast.makeText(
                activity,
                "请允许安装未知来源应用后继续更新",
                Toast.LENGTH_LONG
            ).show()
            // Returns after opening settings, so the install intent is not sent on this broadcast.
            activity.startActivity(settingsIntent)
            return
        }

        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        val installUri = FileProvider.getUriForFile(
            activity,
            "com.example.app.update.fileprovider",
            pendingApkFile
        )

        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(installUri, "application/vnd.android.package-archive")
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            // Read permission on the content URI lets the installer open the APK file.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        activity.startActivity(installIntent)
    }
}
