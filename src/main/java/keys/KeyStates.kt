package keys

/** The state of a key. */
enum class KeyStates { DEFAULT }
