package org.zendetro.x

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

// Self-update: ask the Brain for the current build, download it (mirrors first),
// verify size, sha256 and signer, then stage a PackageInstaller session.
// Downloads are cached by version code so a verified APK is not fetched again.
object Updater {
    const val PLAY = "com.android.vending"
    @Volatile var offer: JSONObject? = null   // newer, downloadable build
    @Volatile var lastError = ""

    // installing package name, or empty when it is unknown
    fun source(ctx: Context): String = try {
        if (Build.VERSION.SDK_INT >= 30)
            ctx.packageManager.getInstallSourceInfo(ctx.packageName).installingPackageName ?: ""
        else @Suppress("DEPRECATION") ctx.packageManager.getInstallerPackageName(ctx.packageName) ?: ""
    } catch (_: Exception) { "" }

    fun fromPlay(ctx: Context): Boolean = source(ctx) == PLAY
    fun playBuild(ctx: Context): Boolean = fromPlay(ctx)

    // Fresh verdict from the Brain. Returns the newer update or null.
    fun check(ctx: Context): JSONObject? {
        val r = try {
            Brain.update(ctx, source(ctx))
        } catch (e: Exception) {
            // A failed check writes a floor of 0, so blocked() stays false until a later check
            // succeeds. The exception still goes to the caller.
            remember(ctx, null)
            throw e
        }
        remember(ctx, r)
        // An offer needs a code above 71 and a non-empty path, because the last download fallback
        // always uses the path. Play installs never get an offer.
        offer = if (!playBuild(ctx) && r.optInt("code") > 71 && r.optString("path").isNotEmpty()) r else null
        return offer
    }

    private fun remember(ctx: Context, v: JSONObject?) {
        // play builds use their own minimum code
        val floor = when {
            v == null -> 0
            playBuild(ctx) -> v.optInt("min_code_play")
            else -> v.optInt("min_code")
        }
        Brain.prefs(ctx).edit().putInt("min_code", floor).putLong("min_at", System.currentTimeMillis()).apply()
    }

    // Installed version is below the published minimum. The remembered minimum
    // stays in force for 24h after the last check.
    fun blocked(ctx: Context): Boolean {
        val p = Brain.prefs(ctx)
        val floor = p.getInt("min_code", 0)
        // A block needs a remembered floor above 71 and a check less than 86_400_000 ms (24h) old.
        // A stale floor stops blocking.
        return floor > 71 &&
            System.currentTimeMillis() - p.getLong("min_at", 0L) < 86_400_000L
    }

    fun openStore(ctx: Context) {
        val id = ctx.packageName
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
                    .setPackage(PLAY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }

    private fun dir(ctx: Context): File = File(ctx.cacheDir, "update").apply { mkdirs() }
    fun file(ctx: Context, code: Int) = File(dir(ctx), "aex-x-$code.apk")
    fun clean(ctx: Context, keep: Int = 0) {
        // With the default keep of 0, every cached APK is deleted unless one is named for code 0.
        dir(ctx).listFiles()?.forEach { if (it.name != "aex-x-$keep.apk") it.delete() }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(65536); var n: Int
            // read() returns -1 at end of stream. A read of 0 bytes adds nothing and the loop goes
            // on.
            while (s.read(b).also { n = it } >= 0) md.update(b, 0, n) }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Download + verify (size, sha256, signer). A file that fails verification is deleted. */
    fun fetch(ctx: Context, j: JSONObject, progress: (Long) -> Unit): File {
        val code = j.getInt("code"); val size = j.getLong("size")
        // This removes cached APKs for every other version code, so only this build's file
        // survives.
        clean(ctx, keep = code); val apk = file(ctx, code)
        // already good from a previous session? skip the download entirely
        val have = apk.length() == size && sha256(apk) == j.optString("sha256")
        if (!have) {
            // The earlier check failed here, so a file at least `size` long has a bad hash and is
            // removed. A shorter file is left in place.
            if (apk.length() >= size) apk.delete()  // not a partial download
            // try mirrors first, skipping the Brain's own hosts
            val arr = j.optJSONArray("mirrors")
            val urls = buildList { for (i in 0 until (arr?.length() ?: 0)) add(arr!!.getString(i)) }
                .filterNot { Brain.isBrainUrl(ctx, it) }
            // A mirror copy with a wrong hash is deleted, and the Brain path is tried next. A
            // wrong signer throws at once with no fallback.
            if (urls.isNotEmpty() && Brain.downloadMirrors(ctx, urls, apk, size, progress)) {
                if (sha256(apk) == j.optString("sha256")) {
                    if (!sameSigner(ctx, apk)) { apk.delete(); throw Exception(L.t("upd_bad")) }
                    return apk
                }
                apk.delete()
            }
            Brain.download(ctx, j.getString("path"), apk, size, progress)
            if (sha256(apk) != j.optString("sha256")) { apk.delete(); throw Exception(L.t("upd_bad")) }
            if (!sameSigner(ctx, apk)) { apk.delete(); throw Exception(L.t("upd_bad")) }
        }
        return apk
    }

    private fun sameSigner(ctx: Context, f: File): Boolean {
        return try {
            val pm = ctx.packageManager
            val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val arch = pm.getPackageArchiveInfo(f.path, flags)
            val curr = pm.getPackageInfo(ctx.packageName, flags)
            // the downloaded APK must have the installed app's package name and signers
            if (arch?.packageName != ctx.packageName) return false
            val a = sigsOf(arch); val c = sigsOf(curr)
            // An empty set means no signers could be read, so two empty sets must not count as a
            // match.
            a.isNotEmpty() && a == c
        } catch (e: Exception) {
            // unreadable signing info counts as a mismatch
            false
        }
    }
    /**
     * Sets ignore order, so every signer must match but the order they are listed in does not.
     */
    private fun sigsOf(info: PackageInfo?): Set<String> = if (Build.VERSION.SDK_INT >= 28)
        info?.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet() ?: emptySet()
    else @Suppress("DEPRECATION") info?.signatures?.map { it.toCharsString() }?.toSet() ?: emptySet()

    // before API 26 no per-app install permission is needed
    fun canInstall(ctx: Context) =
        Build.VERSION.SDK_INT < 26 || ctx.packageManager.canRequestPackageInstalls()
    fun permIntent(ctx: Context) = Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:${ctx.packageName}"))

    /** Stage via PackageInstaller — system shows the install confirmation. */
    fun install(ctx: Context, f: File) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(ctx.packageName) }
        val id = pi.createSession(params)
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out) }
                s.fsync(out)
            }
            // Using the session id as the request code keeps each session's PendingIntent
            // separate. FLAG_MUTABLE lets the installer add its status extras on API 31+.
            val pend = PendingIntent.getBroadcast(ctx, id,
                Intent(ctx, InstallReceiver::class.java).setPackage(ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
            s.commit(pend.intentSender)
        }
    }
}
