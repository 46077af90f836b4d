/*
 * Checks that SingleResolvePromise forwards only the first resolve or reject to its delegate and
 * drops every later call, whichever kind comes first.
 */
package com.talnotor.apps.deepart

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingleResolvePromiseTest {
  /**
   * Applies the calls in order to one wrapper around a RecordingPromise and returns what reached
   * the delegate.
   */
  private fun settleInTurn(vararg calls: (SingleResolvePromise) -> Unit): List<Pair<String, Any?>> {
    val delegate = RecordingPromise()
    val promise = SingleResolvePromise(delegate, "Test", "method")
    calls.forEach { it(promise) }
    return delegate.settlements
  }

  @Test
  fun onlyTheFirstSettlementReachesTheDelegate() {
    assertEquals(
        listOf("resolve" to "first"),
        settleInTurn({ it.resolve("first") }, { it.resolve("second") }, { it.reject("E", "late") }))
    assertEquals(
        listOf("reject" to "E1"),
        settleInTurn(
            { it.reject("E1", IllegalStateException()) }, { it.resolve("late") }, { it.reject("E2", "late") }))
  }
}
