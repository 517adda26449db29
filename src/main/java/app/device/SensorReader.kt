/*
 * Small function object whose kind selects the job. Kind 0 keeps files whose names start with
 * thermal_zone, and kind 1 reads a file's trimmed text as a number. The fallback branch reports
 * whether value is null.
 */
package app.device

import java.io.File

class SensorReader(@JvmField val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val file = value as File
                return file.name.startsWith("thermal_zone")
            }
            1 -> {
                val file = value as File?
                return runCatching {
                    file!!.reader().use { it.readText().trim() }.toDoubleOrNull()
                }.getOrNull()?.let { rawValue ->
                    // Values above 1000 are scaled down by 1000.
                    if (rawValue > 1_000) {
                        // Example: 42500 becomes 42.5, while 38 stays 38.0. Exactly 1000 is not
                        // scaled.
                        rawValue / 1_000.0
                    } else {
                        rawValue
                    }
                }
            }
            2 -> {
                value as e1.g_2
                return null
            }
            3 -> {
                value as e1.g_2
                return null
            }
            4 -> {
                value as e1.g_2
                return null
            }
            5 -> {
                value as e1.g_2
                return null
            }
            else -> return value == null
        }
    }
}
