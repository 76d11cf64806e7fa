package math

object LongMath {

    // The smaller of two longs.
    fun min(a: Long, b: Long): Long = if (a <= b) a else b
}
