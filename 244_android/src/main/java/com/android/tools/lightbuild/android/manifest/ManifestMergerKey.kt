/*
 * A Skyframe key naming a module path; data class equality lets equal paths share one cached merge
 * value.
 */
package com.android.tools.lightbuild.android.manifest

import com.google.devtools.build.skyframe.SkyFunctionName
import com.google.devtools.build.skyframe.SkyKey

data class ManifestMergerKey(val modulePath: String) : SkyKey {
    override fun functionName(): SkyFunctionName {
        return AndroidFunctionNames.MANIFEST_MERGE
    }
}
