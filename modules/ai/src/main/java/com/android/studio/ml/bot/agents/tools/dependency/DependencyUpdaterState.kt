package com.android.studio.ml.bot.agents.tools.dependency

/** Where a dependency upgrade stands: looking for upgrades, offering them, or done. */
sealed class DependencyUpdaterState {
  data object Initializing : DependencyUpdaterState()

  /** The upgrades found, by group, the indirect ones, and whether the user may still choose ([isSelectable]). */
  data class OfferedUpgrades(
    val includedUpgrades: List<LibraryUpgrade.GroupUpgrade>,
    val indirectUpgrades: List<LibraryUpgrade.IndividualUpgrade>,
    val migrateToCatalog: Boolean,
    val isSelectable: Boolean,
  ) : DependencyUpdaterState() {
    // The names 007 DependencyUpdateToolCall reads: the offered groups, and the version catalog choice (offered while
    // the user may still choose; [migrateToCatalog] is what is chosen).
    val upgrades: List<LibraryUpgrade.GroupUpgrade> get() = includedUpgrades
    val canMigrateToCatalog: Boolean get() = isSelectable
    val migrateToCatalogSelected: Boolean get() = migrateToCatalog
  }

  sealed class UpgradeResult : DependencyUpdaterState() {
    /** The upgrades made, by artifact. */
    data class Upgraded(val upgrades: Map<String, LibraryUpgrade.IndividualUpgrade>) : UpgradeResult() {
      /** Each upgraded artifact with the version it went to, as the chat lists them. */
      val artifactsToVersionList: List<Pair<String, String>> get() = upgrades.map { (artifact, upgrade) -> artifact to upgrade.toVersion }
    }

    data class Error(val message: String) : UpgradeResult()
  }
}
