package com.android.studio.ml.bot.agents.tools.dependency

import kotlinx.coroutines.flow.StateFlow

/** A dependency upgrade the chat shows and the user answers: which upgrades to include, then accept or decline. */
interface DependencyUpdater {
  val state: StateFlow<DependencyUpdaterState>

  /** Whether the user may still change the choice. */
  val isEnabled: StateFlow<Boolean>

  fun onMigrateToCatalogsSelected(isSelectedState: Boolean)

  fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean)

  fun onSelectAll(isSelected: Boolean)

  fun onAcceptOrDecline(accepted: Boolean)
}
