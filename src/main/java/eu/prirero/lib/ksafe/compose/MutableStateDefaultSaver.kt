package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.serialization.serializer

/**
 * Persists a value under [actualKey] with a serializer taken from the value's runtime class.
 *
 * Errors from the write, a null value among them, are printed and swallowed.
 */
internal class MutableStateDefaultSaver<T>(
    private val ksafe: KSafe,
    private val actualKey: String,
    private val mode: KSafeWriteMode,
) : (T) -> Unit {
    override fun invoke(newValueToSave: T) {
        try {
            // The serializer comes from the runtime class, so a value whose class has none fails
            // here and is only printed.
            ksafe.core.putDirectRaw(actualKey, newValueToSave, mode, serializer(newValueToSave!!::class.java))
        } catch (e: Exception) {
            println("KSafe: Failed to save value for key '$actualKey': ${e.message}")
        }
    }
}
