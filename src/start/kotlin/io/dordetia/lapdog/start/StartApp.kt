package io.dordetia.lapdog.start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: runs the steps in the file named by -Dsteps on the app under Robolectric. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val file = File(System.getProperty("steps") ?: "stubs/steps/tour.txt")
        println("# steps: $file")
        val phone = Phone()
        phone.launch()
        try {
            file.readLines().forEach(phone::step)
        } finally {
            phone.close()
        }
    }
}
