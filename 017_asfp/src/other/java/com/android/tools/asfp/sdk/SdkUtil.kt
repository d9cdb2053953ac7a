package com.android.tools.asfp.sdk

import com.android.tools.idea.sdk.IdeSdks
import com.intellij.openapi.projectRoots.Sdk

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.name

/** The JDK11 entry. **/
const val JDK11 = "jdk11"
/** The JDK17 entry. **/
const val JDK17 = "jdk17"
/** The JDK21 entry. **/
const val JDK21 = "jdk21"

/** The Linux directory. **/
const val LINUX = "linux-x86"

/** The list of JDKs by priority. A lower index means a higher priority. **/
val JDK_PRIORITY_LIST = listOf(JDK21, JDK17, JDK11)

/** The default location of the platform JDK under the repo checkout. */
val PLATFORM_JDK_DIR: Path = Path.of("prebuilts", "jdk")

/**
 * Returns the default [Sdk] for the specified [repoCheckout], given the default JDK selection
 * strategy.
 *
 * @param repoCheckout the Android repo checkout.
 * @return the default [Sdk] for the specified [repoCheckout], given the default JDK selection
 *   strategy. Returns null if Soong's JDKs are not found at the expected paths.
 */
internal fun getDefaultProjectSdk(repoCheckout: Path): Sdk? {
  // Check if Soong's JDKs exist at the expected paths.
  for (jdk in JDK_PRIORITY_LIST) {
    // For jdk21 this resolves to <checkout>/prebuilts/jdk/jdk21/linux-x86.
    val jdkPath = repoCheckout.resolve(PLATFORM_JDK_DIR).resolve(jdk).resolve(LINUX)
    if (Files.exists(jdkPath)) {
      // The first existing JDK in priority order wins. Its name joins the checkout directory name
      // and the entry, e.g. "aosp jdk21".
      return IdeSdks.findOrCreateJdk("${repoCheckout.name} $jdk", jdkPath)
    }
  }
  // Reached only when none of the prioritized JDK directories exist.
  return null
}
