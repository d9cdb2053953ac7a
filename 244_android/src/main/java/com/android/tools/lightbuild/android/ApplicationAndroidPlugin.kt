/*
 * Adds the manifest merge function for Android application modules, on top of whatever the base
 * Android plugin registers.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.android.manifest.AndroidFunctionNames
import com.android.tools.lightbuild.android.manifest.ManifestMergerFunction
import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry

class ApplicationAndroidPlugin : BaseAndroidPlugin() {

    override fun registerFunctions(registry: SkyFunctionRegistry) {
        // The base registrations run first; the shown base registers nothing.
        super.registerFunctions(registry)
        registry.register(AndroidFunctionNames.MANIFEST_MERGE, ManifestMergerFunction())
    }
}
