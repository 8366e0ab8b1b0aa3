import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import eu.prirero.lib.ksafe.KSafe
import eu.prirero.lib.ksafe.SecurityViolation
import eu.prirero.lib.ksafe.compose.UiSecurityViolation
import eu.prirero.lib.ksafe.compose.mutableStateOf
import eu.prirero.lib.ksafe.compose.rememberKSafeState
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A class outside composition, such as a view model, whose count lives in the store. */
class Counter(ksafe: KSafe) {
    /**
     * Each Counter reads the store when it is made, so a new Counter on the same KSafe sees what
     * an earlier one set.
     */
    var count by ksafe.mutableStateOf(0)
}

/** Shows the stored name, then sets [newName]. */
@Composable
fun NameTag(ksafe: KSafe, newName: String, shown: MutableList<String>) {
    var name by ksafe.rememberKSafeState("guest")
    // Captured here so the SideEffect records the value this composition read, not whatever name
    // holds when the effect runs.
    val showing = name
    // A SideEffect runs after every composition that is applied, so shown lists each value the tag
    // displayed, in order.
    SideEffect { shown += showing }
    // Keyed on Unit, this runs once per entry into the composition; the set is stored and triggers
    // one recomposition.
    LaunchedEffect(Unit) { name = newName }
}

/** Hands out frames at once: this host has no display to wait for. */
private object ImmediateFrameClock : MonotonicFrameClock {
    /**
     * Runs the frame at once with the current time, so recomposition is never paced to a display.
     */
    override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(System.nanoTime())
}

/** Composes into no nodes: the host here only needs the composition to run. */
private class NoNodes : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) {}
    override fun insertBottomUp(index: Int, instance: Unit) {}
    override fun remove(index: Int, count: Int) {}
    override fun move(from: Int, to: Int, count: Int) {}
    override fun onClear() {}
}

/** Plays the part that Compose UI plays in an app: a composition that recomposes when state changes. */
class CompositionHost(content: @Composable () -> Unit) : AutoCloseable {
    /**
     * The Recomposer needs a MonotonicFrameClock in its context to recompose, so the clock goes
     * into the scope's context.
     */
    private val scope = CoroutineScope(Dispatchers.Default + ImmediateFrameClock)
    private val recomposer = Recomposer(scope.coroutineContext)
    private val composition = Composition(NoNodes(), recomposer)

    init {
        // This suspends until cancelled and performs every recomposition after the first, which
        // setContent does at once.
        scope.launch { recomposer.runRecomposeAndApplyChanges() }
        composition.setContent(content)
    }

    override fun close() {
        // The composition is disposed first so its effects are ended while the recomposer still
        // runs; then the recomposer and its scope stop.
        composition.dispose()
        recomposer.cancel()
        scope.cancel()
    }
}

/** Lets changes recompose until [condition] holds; fails after five seconds. */
fun awaitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (true) {
        // Writes to the global snapshot reach the recomposer only once apply notifications are
        // sent, which Compose UI does each frame.
        Snapshot.sendApplyNotifications()
        if (condition()) return
        // Throws IllegalStateException once five seconds have passed.
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(5)
    }
}

fun main() {
    val ksafe = KSafe()

    Counter(ksafe).count = 3
    println("count read by a new Counter: ${Counter(ksafe).count}")

    // The second round starts from the name the first round stored, so it shows "Ada" before
    // "Grace".
    for (newName in listOf("Ada", "Grace")) {
        // The SideEffect appends on a Dispatchers.Default thread while this thread reads, so the
        // list must allow that.
        val shown = CopyOnWriteArrayList<String>()
        CompositionHost { NameTag(ksafe, newName, shown) }.use {
            awaitUntil { shown.lastOrNull() == newName }
        }
        println("composable showed: ${shown.joinToString(" then ")}")
    }
    // A fresh delegate reads the store, so this prints the last name a composable set.
    val stored = object { val name by ksafe.mutableStateOf("guest") }.name
    println("name in the store: $stored")

    println(UiSecurityViolation(SecurityViolation.DebuggerAttached))
}
