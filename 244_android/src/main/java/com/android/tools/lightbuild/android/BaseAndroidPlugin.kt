/*
 * Base for Android plugins: it turns the raw "android" configuration map into an extension object,
 * whose class subclasses may replace, and registers no functions by default.
 */
package com.android.tools.lightbuild.android

import com.android.tools.lightbuild.internal.api.plugin.SkyframePlugin
import com.android.tools.lightbuild.internal.api.skyframe.SkyFunctionRegistry

abstract class BaseAndroidPlugin : SkyframePlugin {

    override fun loadExtension(rawConfig: Map<String, Any?>): Pair<String, Any>? {
        // A missing or non-map "android" entry returns null, so no extension is produced.
        val androidConfig = rawConfig["android"] as? Map<String, Any?> ?: return null
        // The extension class must declare a no-argument constructor that reflection can call.
        val extension = getExtensionClass().getDeclaredConstructor().newInstance()
        extension.configure(androidConfig)
        return "android" to extension
    }

    open fun getExtensionClass(): Class<out AndroidExtension> {
        return AndroidExtension::class.java
    }

    override fun registerFunctions(registry: SkyFunctionRegistry) {
    }
}
