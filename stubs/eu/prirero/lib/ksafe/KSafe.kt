// Stand-in for the KSafe store, which this library plugs into Compose and which can't be had here:
// an in-memory key-value store with only the members this library calls. One KSafe instance is one
// store; values are encoded with kotlinx Json, and Encrypted entries are kept AES-GCM encrypted.
package eu.prirero.lib.ksafe

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

public class KSafe {
    public val core: KSafeCore = KSafeCore()
}

public enum class KSafeWriteMode { Plain, Encrypted }

public class KSafeCore internal constructor() {
    private class Entry(val mode: KSafeWriteMode, val data: String)

    private val secretKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    private val entries = MutableStateFlow<Map<String, Entry>>(emptyMap())

    /** The value stored under [key], decoded with [serializer], or [defaultValue] when none is. */
    public fun getDirectRaw(key: String, defaultValue: Any?, serializer: KSerializer<*>): Any? =
        read(entries.value, key, defaultValue, serializer)

    public fun putDirectRaw(key: String, value: Any?, mode: KSafeWriteMode, serializer: KSerializer<*>) {
        @Suppress("UNCHECKED_CAST")
        val text = Json.encodeToString(serializer as KSerializer<Any?>, value)
        val data = if (mode == KSafeWriteMode.Encrypted) encrypt(text) else text
        entries.update { it + (key to Entry(mode, data)) }
    }

    /** The current value under [key] (or [defaultValue]), then every later change. */
    public fun getFlowRaw(key: String, defaultValue: Any?, serializer: KSerializer<*>): Flow<*> =
        entries.map { read(it, key, defaultValue, serializer) }.distinctUntilChanged()

    private fun read(map: Map<String, Entry>, key: String, defaultValue: Any?, serializer: KSerializer<*>): Any? {
        val entry = map[key] ?: return defaultValue
        val text = if (entry.mode == KSafeWriteMode.Encrypted) decrypt(entry.data) else entry.data
        return Json.decodeFromString(serializer, text)
    }

    private fun encrypt(text: String): String {
        val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray()))
    }

    private fun decrypt(data: String): String {
        val bytes = Base64.getDecoder().decode(data)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES))
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
