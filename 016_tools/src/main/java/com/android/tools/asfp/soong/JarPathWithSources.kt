/*
 * Returns a jar's path only when some entry ends in .java or .kt; a missing or unreadable jar
 * yields null.
 */
package com.android.tools.asfp.soong

import java.nio.file.Path
import java.util.jar.JarFile

fun jarPathIfHasSources(jarPath: Path): Path? =
    try {
        JarFile(jarPath.toFile()).use { jar ->
            val hasSources =
                jar.entries().asSequence().any { entry ->
                    entry.name.endsWith(".java") || entry.name.endsWith(".kt")
                }

            if (hasSources) jarPath else null
        }
    } catch (e: Exception) {
        null
    }
