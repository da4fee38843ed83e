/*
 * Checks a remote endpoint for a newer build of the running app, then walks the user through
 * downloading, validating and installing the APK with a chain of dialogs. Network and file work
 * runs on one background thread, and every view change is posted to the main thread. An activity
 * is marked in activeActivities from the moment an update is offered until the user leaves the
 * flow, so repeated check calls cannot stack dialogs. The flow runs check, showUpdateDialog,
 * downloadApk, validateDownloadedApk, then the permission and install steps, with retry dialogs
 * that loop back into the same steps. When force is set, no dialog can be dismissed without moving
 * the flow forward.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import okhttp3.Request

import org.json.JSONObject

/**
 * Process-wide singleton, so the executor, handler and activity marks are shared by every caller.
 */
object TvAppUpdateManager {
    private const val APK_MIME = "application/vnd.android.package-archive"

    /**
     * One daemon thread, so update checks and downloads queue behind each other and never run at
     * the same time; a pending download waits for an earlier check to finish.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "tv-app-update").apply { isDaemon = true }
    }
    /**
     * Handler used to move results from the worker thread onto the UI thread, and to schedule the
     * 500 ms polling steps.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Marks activities that currently own an update flow; weak keys let a destroyed activity drop
     * out even if clearActivity is never reached.
     */
    private val activeActivities = Collections.synchronizedMap(WeakHashMap<Activity, Boolean>())

    /**
     * Fetches the update descriptor in the background and shows the update dialog only when the
     * server reports an active build that differs from the installed one. showUpToDateToast gates
     * every toast here, the failure toasts as well as the up-to-date one.
     */
    fun check(activity: Activity, showUpToDateToast: Boolean = false) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Unlocked fast path only; the real test-and-set happens under the lock after the network
        // call.
        if (activeActivities[activity] == true) return

        executor.execute {
            try {
                val installed = TvAppUpdatePolicy.installed(activity)
                val requestUrl = TvAppUpdatePolicy.endpoint(activity)
                if (requestUrl.isBlank()) {
                    postToast(activity, showUpToDateToast, "Não foi possível verificar atualização")
                    return@execute
                }

                val request = Request.Builder()
                    .url(requestUrl)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .build()

                // A fresh client is built for each check with short timeouts; any non-2xx response
                // becomes an empty string and so takes the same failure path as an empty body.
                val responseText = AppHttpClientFactory.newBuilder(activity.applicationContext)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(45, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
                    .newCall(request)
                    .execute()
                    .use { response -> if (response.isSuccessful) response.body?.string().orEmpty() else "" }

                if (responseText.isBlank()) {
                    postToast(activity, showUpToDateToast, "Não foi possível verificar atualização")
                    return@execute
                }

                // Malformed JSON throws here and ends in the catch below, which shows the same
                // failure toast.
                val json = JSONObject(responseText)
                // All three conditions must hold; for example status "ok" with active missing
                // counts as up to date, because active defaults to false.
                val shouldOffer = json.optString("status") == "ok" &&
                    json.optBoolean("active", false) &&
                    TvAppUpdatePolicy.isMismatch(json, installed)

                if (!shouldOffer) {
                    postToast(activity, showUpToDateToast, "Aplicativo já está atualizado")
                    return@execute
                }

                // Synchronizing on the synchronizedMap uses the same monitor as its own methods,
                // so two concurrent checks cannot both claim the activity.
                synchronized(activeActivities) {
                    if (activeActivities[activity] == true) return@execute
                    activeActivities[activity] = true
                }

                // Blank values from the server fall back to the default texts as well, not only
                // missing keys.
                val title = json.optString("titulo", "Nova atualização disponível").takeIf { it.isNotBlank() } ?: "Nova atualização disponível"
                val message = json.optString("mensagem", "Baixe a nova versão para continuar com melhorias e correções.")
                    .takeIf { it.isNotBlank() }
                    ?: "Baixe a nova versão para continuar com melhorias e correções."
                val versionName = json.optString("version_name", "").trim()
                val versionCode = json.optLong("version_code", 0L)
                val apkUrl = json.optString("apk_url", "").trim()
                // A missing force key means the update is mandatory.
                val force = json.optBoolean("force", true)

                // The activity may have closed during the request; its mark is then released so a
                // later check on another instance is not affected.
                main.post {
                    if (activity.isFinishing || activity.isDestroyed) {
                        clearActivity(activity)
                        return@post
                    }
                    showUpdateDialog(activity, title, message, installed, versionName, versionCode, apkUrl, force)
                }
            } catch (_: Exception) {
                postToast(activity, showUpToDateToast, "Não foi possível verificar atualização")
            }
        }
    }

    /**
     * Builds the offer dialog. When force is true it cannot be cancelled and the exit button is
     * hidden, so the only way out is the update or close button.
     */
    private fun showUpdateDialog(
        activity: Activity,
        title: String,
        message: String,
        installed: TvAppUpdatePolicy.InstalledVersion,
        versionName: String,
        versionCode: Long,
        apkUrl: String,
        force: Boolean,
    ) {
        val dialog = createModernDialog(activity, R.layout.modal_update, cancelable = !force)
        val titleView = dialog.findViewById<TextView>(R.id.txtTitle)
        val messageView = dialog.findViewById<TextView>(R.id.txtMsg)
        val versionView = dialog.findViewById<TextView>(R.id.txtVersion)
        val updateButton = dialog.findViewById<Button>(R.id.btnUpdate)
        val exitButton = dialog.findViewById<Button>(R.id.btnExit)

        titleView.text = title
        versionView.text = if (versionName.isNotBlank()) "VERSÃO $versionName" else "NOVA VERSÃO"
        // Example: installed name "1.0" with code 5 and an offered "1.1" with code 6 gives
        // "Instalada: 1.0 (5)" followed by "Disponível: 1.1 (6)"; the second line is left out when
        // neither offered value is set.
        messageView.text = buildString {
            append(message.trim())
            append("\n\nInstalada: ")
            append(installed.name.ifBlank { "-" })
            append(" (")
            append(installed.code)
            append(")")
            if (versionName.isNotBlank() || versionCode > 0L) {
                append("\nDisponível: ")
                append(versionName.ifBlank { "-" })
                append(" (")
                append(versionCode)
                append(")")
            }
        }

        exitButton.visibility = if (force) View.GONE else View.VISIBLE
        exitButton.setOnClickListener {
            dialog.dismiss()
            clearActivity(activity)
        }
        // Back press is only possible when not forced, because the dialog is created
        // non-cancelable otherwise.
        dialog.setOnCancelListener {
            clearActivity(activity)
        }
        var started = false
        dialog.setOnDismissListener {
            // A started download keeps the activity marked until the install flow ends.
            if (!started && !force) clearActivity(activity)
        }

        // Without an APK URL, a forced update can only close the whole task, while an optional one
        // disables the button and leaves the exit button as the way out.
        if (apkUrl.isBlank()) {
            messageView.append("\n\nO administrador ainda não enviou o arquivo APK.")
            if (force) {
                updateButton.text = "Fechar aplicativo"
                updateButton.setOnClickListener {
                    dialog.dismiss()
                    clearActivity(activity)
                    activity.finishAffinity()
                }
            } else {
                updateButton.text = "APK não configurado"
                updateButton.isEnabled = false
            }
        } else {
            updateButton.text = "Baixar atualização"
            // started is set before dismiss so the dismiss listener keeps the activity marked;
            // from here the download flow is responsible for clearing it.
            updateButton.setOnClickListener {
                started = true
                updateButton.isEnabled = false
                dialog.setOnCancelListener(null)
                dialog.dismiss()
                downloadApk(activity, apkUrl, versionName, force)
            }
        }

        showModernDialog(activity, dialog)
        // Initial focus goes to the enabled button, or to the exit button when the update button
        // is disabled.
        if (updateButton.isEnabled) updateButton.requestFocus() else exitButton.requestFocus()
    }

    /**
     * Shows a non-cancelable progress dialog, then downloads on the worker thread to a .part file,
     * checks it, renames it to the final name and hands it to the install steps on the main
     * thread.
     */
    private fun downloadApk(activity: Activity, apkUrl: String, versionName: String, force: Boolean) {
        val dialog = createModernDialog(activity, R.layout.modal_update_progress, cancelable = false)
        val progress = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val percent = dialog.findViewById<TextView>(R.id.txtPercent)
        val status = dialog.findViewById<TextView>(R.id.txtStatus)
        showModernDialog(activity, dialog)

        executor.execute {
            // Cached update files older than two days are removed first, so old downloads do not
            // pile up in the cache directory.
            val updateDir = File(activity.cacheDir, "app_updates").apply { mkdirs() }
            updateDir.listFiles()?.forEach { old ->
                if (System.currentTimeMillis() - old.lastModified() > TimeUnit.DAYS.toMillis(2)) runCatching { old.delete() }
            }
            // Characters outside letters, digits, dot, underscore and hyphen become underscores,
            // e.g. "1.2 beta/3" becomes "1.2_beta_3"; a blank version name uses "latest".
            val safeVersion = versionName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "latest" }
            val partialFile = File(updateDir, "thefull-tv-$safeVersion.apk.part")
            val apkFile = File(updateDir, "thefull-tv-$safeVersion.apk")

            try {
                // Leftovers from an earlier attempt at the same version are removed so a stale
                // file is never validated or installed.
                runCatching { partialFile.delete() }
                runCatching { apkFile.delete() }
                val request = Request.Builder()
                    .url(apkUrl)
                    .header("Accept", APK_MIME)
                    .header("Cache-Control", "no-cache")
                    .build()
                val client = AppHttpClientFactory.newBuilder(activity.applicationContext)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.MINUTES)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("Servidor retornou HTTP ${response.code}")
                    val body = response.body ?: throw IllegalStateException("Resposta sem arquivo")
                    // contentLength is -1 when the server sends no length, which switches the bar
                    // to indeterminate and the label to a running megabyte count.
                    val total = body.contentLength()
                    main.post {
                        progress.isIndeterminate = total <= 0L
                        status.text = if (total > 0L) "Recebendo o APK…" else "Recebendo o APK com segurança…"
                    }

                    body.byteStream().use { input ->
                        FileOutputStream(partialFile).use { output ->
                            val buffer = ByteArray(16 * 1024)
                            var downloaded = 0L
                            var lastPct = -1
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read.toLong()
                                if (total > 0L) {
                                    // Example: 16,384 of 2,000,000 bytes is 0.82 percent, which
                                    // rounds to 1; lastPct makes sure each whole percent is posted
                                    // once, not once per buffer.
                                    val pct = ((downloaded * 100.0) / total.toDouble()).roundToInt().coerceIn(0, 100)
                                    if (pct != lastPct) {
                                        lastPct = pct
                                        main.post {
                                            progress.progress = pct
                                            percent.text = "$pct%"
                                        }
                                    }
                                } else {
                                    // Example: 3,145,728 bytes gives "3.0 MB"; this branch posts
                                    // after every buffer read.
                                    val mb = downloaded / 1_048_576.0
                                    main.post { percent.text = String.format("%.1f MB", mb) }
                                }
                            }
                            // Forces the bytes to disk before the file's length and header are
                            // read back.
                            output.fd.sync()
                        }
                    }
                }

                // Files under 1024 bytes are rejected outright, which catches empty bodies and
                // short error pages.
                if (partialFile.length() < 1024L) throw IllegalStateException("Arquivo APK vazio ou incompleto")
                val header = ByteArray(4)
                partialFile.inputStream().use { it.read(header) }
                // Only the first two header bytes are compared with the fixed values expected at
                // the start of an APK; anything else fails the download.
                if (header[0] != 0x50.toByte() || header[1] != 0x4B.toByte()) throw IllegalStateException("O servidor não retornou um APK válido")
                // If the rename fails, the file is copied instead and the partial file removed.
                if (!partialFile.renameTo(apkFile)) {
                    partialFile.copyTo(apkFile, overwrite = true)
                    partialFile.delete()
                }
                // Throws on any mismatch, which routes the download into the error dialog below.
                validateDownloadedApk(activity, apkFile)

                main.post {
                    if (dialog.isShowing) dialog.dismiss()
                    if (activity.isFinishing || activity.isDestroyed) {
                        clearActivity(activity)
                    } else {
                        requestInstallPermissionOrInstall(activity, apkFile, force)
                    }
                }
            } catch (exception: Exception) {
                // A failed download removes its partial file, and the user gets the exception
                // message with retry and, when not forced, later options.
                runCatching { partialFile.delete() }
                main.post {
                    if (dialog.isShowing) dialog.dismiss()
                    if (activity.isFinishing || activity.isDestroyed) {
                        clearActivity(activity)
                    } else {
                        showDownloadError(activity, exception.message.orEmpty(), apkUrl, versionName, force)
                    }
                }
            }
        }
    }

    /**
     * Rejects a file the package manager cannot parse, one with a different package name, or one
     * whose signer digests share nothing with the installed app's.
     */
    private fun validateDownloadedApk(activity: Activity, apkFile: File) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        val archiveInfo = activity.packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: throw IllegalStateException("O Android não reconheceu o arquivo como APK")
        if (archiveInfo.packageName != activity.packageName) {
            throw IllegalStateException("O APK pertence a outro aplicativo (${archiveInfo.packageName})")
        }

        // If the installed info cannot be read, the digest set is empty and the signature
        // comparison is skipped.
        val installedInfo = runCatching {
            activity.packageManager.getPackageInfo(activity.packageName, flags)
        }.getOrNull()
        val installedDigests = signatureDigests(installedInfo)
        val archiveDigests = signatureDigests(archiveInfo)
        // A mismatch is raised only when both sets are non-empty and disjoint; one shared SHA-256
        // digest is enough to pass.
        if (installedDigests.isNotEmpty() && archiveDigests.isNotEmpty() && installedDigests.intersect(archiveDigests).isEmpty()) {
            throw IllegalStateException("A assinatura do APK é diferente da versão instalada")
        }
    }

    /**
     * On Android 8 and later the app must be allowed to install unknown apps; without that
     * permission a dialog sends the user to the system setting, and otherwise the installer opens
     * directly.
     */
    private fun requestInstallPermissionOrInstall(activity: Activity, apkFile: File, force: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            val dialog = createModernDialog(activity, R.layout.modal_update_install, cancelable = !force)
            dialog.findViewById<TextView>(R.id.txtTitle).text = "Permissão para instalar"
            dialog.findViewById<TextView>(R.id.txtMsg).text = "O APK já foi baixado. Ative ‘Permitir desta fonte’ para abrir o instalador automaticamente."
            val installButton = dialog.findViewById<Button>(R.id.btnInstall)
            val laterButton = dialog.findViewById<Button>(R.id.btnLater)
            installButton.text = "Liberar e instalar"
            laterButton.visibility = if (force) View.GONE else View.VISIBLE
            laterButton.setOnClickListener {
                dialog.dismiss()
                clearActivity(activity)
            }
            if (!force) dialog.setOnCancelListener { clearActivity(activity) }
            installButton.setOnClickListener {
                installButton.isEnabled = false
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                // If the settings screen cannot be opened, the button is re-enabled and a simple
                // error dialog is shown on top of this one.
                val opened = runCatching { activity.startActivity(intent) }
                if (opened.isSuccess) {
                    dialog.dismiss()
                    pollInstallPermission(activity, apkFile, force, attempt = 0, sawFocusLost = false)
                } else {
                    installButton.isEnabled = true
                    showSimpleError(activity, "Não foi possível abrir a permissão de instalação.")
                }
            }
            showModernDialog(activity, dialog)
            installButton.requestFocus()
        } else {
            installApk(activity, apkFile, force)
        }
    }

    /**
     * Checks every 500 ms whether the permission was granted. Once the activity has lost focus to
     * the settings screen and then regained it with the permission still off, the permission
     * dialog is shown again.
     */
    private fun pollInstallPermission(
        activity: Activity,
        apkFile: File,
        force: Boolean,
        attempt: Int,
        sawFocusLost: Boolean,
    ) {
        main.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) {
                clearActivity(activity)
                return@postDelayed
            }
            val hasFocus = activity.hasWindowFocus()
            // Once a lost focus is seen it stays remembered for later attempts; e.g. attempt 0
            // without focus, then attempt 3 with focus, means the user came back.
            val focusWasLost = sawFocusLost || !hasFocus

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                when {
                    focusWasLost && hasFocus -> requestInstallPermissionOrInstall(activity, apkFile, force)
                    // 240 attempts at 500 ms is about two minutes before the permission dialog
                    // comes back without a focus change.
                    attempt < 240 -> pollInstallPermission(activity, apkFile, force, attempt + 1, focusWasLost)
                    else -> requestInstallPermissionOrInstall(activity, apkFile, force)
                }
            } else {
                // As soon as the permission is on, installation starts, whether or not the user
                // has come back yet.
                installApk(activity, apkFile, force)
            }
        }, 500L)
    }

    /**
     * Opens the system installer for the cached APK through a content URI, then watches for the
     * user to return.
     */
    private fun installApk(activity: Activity, apkFile: File, force: Boolean) {
        try {
            if (!apkFile.exists()) throw IllegalStateException("APK não encontrado")
            // The authority is the package name plus ".provider"; getUriForFile throws when no
            // such provider covers this file, which ends in the retry dialog.
            val apkUri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", apkFile)
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, APK_MIME)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = apkUri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // ACTION_VIEW is tried first; only if starting it throws is ACTION_INSTALL_PACKAGE
            // tried, and if both fail getOrThrow rethrows the second error.
            val launched = runCatching { activity.startActivity(viewIntent) }
                .recoverCatching { activity.startActivity(installIntent) }
            launched.getOrThrow()
            pollInstallerReturn(activity, apkFile, force, attempt = 0, sawFocusLost = false)
        } catch (exception: Exception) {
            val message = exception.message?.takeIf { it.isNotBlank() } ?: "Não foi possível abrir o instalador."
            showInstallRetryDialog(activity, apkFile, force, message)
        }
    }

    /**
     * Uses the same focus logic as the permission poll: once the installer has covered the
     * activity and focus returns, or after about two minutes, a retry dialog is offered.
     */
    private fun pollInstallerReturn(
        activity: Activity,
        apkFile: File,
        force: Boolean,
        attempt: Int,
        sawFocusLost: Boolean,
    ) {
        main.postDelayed({
            if (activity.isFinishing || activity.isDestroyed) {
                clearActivity(activity)
                return@postDelayed
            }
            val hasFocus = activity.hasWindowFocus()
            val focusWasLost = sawFocusLost || !hasFocus
            when {
                focusWasLost && hasFocus -> showInstallRetryDialog(
                    activity,
                    apkFile,
                    force,
                    "Caso a instalação não tenha sido concluída, abra o instalador novamente.",
                )
                // After 240 attempts (about 2 minutes) polling stops and the retry dialog is shown.
                attempt < 240 -> pollInstallerReturn(activity, apkFile, force, attempt + 1, focusWasLost)
                else -> showInstallRetryDialog(
                    activity,
                    apkFile,
                    force,
                    "Caso a instalação não tenha sido concluída, abra o instalador novamente.",
                )
            }
        }, 500L)
    }

    /**
     * The activity stays marked while this dialog is open; only the later button or a cancel
     * clears it, and a forced update offers neither.
     */
    private fun showInstallRetryDialog(activity: Activity, apkFile: File, force: Boolean, message: String) {
        if (activity.isFinishing || activity.isDestroyed) {
            clearActivity(activity)
            return
        }
        val dialog = createModernDialog(activity, R.layout.modal_update_install, cancelable = !force)
        dialog.findViewById<TextView>(R.id.txtTitle).text = "Atualização pronta"
        dialog.findViewById<TextView>(R.id.txtMsg).text = message
        val installButton = dialog.findViewById<Button>(R.id.btnInstall)
        val laterButton = dialog.findViewById<Button>(R.id.btnLater)
        installButton.text = "Instalar novamente"
        laterButton.visibility = if (force) View.GONE else View.VISIBLE
        installButton.setOnClickListener {
            dialog.dismiss()
            // Going back through the permission check means a permission revoked in the meantime
            // is requested again.
            requestInstallPermissionOrInstall(activity, apkFile, force)
        }
        laterButton.setOnClickListener {
            dialog.dismiss()
            clearActivity(activity)
        }
        if (!force) dialog.setOnCancelListener { clearActivity(activity) }
        showModernDialog(activity, dialog)
        installButton.requestFocus()
    }

    /**
     * Retry restarts the whole download with the same arguments, including the cache cleanup and
     * removal of the old files.
     */
    private fun showDownloadError(activity: Activity, detail: String, apkUrl: String, versionName: String, force: Boolean) {
        val dialog = createModernDialog(activity, R.layout.modal_update_install, cancelable = !force)
        dialog.findViewById<TextView>(R.id.txtTitle).text = "Falha no download"
        dialog.findViewById<TextView>(R.id.txtMsg).text = detail.ifBlank {
            "Não foi possível baixar o APK. Verifique a conexão e tente novamente."
        }
        val retry = dialog.findViewById<Button>(R.id.btnInstall)
        val later = dialog.findViewById<Button>(R.id.btnLater)
        retry.text = "Tentar novamente"
        later.visibility = if (force) View.GONE else View.VISIBLE
        retry.setOnClickListener {
            dialog.dismiss()
            downloadApk(activity, apkUrl, versionName, force)
        }
        later.setOnClickListener {
            dialog.dismiss()
            clearActivity(activity)
        }
        if (!force) dialog.setOnCancelListener { clearActivity(activity) }
        showModernDialog(activity, dialog)
        retry.requestFocus()
    }

    /**
     * Plain system alert with only an OK button; it does not touch the activity mark.
     */
    private fun showSimpleError(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setTitle("Atualização")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Builds an untitled dialog from the given layout with a transparent window, so the layout
     * draws its own card over a 0.76 dim. A tap outside never cancels it, whatever cancelable is.
     */
    private fun createModernDialog(activity: Activity, layoutRes: Int, cancelable: Boolean): Dialog {
        return Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(layoutRes)
            setCancelable(cancelable)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.attributes = window?.attributes?.apply { dimAmount = 0.76f }
        }
    }

    /**
     * The window is stretched to full screen only after show, then the card width is limited.
     */
    private fun showModernDialog(activity: Activity, dialog: Dialog) {
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val card = dialog.findViewById<LinearLayout>(R.id.updateCard)
        val idealWidth = dp(activity, 540)
        // Example at density 2.0 on a 1920 px wide screen: the ideal width is 1080 px, the screen
        // limit is 1920 - 88 = 1832, and 1080 is used. On a 600 px screen the limit is 512, raised
        // to the 600 px floor.
        val screenSafeWidth = (activity.resources.displayMetrics.widthPixels - dp(activity, 44)).coerceAtLeast(dp(activity, 300))
        val params = card.layoutParams
        params.width = minOf(idealWidth, screenSafeWidth)
        card.layoutParams = params
    }

    /**
     * Does nothing unless the caller asked for toasts; the toast is also skipped if the activity
     * has closed by the time the main thread runs it.
     */
    private fun postToast(activity: Activity, enabled: Boolean, message: String) {
        if (!enabled) return
        main.post {
            if (!activity.isFinishing && !activity.isDestroyed) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Releases the mark so a later check on this activity can offer the update again.
     */
    private fun clearActivity(activity: Activity) {
        synchronized(activeActivities) { activeActivities.remove(activity) }
    }

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest pixel.
     */
    private fun dp(activity: Activity, value: Int): Int {
        return (value * activity.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Turns each signer certificate into a lowercase SHA-256 hex string, reading signingInfo on
     * Android 9 and later and the older signatures field before that. A null PackageInfo gives an
     * empty set.
     */
    private fun signatureDigests(info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.map { it.toByteArray() } ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.map { it.toByteArray() } ?: emptyList()
        }
        // Each byte is masked to 0 to 255 and padded to two digits, e.g. -1 becomes "ff" and 10
        // becomes "0a".
        return signatures.mapTo(mutableSetOf()) { bytes ->
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { byte ->
                (byte.toInt() and 0xff).toString(16).padStart(2, '0')
            }
        }
    }
}
