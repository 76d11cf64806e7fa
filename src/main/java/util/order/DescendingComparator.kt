package util.order

// Compares values in reverse natural order.
internal object DescendingComparator : Comparator<Comparable<Any>> {

    /**
     * The arguments are swapped, so larger values sort first.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = b.compareTo(a)

    /**
     * Reversing gives back the ascending singleton.
     */
    override fun reversed(): Comparator<Comparable<Any>> = AscendingComparator
}
