package com.pelvitra.camview.lic

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.pelvitra.camview.Edition
import java.security.MessageDigest

/** Empreinte du certificat de signature de l'appli installée. */
object LicenseSignature {
    /** SHA-256 du certificat lu par le PackageManager, comparé aux nôtres :
     *  « officielle », « autre : <début de l'empreinte> » ou « inconnue » (rien de lisible). */
    fun signature(ctx: Context): String {
        val cert = runCatching {
            val pm = ctx.packageManager
            if (Build.VERSION.SDK_INT >= 28)
                pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
            else @Suppress("DEPRECATION")
                pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
        }.getOrNull()?.firstOrNull() ?: return "inconnue"
        val sha = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
        return when (sha) {
            Edition.SIGNER -> "officielle"
            Edition.PLAY_SIGNER.ifEmpty { null } -> "officielle (Play)"
            else -> "autre : " + sha.take(16)
        }
    }
}
