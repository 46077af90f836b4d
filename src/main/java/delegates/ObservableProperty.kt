package delegates

import kotlin.reflect.KProperty

/**
 * Skeletal implementation of the [PropertyDelegate] interface.
 */
public abstract class ObservableProperty<V>(initialValue: V) : PropertyDelegate<V> {
    private var value = initialValue

    /**
     * The callback to be called before the property changes its value.
     *
     * @param property the property being changed.
     * @param oldValue the property old value.
     * @param newValue the property new value.
     * @return `true` if the value of the property can be changed to the `newValue`
     * or `false` otherwise.
     * The default implementation returns `true` allowing the property change.
     */
    protected open fun beforeChange(property: KProperty<*>, oldValue: V, newValue: V) = true

    /**
     * The callback to be called after the change of the property is successfully executed.
     *
     * @param property the property changed.
     * @param oldValue the old value of the property.
     * @param newValue the new value of the property.
     */
    protected abstract fun afterChange(property: KProperty<*>, oldValue: V, newValue: V)


    // override this to change the logic of delegate
    override fun getValue(thisRef: Any?, property: KProperty<*>): V = value

    /**
     * The old value is read before the veto. If beforeChange returns false, nothing is stored and
     * afterChange is not called.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: V) {
        val oldValue = this.value
        if (!beforeChange(property, oldValue, value)) return
        // The value is stored before afterChange runs, so a getValue call from inside the callback
        // already returns the new value.
        this.value = value
        afterChange(property, oldValue, value)
    }


    override fun toString(): String = "ObservableProperty(value=$value)"

}
