package com.android.studio.ml.bot.agents.tools.dependency

import java.net.URL

/** An upgrade of a library from one version to another, as the chat lists it. */
sealed class LibraryUpgrade {
  abstract val artifact: String
  abstract val fromVersion: String
  abstract val toVersion: String
  abstract val releaseNotesUrl: URL?

  data class IndividualUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    val releaseNotes: String?,
    override val releaseNotesUrl: URL?,
  ) : LibraryUpgrade()

  /** A group's upgrade: its first library, and the others upgraded with it ([includedUpgrades]). */
  data class GroupUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    val releaseNotes: String?,
    val included: Boolean,
    val includedUpgrades: List<IndividualUpgrade>,
    override val releaseNotesUrl: URL?,
    val isBom: Boolean,
    val uiGroup: UpgradedLibraryGroupInfo,
  ) : LibraryUpgrade() {
    /** Whether the user keeps this group in the upgrade (007 DependencyUpdateToolCall's name). */
    val isSelected: Boolean get() = included
  }
}
