package util.order

// Compares values in their natural order.
internal object AscendingComparator : Comparator<Comparable<Any>> {

    /**
     * Ascending order takes its sign from a's compareTo.
     */
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int = a.compareTo(b)

    /**
     * Returns the shared singleton, so reversing twice gives back this object.
     */
    override fun reversed(): Comparator<Comparable<Any>> = DescendingComparator
}
