/*
 * Holds the function name that links manifest merge keys to the merger function.
 */
package com.android.tools.lightbuild.android.manifest

import com.google.devtools.build.skyframe.SkyFunctionName

object AndroidFunctionNames {
    /**
     * It is created non-hermetic; the merger function reads and writes files directly.
     */
    val MANIFEST_MERGE: SkyFunctionName = SkyFunctionName.createNonHermetic("ANDROID_MANIFEST_MERGE")
}
