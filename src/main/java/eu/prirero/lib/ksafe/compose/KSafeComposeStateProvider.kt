package eu.prirero.lib.ksafe.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.Flow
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
