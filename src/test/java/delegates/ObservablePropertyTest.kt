/*
 * Checks ObservableProperty's order of steps. A beforeChange that returns false keeps the old
 * value and skips afterChange. An allowed value is stored before afterChange runs, as afterChange
 * reads the property back to show.
 */
package delegates

import kotlin.reflect.KProperty
import org.junit.Assert.assertEquals
import org.junit.Test

class ObservablePropertyTest {
  private val changes = mutableListOf<String>()

  /** Refuses negative values and notes each change with the value that the property reads then. */
  private val delegate =
      object : ObservableProperty<Int>(1) {
        override fun beforeChange(property: KProperty<*>, oldValue: Int, newValue: Int) = newValue >= 0

        override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
          // Reading count here goes through the delegate, so the note shows whether the new value
          // is already stored.
          changes += "$oldValue->$newValue reads ${count}"
        }
      }
  private var count: Int by delegate

  @Test
  fun vetoKeepsTheValueAndAllowedChangeIsStoredBeforeAfterChange() {
    count = -5
    assertEquals(1, count)
    assertEquals(emptyList<String>(), changes)

    count = 7
    assertEquals(7, count)
    assertEquals(listOf("1->7 reads 7"), changes)
  }
}
