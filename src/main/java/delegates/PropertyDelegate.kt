package delegates

import kotlin.properties.ReadWriteProperty

/**
 * A read-write property delegate for properties of any owner.
 */
public interface PropertyDelegate<V> : ReadWriteProperty<Any?, V>
