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
 * Implementation of [PropertyDelegateProvider] for Compose integration.
 * 
 * This intermediate class provides the delegate for property delegation.
 * It creates the [KSafeComposeState] instance and the saver that persists its changes.
 */
internal class MutableStateDelegateDefaults<T, D>(
    private val key: String?,
    private val ksafe: KSafe,
    private val defaultValue: Any?,
    private val policy: SnapshotMutationPolicy<T>,
    private val scope: CoroutineScope?,
    private val mode: KSafeWriteMode,
    private val serializer: KSerializer<T>
) : PropertyDelegateProvider<Any?, KSafeComposeState<T>> {
    // Note: thisRef is Any? to satisfy the Kotlin Delegation Operator (provideDelegate).
    // It gives the ViewModel/Object instance, but we ignore it here as we only need the property name.
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): KSafeComposeState<T> {
        // An explicit key wins. Otherwise the property name becomes the storage key, so a rename
        // without a key reads a different entry.
        val actualKey = key ?: property.name
        val core = ksafe.core // Access internal core
        
        // Get initial value from storage synchronously
        @Suppress("UNCHECKED_CAST")
        val initialValue = core.getDirectRaw(actualKey, defaultValue, serializer) as T
        
        // Persistence goes through MutableStateDefaultSaver. No serializer is passed here, unlike
        // the typed delegate.
        val saver = MutableStateDefaultSaver<T>(
            ksafe = ksafe,
            actualKey = actualKey,
            mode = mode
        )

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
        // This compares the decoded value with the untyped defaultValue using equals. A stored
        // value equal to the default is treated as a cold start too.
        if (scope != null || coldStart) {
            // Use provided scope or a temporary scope for healing
            val healingScope = scope ?: CoroutineScope(Dispatchers.Default)
            // Collection runs off the caller's thread, so updates from storage arrive
            // asynchronously after the state is returned.
            healingScope.launch {
                // Values stored under this key are of type T
                @Suppress("UNCHECKED_CAST")
                val rawFlow: Flow<T> = core.getFlowRaw(actualKey, defaultValue, serializer) as Flow<T>
                // The flags record why collection started: a default read at cold start, a
                // caller-supplied scope, or both.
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
