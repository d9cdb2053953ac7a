/*
 * An immutable pair of user environment variables and an inherit-from-config flag, with copy-based
 * setters and conversion to and from the semicolon-separated text that EnvVariablesTable parses.
 */
package com.android.tools.asfp.run.env

import com.intellij.execution.util.EnvVariablesTable
import com.intellij.openapi.util.text.StringUtil

data class EnvironmentVariables(val vars: Map<String, String>, val shouldInheritFromConfig: Boolean) {
    fun withVars(vars: Map<String, String>): EnvironmentVariables {
        return copy(vars = vars)
    }

    fun withShouldInheritFromConfig(shouldInheritFromConfig: Boolean): EnvironmentVariables {
        return copy(shouldInheritFromConfig = shouldInheritFromConfig)
    }

    companion object {
        fun create(strVars: String, shouldInherit: Boolean): EnvironmentVariables {
            val map = EnvVariablesTable.parseEnvsFromText(strVars)
            return EnvironmentVariables(map, shouldInherit)
        }

        /**
         * Semicolons inside names or values are backslash-escaped, so {A="x;y", B="1"} becomes
         * A=x\;y;B=1.
         */
        fun stringifyVars(vars: Map<String, String>): String =
            vars.map { (k, v) -> StringUtil.escapeChar(k, ';') + "=" + StringUtil.escapeChar(v, ';') }.joinToString(";")
    }
}
