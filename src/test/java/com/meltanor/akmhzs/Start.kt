package com.meltanor.akmhzs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start (see README): launches MainActivity under Robolectric and sends each call given in
// -Dcalls, split by spaces, as "method" or "method=url", printing each reply. Not a test: the
// default test run leaves it out.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val activity = startApp()
        println("started: ${activity.title}")
        for (call in System.getProperty("calls", "").split(' ').filter(String::isNotBlank)) {
            val url = if ('=' in call) call.substringAfter('=') else null
            println("$call -> ${activity.send(call.substringBefore('='), url)}")
        }
    }
}
