/*
 * Robolectric tests cover several small helpers: a TypeToken subclass that keeps its generic map
 * type, and loading a product index that FileStore wrote. They also cover isPrintable on an okio
 * Buffer, and the ascending and descending comparators, each of which reverses to the other.
 */
package util

import de.weekli.weekliwebwidgets.services.`WISDefinitions$ProductType`
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import product.Brochure
import product.FileStore
import product.ProductHelper
import typetoken.TypeToken
import util.meta.Metadata
import util.order.AscendingComparator
import util.order.DescendingComparator
import util.text.isPrintable

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    /**
     * Open so that the test's last assertion can subclass it once more.
     */
    open class Names : TypeToken<HashMap<Int, String>>()

    @Test
    fun typeTokenKeepsTheMapTypeForGson() {
        val context = RuntimeEnvironment.getApplication()
        val type = `WISDefinitions$ProductType`.WISProductTypeBrochure
        /**
         * The index is stored with the id as the JSON key "7" but looked up with the Int 7, and
         * the value comes back as a Brochure.
         */
        FileStore.write("""{"7":{"id":7,"title":"Uge 7"}}""", ProductHelper.getProductDir(context, type) + "/index.json")
        val brochure = ProductHelper.loadProductIndex(context, type)[7] as Brochure
        assertEquals("Uge 7", brochure.title)
        /**
         * toString gives the full generic type, with Kotlin's Int and String shown as their Java
         * classes.
         */
        assertEquals("java.util.HashMap<java.lang.Integer, java.lang.String>", Names().toString())
        // A subclass of a subclass names no type argument of its own.
        assertEquals("Missing type parameter.", assertThrows(RuntimeException::class.java) { object : Names() {} }.message)
    }

    @Test
    fun isPrintable() {
        val text = Buffer().writeUtf8("Tilbud på æbler\tog pærer\n")
        assertTrue(text.isPrintable())
        // The check leaves the buffer unread, so the whole text can still be read afterwards.
        assertEquals("Tilbud på æbler\tog pærer\n", text.readUtf8())
        assertFalse(Buffer().writeUtf8("ab\u0001c").isPrintable())
        assertFalse(Buffer().write(byteArrayOf(0x41, 0xE2.toByte(), 0x82.toByte())).isPrintable())
        // Only the first 16 code points are looked at.
        assertTrue(Buffer().writeUtf8("0123456789abcdef\u0001").isPrintable())
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun comparatorsOrderAndReverse() {
        val values = listOf(3, 1, 2) as List<Comparable<Any>>
        assertEquals(listOf(1, 2, 3), values.sortedWith(AscendingComparator))
        assertEquals(listOf(3, 2, 1), values.sortedWith(DescendingComparator))
        // reversed() returns the other object itself, not a new wrapping comparator.
        assertSame(DescendingComparator, AscendingComparator.reversed())
        assertSame(AscendingComparator, DescendingComparator.reversed())
        // util.meta.Metadata is the Class object of kotlin.Metadata, and the next line finds that
        // annotation on a Kotlin object.
        assertSame(kotlin.Metadata::class.java, Metadata)
        assertTrue(AscendingComparator::class.java.isAnnotationPresent(Metadata))
    }
}
