package com.pelvitra.camview

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Chiffrement des secrets gardés sur l'appareil : AES-GCM (256 bits), clé tirée au hasard au premier
 * usage et gardée dans le dossier privé de l'appli (`files/secret.key`). Un texte chiffré s'écrit
 * `enc1:` + base64(IV 12 octets + chiffré).
 */
object Secret {
    private const val MARK = "enc1:"
    private var key: Pair<String, SecretKeySpec>? = null

    fun enc(s: String): String {
        if (s.isEmpty() || s.startsWith(MARK)) return s
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(128, iv))
        return MARK + Base64.encodeToString(iv + c.doFinal(s.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** Déchiffre ; un texte en clair passe tel quel, un chiffré illisible (clé perdue) donne "". */
    fun dec(s: String): String {
        if (!s.startsWith(MARK)) return s
        return try {
            val b = Base64.decode(s.substring(MARK.length), Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, b, 0, 12))
            String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
        } catch (_: Exception) { "" }
    }

    /** Clé de l'appli en cours, relue (ou créée) quand le dossier de l'appli change. */
    @Synchronized
    private fun key(): SecretKeySpec {
        // Les appelants n'ont pas de Context sous la main : on prend l'application en cours.
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        val f = File(app.filesDir, "secret.key")
        key?.let { if (it.first == f.path && f.exists()) return it.second }
        if (!f.exists()) {
            f.parentFile?.mkdirs()
            f.writeBytes(KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded)
        }
        return SecretKeySpec(f.readBytes(), "AES").also { key = f.path to it }
    }
}
