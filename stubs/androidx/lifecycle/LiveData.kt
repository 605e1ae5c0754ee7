// Stand-in for androidx.lifecycle's LiveData (no registry here serves it), not its code: it holds a value; a
// posted value waits in mPendingData, under mDataLock, until a task on the main thread sets it.
package androidx.lifecycle

/** Holds a value of type [T]. */
open class LiveData<T> {
    @JvmField val mDataLock = Any()

    @JvmField @Volatile var mPendingData: Any? = NOT_SET

    private var data: Any? = NOT_SET

    /** The value set last, or null before any. */
    @Suppress("UNCHECKED_CAST")
    fun getValue(): T? = data.takeIf { it !== NOT_SET } as T?

    /** Sets the value. */
    open fun setValue(value: T) {
        data = value
    }

    companion object {
        /** Marks "no value". */
        @JvmField val NOT_SET = Any()
    }
}
