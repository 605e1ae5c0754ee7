package e6

/** Copies maps for ProviderFilter. */
object v_2 {
    /** A mutable copy of [map], in its order. */
    @JvmStatic
    fun <K, V> w0(map: Map<out K, V>): MutableMap<K, V> = LinkedHashMap(map)
}
