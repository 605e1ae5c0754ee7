package common

/** The defaults a tracker's state is set with. */
enum class Defaults { NONE }
