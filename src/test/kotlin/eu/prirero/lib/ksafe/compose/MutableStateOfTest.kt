/*
 * Checks state from ksafe.mutableStateOf outside composition: new instances read back a set, an
 * early holder takes a value stored later, and a holder given a scope follows every change.
 */
package eu.prirero.lib.ksafe.compose

import awaitUntil
import eu.prirero.lib.ksafe.KSafe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test

class MutableStateOfTest {
    private val ksafe = KSafe()

    private inner class Counter(scope: CoroutineScope? = null) {
        var count by ksafe.mutableStateOf(0, scope = scope)
    }

    private inner class Tally {
        /**
         * Key "count" matches Counter's property name, so the tests expect Tally and Counter to
         * address one entry.
         */
        var tally by ksafe.mutableStateOf(0, key = "count")
    }

    @Test
    fun setPersistsAndNewInstancesReadItBack() {
        Counter().count = 5

        assertEquals(5, Counter().count)
        assertEquals(5, Tally().tally)
    }

    @Test
    fun coldStartTakesTheValueStoredLater() {
        val early = Counter()

        Tally().tally = 7

        awaitUntil { early.count == 7 }
    }

    @Test
    fun callersScopeFollowsEveryLaterChange() {
        val scope = CoroutineScope(Dispatchers.Default)
        val watcher = Counter(scope)
        val writer = Tally()
        try {
            writer.tally = 1
            awaitUntil { watcher.count == 1 }
            writer.tally = 2
            awaitUntil { watcher.count == 2 }
        } finally {
            // Cancelling stops whatever the watcher started in this scope once the test ends.
            scope.cancel()
        }
    }
}
