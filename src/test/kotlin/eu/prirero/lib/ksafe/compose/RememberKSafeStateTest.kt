/*
 * Drives rememberKSafeState through a real CompositionHost, where a SideEffect appends each
 * composed value to shown, so the list is the sequence of values the composable displayed. The
 * tests check three things: a stored value appears first and a later set is persisted, writes from
 * outside reach the composable when observed, and two properties with one explicit key share the
 * entry.
 */
package eu.prirero.lib.ksafe.compose

import CompositionHost
import NameTag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import awaitUntil
import eu.prirero.lib.ksafe.KSafe
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test

class RememberKSafeStateTest {
    private val ksafe = KSafe()
    /**
     * Appended during recomposition on the recomposer's Default-dispatcher coroutine and read by
     * the test thread, hence the thread-safe list.
     */
    private val shown = CopyOnWriteArrayList<String>()

    private inner class Stored {
        var name by ksafe.mutableStateOf("guest")
    }

    private fun compose(content: @Composable () -> Unit, check: () -> Unit) =
        CompositionHost(content).use { check() }

    @Test
    fun storedValueShowsAndASetIsStoredAndRecomposes() {
        Stored().name = "Ada"
        compose({ NameTag(ksafe, "Grace", shown) }) {
            awaitUntil { shown.lastOrNull() == "Grace" }
        }
        assertEquals(listOf("Ada", "Grace"), shown)
        assertEquals("Grace", Stored().name)
    }

    @Test
    fun externalChangesReachTheComposableWhenObserved() {
        compose({
            val name by ksafe.rememberKSafeState("guest", observeExternalChanges = true)
            val showing = name
            SideEffect { shown += showing }
        }) {
            // Waits for the first composition so the writes below land after the state exists.
            awaitUntil { shown.isNotEmpty() }
            Stored().name = "Ada"
            awaitUntil { shown.lastOrNull() == "Ada" }
            Stored().name = "Grace"
            awaitUntil { shown.lastOrNull() == "Grace" }
        }
    }

    @Test
    fun propertiesSharingAnExplicitKeyShareTheEntry() {
        compose({
            var first by ksafe.rememberKSafeState("guest", key = "shared")
            val second by ksafe.rememberKSafeState("guest", key = "shared")
            val showing = second
            SideEffect { shown += showing }
            LaunchedEffect(Unit) { first = "Ada" }
        }) {
            awaitUntil { shown.lastOrNull() == "Ada" }
        }
    }
}
