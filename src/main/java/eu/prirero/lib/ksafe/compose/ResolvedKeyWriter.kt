/*
 * Binds a KSafe instance, write mode and serializer into a function that stores a value under an
 * already-resolved key.
 */
package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.serialization.KSerializer

@PublishedApi
internal class ResolvedKeyWriter(
    private val ksafe: KSafe,
    private val mode: KSafeWriteMode,
    private val serializer: KSerializer<*>,
) : (String, Any?) -> Unit {
    override fun invoke(resolvedKey: String, newValue: Any?) {
        // Nothing here catches errors, so any exception from the write reaches the caller.
        ksafe.core.putDirectRaw(resolvedKey, newValue, mode, serializer)
    }
}
