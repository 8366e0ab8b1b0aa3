package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.structuralEqualityPolicy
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
 * Internal provider for State delegate.
 *
 * Cold start: synchronous read with defaultValue as fallback.
 * Storage is observed when a custom scope is given or on cold start.
 * Writes persist the new value through KSafe.
 */
@PublishedApi
internal inline fun <reified T, D> mutableStateDelegateProvider(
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
        // A null key falls back to the property name, so renaming the property changes which entry
        // is read.
        val actualKey = key ?: property.name

        // Synchronous read so the state starts with the stored value.
        val initialValue = ksafe.core.getDirectRaw(actualKey, defaultValue, serializer<T>()) as T

        // Pre-compute the setter lambda ONCE (not per setValue call)
        val saver: (T) -> Unit = { newValueToSave ->
            try {
                ksafe.core.putDirectRaw(actualKey, newValueToSave, mode, serializer<T>())
            } catch (e: Exception) {
                // Write failures are only printed, so the state keeps the new value even when
                // storage did not take it.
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
        // A stored value equal to the default counts as cold start, because the read cannot tell
        // it from a missing key. Observation then runs even without a custom scope, on a fresh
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

/**
 * Compose state kept in this KSafe, for use outside composition: `var count by ksafe.mutableStateOf(0)`.
 *
 * The state starts with the stored value and persists every set. The storage key is [key], or the
 * property name. With a [scope], every later change in storage reaches the state while it lives.
 */
public inline fun <reified T> KSafe.mutableStateOf(
    defaultValue: T,
    key: String? = null,
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
    scope: CoroutineScope? = null,
    mode: KSafeWriteMode = KSafeWriteMode.Encrypted
): PropertyDelegateProvider<Any?, KSafeComposeState<T>> =
    mutableStateDelegateProvider<T, T>(key, this, defaultValue, policy, scope, mode)
