/*
 * Picks a default project JDK from a checkout's prebuilts/jdk tree, trying the newest listed
 * version first.
 */
package com.android.tools.asfp.sdk

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.projectRoots.Sdk
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

const val JDK8 = "jdk8"
const val JDK11 = "jdk11"
const val JDK17 = "jdk17"
const val JDK21 = "jdk21"
const val JDK25 = "jdk25"
const val LINUX = "linux-x86"

/**
 * The newest version comes first, so the first existing directory wins.
 */
val JDK_PRIORITY_LIST = listOf(JDK25, JDK21, JDK17, JDK11, JDK8)

val PLATFORM_JDK_DIR: Path = Path.of("prebuilts", "jdk")

fun getDefaultProjectSdk(repoCheckout: Path): Sdk? {
    for (jdk in JDK_PRIORITY_LIST) {
        val jdkPath = repoCheckout.resolve(PLATFORM_JDK_DIR).resolve(jdk).resolve(LINUX)
        if (Files.exists(jdkPath)) {
            // The JDK is named from the checkout directory and version. For example, /w/main with
            // jdk21 gives "main jdk21" at /w/main/prebuilts/jdk/jdk21/linux-x86.
            return IdeSdks.findOrCreateJdk(repoCheckout.name + " " + jdk, jdkPath)
        }
    }
    // Reached when no listed JDK exists under the checkout.
    return null
}
