package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.serialization.KSerializer

/**
 * Reads the persisted value (or the default) synchronously for a resolved key.
 */
@PublishedApi
internal class ResolvedKeyReader(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
    private val serializer: KSerializer<*>,
) : (String) -> Any? {
    /**
     * This is a synchronous read for an already resolved key. It returns defaultValue when nothing
     * is stored.
     */
    override fun invoke(resolvedKey: String): Any? = ksafe.core.getDirectRaw(resolvedKey, defaultValue, serializer)
}
