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
  ) : DependencyUpdaterState()

  sealed class UpgradeResult : DependencyUpdaterState() {
    /** The upgrades made, by artifact. */
    data class Upgraded(val upgrades: Map<String, LibraryUpgrade.IndividualUpgrade>) : UpgradeResult()

    data class Error(val message: String) : UpgradeResult()
  }
}
