package e6

/** Copies collections for ProviderFilter. */
object k_2 {
    /** The distinct elements of [items], in their order. */
    @JvmStatic
    fun <T> h1(items: Iterable<T>): Set<T> = items.toCollection(LinkedHashSet())
}
