/*
 * Binds a KSafe instance, a default value and a serializer into a function that maps an
 * already-resolved key to that key's stored-value flow through the core.
 */
package eu.prirero.lib.ksafe.compose

import eu.prirero.lib.ksafe.KSafe
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer

@PublishedApi
internal class ResolvedKeyFlow(
    private val ksafe: KSafe,
    private val defaultValue: Any?,
    private val serializer: KSerializer<*>,
) : (String) -> Flow<*> {
    /**
     * Emitted values are those decoded with serializer, or defaultValue.
     */
    override fun invoke(resolvedKey: String): Flow<Any?> = ksafe.core.getFlowRaw(resolvedKey, defaultValue, serializer)
}
