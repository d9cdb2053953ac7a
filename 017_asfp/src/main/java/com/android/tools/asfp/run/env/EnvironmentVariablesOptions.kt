/*
 * Persistent state for environment variables: the user map serializes as var entries keyed by
 * name, next to an inherit flag, and set and get convert to and from EnvironmentVariables.
 */
package com.android.tools.asfp.run.env

import com.intellij.configurationStore.Property
import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.XMap

class EnvironmentVariablesOptions : BaseState() {
    @Property
    @get:XMap(entryTagName = "var", keyAttributeName = "name")
    val userVars by linkedMap<String, String>()

    var shouldInheritFromConfig by property(true)

    fun set(env: EnvironmentVariables) {
        userVars.clear()
        userVars.putAll(env.vars)
        incrementModificationCount()
        shouldInheritFromConfig = env.shouldInheritFromConfig
    }

    fun get(): EnvironmentVariables =
        EnvironmentVariables(userVars, shouldInheritFromConfig)
}
