package website.jasim_pos.wadeh

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import org.json.JSONObject

/**
 * JS bridge for app updates. Two channels:
 *
 *  • Play channel (isPlay == true):
 *      - `supportsPlayInAppUpdate()` → true when Play Core is available
 *      - `checkPlayUpdate()`         → queries Play Core for an available update.
 *        Result fires a `wadeh:play-update-status` event with the JSON payload.
 *      - `startPlayUpdate(immediate)` → launches the system Play update flow.
 *        Progress events fire on `wadeh:play-update-progress`.
 *      - `completePlayUpdate()`      → calls completeUpdate() to install a flexible
 *        update once status is DOWNLOADED.
 *
 *  • Other channel (isPlay == false):
 *      - `supportsPlayInAppUpdate()` → false
 *      - `openDownloadUrl(url)`      → opens an http(s) URL in the system browser.
 *
 * Results are delivered to the page as window-level CustomEvents.
 */
class AppUpdateBridge(
    private val activity: Activity,
    private val webView: WebView,
) {
    /** Whether the Play in-app update channel is used. */
    private val isPlay: Boolean = false
    /**
     * isPlay is fixed at false, so manager is always null and every Play method returns at its
     * null check. When enabled, a factory failure also leaves it null.
     */
    private val manager: AppUpdateManager? = if (isPlay) {
        try { AppUpdateManagerFactory.create(activity) } catch (_: Throwable) { null }
    } else null

    /** Cached info to avoid a second round trip when the user taps Update. */
    @Volatile private var cachedInfo: AppUpdateInfo? = null

    /** Listener for flexible-update lifecycle (download progress, downloaded). */
    private val installListener: InstallStateUpdatedListener =
        InstallStateUpdatedListener { state ->
            val progressJson = JSONObject()
                .put("status", when (state.installStatus()) {
                    InstallStatus.PENDING -> "pending"
                    InstallStatus.DOWNLOADING -> "downloading"
                    InstallStatus.DOWNLOADED -> "downloaded"
                    InstallStatus.INSTALLING -> "installing"
                    InstallStatus.INSTALLED -> "installed"
                    InstallStatus.FAILED -> "failed"
                    InstallStatus.CANCELED -> "canceled"
                    else -> "unknown"
                })
                .put("bytesDownloaded", state.bytesDownloaded())
                .put("totalBytesToDownload", state.totalBytesToDownload())
            // This fires on every install state change, so the page receives repeated progress
            // events during a download.
            emit(PROGRESS_EVENT, progressJson.toString())
        }

    init {
        if (isPlay) {
            try { manager?.registerListener(installListener) } catch (_: Throwable) {}
        }
    }

    /* ---------------------------  exposed to JS  ------------------------- */

    @JavascriptInterface
    fun supportsPlayInAppUpdate(): Boolean = isPlay && manager != null

    /** Queries Play for update info and emits it as a status event. */
    @JavascriptInterface
    fun checkPlayUpdate() {
        val mgr = manager ?: return
        mgr.appUpdateInfo
            .addOnSuccessListener { info ->
                cachedInfo = info
                // stalenessDays is -1 when Play reports no staleness value.
                val json = JSONObject()
                    .put("available", info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                    .put("downloaded", info.installStatus() == InstallStatus.DOWNLOADED)
                    .put("availableVersionCode", info.availableVersionCode())
                    .put("flexibleAllowed", info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                    .put("immediateAllowed", info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                    .put("stalenessDays", info.clientVersionStalenessDays() ?: -1)
                emit(STATUS_EVENT, json.toString())
            }
            .addOnFailureListener { err ->
                Log.w(TAG, "Play appUpdateInfo check failed", err)
            }
    }

    /**
     * Start the update flow. `immediate=true` uses the immediate flow when allowed;
     * otherwise the flexible flow is used if allowed, falling back to immediate.
     * Returns true if the flow was scheduled, false otherwise.
     */
    @JavascriptInterface
    fun startPlayUpdate(immediate: Boolean): Boolean {
        val mgr = manager ?: return false
        val info = cachedInfo
        // With no cached info, this starts a fresh check and reports false. The page should call
        // again after the status event, which fills the cache.
        if (info == null) { checkPlayUpdate(); return false }

        // Order matters: immediate is used only when asked for and allowed. Otherwise flexible is
        // preferred, and immediate is the fallback even when not asked for.
        val type = when {
            immediate && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)               -> AppUpdateType.FLEXIBLE
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)              -> AppUpdateType.IMMEDIATE
            else -> return false
        }
        // True means the flow was posted to the UI thread, not that it started. Failures inside
        // the posted block are only logged.
        return try {
            // JavascriptInterface methods run on a WebView background thread, while the Play flow
            // and startActivity must run on the UI thread.
            activity.runOnUiThread {
                try {
                    mgr.startUpdateFlowForResult(
                        info, activity, AppUpdateOptions.newBuilder(type).build(), UPDATE_REQUEST_CODE,
                    )
                } catch (t: Throwable) { Log.w(TAG, "startUpdateFlowForResult failed", t) }
            }
            true
        } catch (t: Throwable) {
            Log.w(TAG, "startPlayUpdate exception", t); false
        }
    }

    /** Install a flexible update after DOWNLOADED. */
    @JavascriptInterface
    fun completePlayUpdate() {
        val mgr = manager ?: return
        activity.runOnUiThread { try { mgr.completeUpdate() } catch (_: Throwable) {} }
    }

    /** Non-Play channel: open an http(s) download URL in the browser. */
    @JavascriptInterface
    fun openDownloadUrl(url: String): Boolean {
        if (isPlay) return false
        // Every other scheme is rejected, so only web URLs reach ACTION_VIEW. The prefix check is
        // case-sensitive.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false
        return try {
            activity.runOnUiThread {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
            true
        } catch (t: Throwable) { Log.w(TAG, "openDownloadUrl failed", t); false }
    }

    /** Refreshes cached info; re-emits a downloaded update or resumes an immediate update in progress. */
    fun onResume() {
        val mgr = manager ?: return
        mgr.appUpdateInfo.addOnSuccessListener { info ->
            cachedInfo = info
            // A flexible download that finished while the app was paused is announced again, so
            // the page can offer completePlayUpdate.
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                emit(PROGRESS_EVENT, JSONObject().put("status", "downloaded").toString())
            } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // An immediate update still in progress is relaunched with the cached info. A
                // failure here is dropped without logging.
                try {
                    mgr.startUpdateFlowForResult(
                        info, activity, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build(), UPDATE_REQUEST_CODE,
                    )
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * This pairs with the registration in init. Call it when the activity goes away so the
     * listener stops emitting into this WebView.
     */
    fun destroy() {
        if (isPlay) {
            try { manager?.unregisterListener(installListener) } catch (_: Throwable) {}
        }
    }

    /* ------------------------------ helpers ------------------------------ */

    private fun emit(eventName: String, jsonPayload: String) {
        // The payload is spliced in as a raw object literal, so it must be JSONObject output.
        // eventName comes only from the constants below.
        val js = "window.dispatchEvent(new CustomEvent('$eventName', { detail: $jsonPayload }))"
        activity.runOnUiThread {
            try { webView.evaluateJavascript(js, null) } catch (_: Throwable) {}
        }
    }

    companion object {
        private const val TAG = "WadehUpdate"
        /**
         * This code tags the update flow's result when it is delivered back to the activity.
         */
        private const val UPDATE_REQUEST_CODE = 7201
        private const val STATUS_EVENT = "wadeh:play-update-status"
        private const val PROGRESS_EVENT = "wadeh:play-update-progress"
    }
}
