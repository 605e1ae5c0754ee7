package h0

/** The key of one stored preference; keys with the same name are equal. */
data class e_2(val name: String)
