package com.android.studio.ml.bot.agents.tools.dependency

/** A group of libraries upgraded together, as the chat shows it. */
data class UpgradedLibraryGroupInfo(val libraries: List<UpgradedLibraryInfo>)

/** One library of a group: its versions before and after. */
data class UpgradedLibraryInfo(val fromVersion: String, val toVersion: String, val artifact: String, val isBom: Boolean)
