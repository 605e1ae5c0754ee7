package state

/** Something whose state is set by number. */
interface StateController {
    fun setState(state: Int)
}
