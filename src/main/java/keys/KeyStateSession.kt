package keys

/** A session that edits key states in its [store] and then commits one. */
interface KeyStateSession {
    val store: Store

    fun commit(state: KeyStates)

    /** Key states by key code. */
    interface Store {
        fun reset(value: Int)

        fun put(key: Int, state: KeyStates)
    }
}
