/*
 * Holds serializable include and exclude directory lists, both empty by default, and renders them
 * as a plus/minus list.
 */
package com.android.tools.asfp.config

import kotlinx.serialization.Serializable

@Serializable
data class DirectoriesConfig(
	val include: List<String> = listOf(),
	val exclude: List<String> = listOf()
) {
	override fun toString(): String {
		// An empty include list still yields the postfix newline, which ifBlank turns into an
		// empty string.
		val withPlus = include.joinToString("\n", postfix = "\n") { "\t+ $it" }
			.ifBlank { "" }
		val withMinus = exclude.joinToString("\n") { "\t- $it" }
			.ifBlank { "" }
		return "Directories =\n$withPlus$withMinus"
	}
}
