package com.android.tools.asfp.config

import kotlinx.serialization.Serializable

/**
 * Provides a filter list of modules
 * @param include The modules to include
 * @param exclude The modules to exclude
 */
@Serializable
data class ModulesConfig(
	val include: List<String> = listOf(),
	val exclude: List<String> = listOf()
) {

	/**
	 * Include lines get a trailing newline so exclude lines follow on their own; include ["a"],
	 * exclude ["b"] gives "\nModules =\n\t+ a\n\t- b".
	 */
	override fun toString(): String =
		"\nModules =\n${
			include
				.joinToString(
					prefix = "",
					separator = "\n",
					postfix = "\n",
					limit = -1,
					truncated = "...",
					transform = { "\t+ $it" }
				).let { if (it.isBlank()) "" else it }
		}${
			exclude
				.joinToString(
					prefix = "",
					separator = "\n",
					postfix = "",
					limit = -1,
					truncated = "...",
					transform = { "\t- $it" }
				).let { if (it.isBlank()) "" else it }
		}"

}
