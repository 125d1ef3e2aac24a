/*
 * Turns text into Base64 of a random 16-byte IV followed by AES-CBC cipher text, so whoever
 * decrypts must split off those first 16 bytes as the IV.
 */
package unnamed

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypto {
    /** AES-256-CBC, key = SHA-256 of the key text, random IV; Base64 of IV + cipher text. */
    fun encryptToBase64(plain: String, key: String): String {
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        // Example: 5 bytes of text pad to one 16-byte block, giving 32 bytes and 44 Base64
        // characters; the fresh IV makes every call's output differ.
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
