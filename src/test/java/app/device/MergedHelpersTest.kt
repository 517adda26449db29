/*
 * Calls three helpers directly and pins their answers: PlatformCallHandler passing split infos on
 * to an embedding callback, AppInfoMapper kind 2 answering a JavaScript prompt from an M, and
 * SensorReader. SensorReader is built with a kind number and then applied to one argument whose
 * meaning depends on that kind.
 */
package app.device

import android.webkit.JsPromptResult
import androidx.window.embedding.EmbeddingCompat
import androidx.window.embedding.EmbeddingInterfaceCompat
import app.cert.M
import e1.g_2
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MergedHelpersTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun acceptHandsSplitInfosToTheEmbeddingCallback() {
        var received: List<*>? = null
        val callback = object : EmbeddingInterfaceCompat.EmbeddingCallbackInterface {
            override fun onSplitInfoChanged(splitInfo: List<*>?) {
                received = splitInfo
            }
        }
        PlatformCallHandler(callback, EmbeddingCompat()).accept(listOf("split"))
        assertEquals(listOf("split"), received)
    }

    @Test
    fun appInfoMapperKindTwoAnswersJsPrompts() {
        val confirmed = mutableListOf<String>()
        // Each case gets a fresh prompt result that records the text it is confirmed with, and the
        // mapper itself must return null.
        fun answer(response: M) = JsPromptResult { confirmed.add((it as JsPromptResult).stringResult) }.also {
            assertNull(AppInfoMapper(2, null, it)(response))
        }

        // A value in b confirms with its text, and no value with no failure cancels. A failure
        // with d set neither cancels nor confirms; it is logged under the K1 tag instead.
        assertFalse(shadowOf(answer(M("text", null, false))).wasCancelled())
        assertTrue(shadowOf(answer(M(null, null, false))).wasCancelled())
        assertFalse(shadowOf(answer(M(null, IllegalStateException("offline"), true))).wasCancelled())
        assertEquals(listOf("text"), confirmed)
        assertEquals("offline", ShadowLog.getLogsForTag("K1").single().throwable.message)
    }

    @Test
    fun sensorReaderKinds() {
        assertEquals(true, SensorReader(0)(File("/sys/class/thermal/thermal_zone0")))
        assertEquals(false, SensorReader(0)(File("/sys/class/thermal/cooling_device0")))

        fun read(text: String) = SensorReader(1)(folder.newFile().apply { writeText(text) })
        // 45500 reads as 45.5 while 42 stays 42.0, so the division by 1000 applies to the large
        // raw reading but not to the small one.
        assertEquals(45.5, read("45500\n"))
        assertEquals(42.0, read("42"))
        assertNull(read("hot"))
        assertNull(SensorReader(1)(File(folder.root, "missing")))

        // Kinds 2 to 5 give null for a g_2, while kind 6 gives true for null and false for 1.
        for (kind in 2..5) assertNull(SensorReader(kind)(g_2()))
        assertEquals(true, SensorReader(6)(null))
        assertEquals(false, SensorReader(6)(1))
    }
}
