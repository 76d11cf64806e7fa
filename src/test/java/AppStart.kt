/*
 * Uses native graphics and a fixed 411 by 731 dp screen, so the window is drawn with real pixels
 * at a known size.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrotor.reader.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

// Start runner (not a test): launches MainActivity, lets its looper run, prints the texts on
// screen and writes target/app-start.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Eight rounds of running the looper, sleeping 100 ms and advancing the looper clock 250
        // ms give about 0.8 s real time and 2 s looper time for delayed work.
        repeat(8) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
        }
        val root = activity.window.decorView
        printTexts(root)
        // Uses the decor view's laid-out size; a width or height of 0 makes createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        // A TextView is printed only if its text is not blank and part of it is on screen. An
        // invisible parent stops the walk into its subtree.
        if (view is TextView && view.text.isNotBlank() && view.getGlobalVisibleRect(Rect())) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
