package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlin.reflect.KProperty

/**
 * Compose state whose every set is persisted through [onSave].
 *
 * Values that come from storage are applied without being written back.
 */
public class KSafeComposeState<T> @PublishedApi internal constructor(
    initialValue: T,
    private val onSave: (T) -> Unit,
    policy: SnapshotMutationPolicy<T>,
) : MutableState<T> {
    /**
     * The policy decides whether a set counts as a change for readers; onSave still runs on every
     * set.
     */
    private val state = mutableStateOf(initialValue, policy)

    override var value: T
        get() = state.value
        set(newValue) {
            // The state is set before saving, so readers see the new value even when the save
            // fails.
            state.value = newValue
            onSave(newValue)
        }

    override fun component1(): T = value

    /**
     * Sets through value, so a set made through destructuring is persisted too.
     */
    override fun component2(): (T) -> Unit = { value = it }

    public operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    public operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }

    /**
     * Skips onSave: a value read from storage is not written back.
     */
    internal fun applyFromStorage(storedValue: T) {
        state.value = storedValue
    }
}

/**
 * Applies stored values to [composeState].
 *
 * With a caller's scope ([explicitScope]) every value the flow emits is applied for as long as that
 * scope lives. Otherwise it only heals a cold start: it waits for the first stored value that differs
 * from the one captured at the start, applies it if the state still holds that one, and stops.
 */
@PublishedApi
internal suspend fun <T> observeFromStorage(
    composeState: KSafeComposeState<T>,
    flow: Flow<T>,
    coldStart: Boolean,
    explicitScope: Boolean,
) {
    if (explicitScope) {
        // Never returns while the flow emits; it ends only with the caller's scope.
        flow.collect { composeState.applyFromStorage(it) }
    } else if (coldStart) {
        // Example: the default "guest" is captured, the flow emits "guest" and then "Ada", so
        // first returns "Ada".
        val capturedDefault = composeState.value
        val stored = flow.first { it != capturedDefault }
        // If the state moved away from the captured value while waiting, that newer set wins and
        // the stored value is dropped.
        if (composeState.value == capturedDefault) composeState.applyFromStorage(stored)
    }
}
