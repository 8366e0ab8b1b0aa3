package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.SnapshotMutationPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

/**
 * Helper class for mutableStateOf delegation operator.
 */
internal class MutableStateDelegate<T, D>(
    private val key: String?,
    private val ksafe: KSafe,
    private val defaultValue: T,
    private val policy: SnapshotMutationPolicy<T>,
    private val scope: CoroutineScope?,
    private val mode: KSafeWriteMode,
    private val serializer: KSerializer<T>
) : PropertyDelegateProvider<Any?, KSafeComposeState<T>> {
    
    /**
     * Runs once per delegated property. It reads storage synchronously before the state is
     * returned, so the first read never waits on the collector.
     */
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): KSafeComposeState<T> {
        // An explicit key wins. Without one, the property name is the storage key, so renaming the
        // property moves where the value lives.
        val actualKey = key ?: property.name
        val core = ksafe.core // Access internal core
        
        // Get initial value from storage
        val initialValue: T = core.getDirectRaw(actualKey, defaultValue, serializer) as T
        
        // Create a saver that persists changes; failures are logged, not thrown
        val saver: (T) -> Unit = { newValueToSave ->
            try {
                core.putDirectRaw(actualKey, newValueToSave, mode, serializer)
            } catch (e: Exception) {
                // A write failure is printed and swallowed, so it never propagates out of the
                // saver.
                println("KSafe: Failed to save value for key '$actualKey': ${e.message}")
            }
        }
        
        // Create the KSafeComposeState
        val composeState = KSafeComposeState(
            initialValue = initialValue,
            onSave = saver,
            policy = policy
        )
        
        // Start background flow collector to keep state in sync
        // - If scope is provided: always subscribe (user wants reactivity)
        // - If scope is null: only subscribe to heal cold-start values
        //   (if initial value equals default, it might be stale - wait for storage)
        val coldStart = initialValue == defaultValue
        // With no scope, collection starts only when the stored value equals the default, so a
        // value read before storage loaded can still be corrected.
        if (scope != null || coldStart) {
            // Without a caller scope, the collector runs in a new scope on Dispatchers.Default.
            val healingScope = scope ?: CoroutineScope(Dispatchers.Default)
            healingScope.launch {
                // Values stored under this key are of type T
                @Suppress("UNCHECKED_CAST")
                val rawFlow: Flow<T> = core.getFlowRaw(actualKey, defaultValue, serializer) as Flow<T>
                observeFromStorage(
                    composeState,
                    rawFlow,
                    coldStart = coldStart,
                    explicitScope = scope != null,
                )
            }
        }
        
        return composeState
    }
}
