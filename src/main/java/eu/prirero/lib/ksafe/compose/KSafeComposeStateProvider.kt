package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.KSafeWriteMode
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.serializer
import kotlin.reflect.KProperty

/**
 * Property delegate that produces a [KSafeComposeState].
 *
 * The storage key is the explicit key when one is given, otherwise the
 * name of the delegated property.
 */
public class KSafeComposeStateProvider<T : Any?> @PublishedApi internal constructor(
    private val explicitKey: String?,
    private val defaultValue: T,
    private val observeExternalChanges: Boolean,
    private val policy: SnapshotMutationPolicy<T>,
    private val instanceKey: Any?,
    private val modeKey: Any?,
    private val readInitial: (String) -> T,
    private val writeValue: (String, T) -> Unit,
    private val flowProvider: (String) -> Flow<T>,
) {
    /**
     * Must be called during composition, since it calls remember and the composable state factory.
     */
    @Composable
    public operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): KSafeComposeState<T> {
        // An explicit key wins even when a property name exists, so two properties sharing one
        // explicit key read and write the same stored entry.
        val resolvedKey = explicitKey ?: property.name

        // Remember each lambda per provider and key so the state
        // implementation receives the same references across recompositions.
        val readInitialStable = remember(this, resolvedKey) {
            { readInitial(resolvedKey) }
        }
        // Binds the resolved key so the state only supplies the value to write.
        val writeValueStable = remember(this, resolvedKey) {
            { value: T -> writeValue(resolvedKey, value) }
        }
        val flowProviderStable = remember(this, resolvedKey) {
            { flowProvider(resolvedKey) }
        }

        // The stable lambdas, not the raw constructor lambdas, are passed so a new provider or key
        // yields new references while recompositions with the same ones reuse them.
        return rememberKSafeStateImpl(
            key = resolvedKey,
            instanceKey = instanceKey,
            modeKey = modeKey,
            defaultValue = defaultValue,
            observeExternalChanges = observeExternalChanges,
            policy = policy,
            readInitial = readInitialStable,
            writeValue = writeValueStable,
            flowProvider = flowProviderStable,
        )
    }
}

/**
 * Compose state kept in this KSafe and remembered in composition: `var name by ksafe.rememberKSafeState("guest")`.
 *
 * The state is read from storage during composition and persists every set. With
 * [observeExternalChanges], values that others store reach it too.
 */
@Composable
public inline fun <reified T> KSafe.rememberKSafeState(
    defaultValue: T,
    key: String? = null,
    observeExternalChanges: Boolean = false,
    policy: SnapshotMutationPolicy<T> = structuralEqualityPolicy(),
    mode: KSafeWriteMode = KSafeWriteMode.Encrypted,
): KSafeComposeStateProvider<T> = remember(this, key, mode) {
    val serializer = serializer<T>()
    // The resolved-key functions work on Any?; values under this key are of type T.
    @Suppress("UNCHECKED_CAST")
    KSafeComposeStateProvider(
        explicitKey = key,
        defaultValue = defaultValue,
        observeExternalChanges = observeExternalChanges,
        policy = policy,
        instanceKey = this,
        modeKey = mode,
        readInitial = ResolvedKeyReader(this, defaultValue, serializer) as (String) -> T,
        writeValue = ResolvedKeyWriter(this, mode, serializer),
        flowProvider = ResolvedKeyFlow(this, defaultValue, serializer) as (String) -> Flow<T>,
    )
}

/**
 * Remembers a [KSafeComposeState] per key, KSafe instance and mode, and observes storage while it
 * stays in composition: every change when [observeExternalChanges], else only to heal a cold start.
 */
@Composable
internal fun <T> rememberKSafeStateImpl(
    key: String,
    instanceKey: Any?,
    modeKey: Any?,
    defaultValue: T,
    observeExternalChanges: Boolean,
    policy: SnapshotMutationPolicy<T>,
    readInitial: () -> T,
    writeValue: (T) -> Unit,
    flowProvider: () -> Flow<T>,
): KSafeComposeState<T> {
    val composeState = remember(key, instanceKey, modeKey) {
        KSafeComposeState(initialValue = readInitial(), onSave = writeValue, policy = policy)
    }
    // Captured when the state is made, so the read, not a later set, decides the cold start.
    val coldStart = remember(composeState) { composeState.value == defaultValue }
    LaunchedEffect(composeState, flowProvider, observeExternalChanges) {
        observeFromStorage(
            composeState,
            flowProvider(),
            coldStart = coldStart,
            explicitScope = observeExternalChanges,
        )
    }
    return composeState
}
