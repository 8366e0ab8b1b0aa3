package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.SnapshotMutationPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer
import kotlin.properties.PropertyDelegateProvider
import kotlin.reflect.KProperty

/**
 * Internal provider for State delegate with default value.
 *
 * Cold start: synchronous read with defaultValue as fallback.
 * Storage is observed when a custom scope is given or on cold start.
 * Writes persist the new value through KSafe.
 */
@PublishedApi
internal inline fun <reified T, D> mutableStateDefaultDelegateProvider(
    key: String?,
    ksafe: KSafe,
    defaultValue: T,
    policy: SnapshotMutationPolicy<T>,
    scope: CoroutineScope?,
    mode: KSafeWriteMode
): PropertyDelegateProvider<Any?, KSafeComposeState<T>> = object : PropertyDelegateProvider<Any?, KSafeComposeState<T>> {

    // Raw core results are cast to T without a check.
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): KSafeComposeState<T> {
        // Without an explicit key the property name is the storage key, so renaming the property
        // reads a different entry.
        val actualKey = key ?: property.name

        // Synchronous read so the state starts with the stored value.
        val initialValue = ksafe.core.getDirectRaw(actualKey, defaultValue, serializer<T>()) as T

        // Pre-compute the setter lambda ONCE (not per setValue call)
        val saver: (T) -> Unit = { newValueToSave ->
            try {
                ksafe.core.putDirectRaw(actualKey, newValueToSave, mode, serializer<T>())
            } catch (e: Exception) {
                // Errors from the write are printed and swallowed, so the state can hold a value
                // that storage does not.
                println("KSafe: Failed to save value for key '$actualKey': ${e.message}")
            }
        }

        val composeState = KSafeComposeState(
            initialValue = initialValue,
            onSave = saver,
            policy = policy
        )

        // Observe storage only with a custom scope, or on cold start
        // (the read value still equals the default).
        val coldStart = initialValue == defaultValue
        // Cold start means the read returned a value equal to the default, which may be stored or
        // absent. In that case observation starts even without a custom scope, on a fresh
        // Dispatchers.Default scope.
        if (scope != null || coldStart) {
            (scope ?: CoroutineScope(Dispatchers.Default)).launch {
                observeFromStorage(
                    composeState = composeState,
                    flow = ksafe.core.getFlowRaw(actualKey, defaultValue, serializer<T>()) as Flow<T>,
                    coldStart = coldStart,
                    explicitScope = scope != null
                )
            }
        }

        return composeState
    }
}
