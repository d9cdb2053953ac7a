/*
 * Holds a map of user environment variables plus an inherit-from-config flag, with copy-based
 * setters and conversion between the map and semicolon-separated text.
 */
package com.android.tools.asfp.run.env

import com.intellij.execution.util.EnvVariablesTable
import com.intellij.openapi.util.text.StringUtil

data class EnvironmentVariables(
    val vars: Map<String, String>,
    val shouldInheritFromConfig: Boolean,
) {
    fun withVars(vars: Map<String, String>) = copy(vars = vars)
    fun withShouldInheritFromConfig(shouldInheritFromConfig: Boolean) =
        copy(shouldInheritFromConfig = shouldInheritFromConfig)

    companion object {
        fun create(strVars: String, shouldInherit: Boolean) =
            EnvironmentVariables(EnvVariablesTable.parseEnvsFromText(strVars), shouldInherit)

        // Trims each key and value, escapes any ';' inside them, and joins pairs as k=v with ';',
        // so {" A": "1 "} becomes A=1.
        fun stringifyVars(vars: Map<String, String>): String = vars.map { (k, v) ->
            StringUtil.escapeChar(k.trim(), ';') + "=" + StringUtil.escapeChar(v.trim(), ';')
        }.joinToString(";")
    }
}
