/*
 * Runs a dependency-update refactoring that was prepared beforehand and handed to the tool through
 * the tool context's custom data. A live handler turns the continuation's library manager into an
 * offered-upgrades state. It updates that state as the UI toggles groups, select-all or catalog
 * migration, then suspends until the user accepts or declines. On acceptance, if the continuation
 * is still valid, it finishes the refactoring on the EDT, records the resulting file changes and
 * returns a serialized result. A restored handler only rebuilds the final state from a stored
 * response's status and ignores all interaction.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.Response
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolCallMetadata
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * An agent tool that invokes the update dependencies refactoring.
 */
@ToolDescription(
  summary = "Invokes the update dependencies refactoring",
  instructions = "It is not meant to be called by an LLM, but directly by custom agents.",
  examples = [],
)
/**
 * Creates a fresh handler for a new call and a read-only restored handler when a call is rebuilt
 * from a stored Response.
 */
class UpdateDepsRefactoringTool : Tool<NoArgs> {

  override val name: String = "update_deps_refactoring"

  override fun getRunningDisplayText(args: NoArgs): String {
    return "Starting update dependencies refactoring"
  }

  override fun getCompletedDisplayText(args: NoArgs): String {
    return "Finished update dependencies refactoring"
  }

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler {
    return UpdateDepsRefactoringToolHandler(context)
  }

  /**
   * Only the response is used here; project, args and metadata are ignored.
   */
  override suspend fun restoreHandler(project: Project, args: NoArgs, response: Response, metadata: ToolCallMetadata): ToolHandler {
    return RestoredUpdateDepsRefactoringToolHandler(response)
  }

  override val statusMessage: String
    get() = "Waiting for user confirmation..."

  /**
   * A tool handler instance, which is restored after deserialization.
   */
  class RestoredUpdateDepsRefactoringToolHandler(response: Response) : ToolHandler, DependencyUpdater {

    /**
     * When the response carries no status, an empty string is passed to the deserializer instead.
     */
    override val state: StateFlow<DependencyUpdaterState> = MutableStateFlow(UpgradeStatusSerializer.deserialize(response.status ?: ""))

    /**
     * Fixed at false, so UI controls bound to it stay disabled for a restored call.
     */
    override val isEnabled: StateFlow<Boolean> = MutableStateFlow(false)

    override suspend fun handle(): Response {
      // Not expected to be called.
      throw IllegalStateException("handle should not be invoked on a restored object")
    }

    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {
      // Not allowed
    }

    override fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean) {
      // Not allowed
    }

    override fun onSelectAll(isSelected: Boolean) {
      // Not allowed
    }

    override fun onAcceptOrDecline(accepted: Boolean) {
      // Not allowed
    }
  }
  /**
   * A tool handler instance. 
   */
  class UpdateDepsRefactoringToolHandler(val context: ToolContext): ToolHandler, DependencyUpdater {

    /**
     * Read when the handler is constructed; requireNotNull throws if the continuation was not
     * stored under the key, so createHandler fails before handle can run.
     */
    private val continuation = requireNotNull(context.customContext.getUserData(UpdateDepsRefactoringTool.REFACTORING_CONTINUATION_KEY))

    private val _state: MutableStateFlow<DependencyUpdaterState> = MutableStateFlow(DependencyUpdaterState.Initializing)

    override val state = _state.asStateFlow()

    private val _isEnabled: MutableStateFlow<Boolean> = MutableStateFlow(true)

    override val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

    /**
     * Completed by onAcceptOrDecline; only the first completion takes effect. If the answer
     * arrives before handle reaches await, await returns it at once.
     */
    private val userApproval = CompletableDeferred<Boolean>()

    override suspend fun handle(): Response {
      try {
        // The state is published before the empty check, so even the "No libraries to update" path
        // leaves an OfferedUpgrades state behind rather than Initializing.
        _state.value = findOfferedUpgrades(context.project, continuation)
        if (continuation.libraryManager.groups.isEmpty()) {
          return Response.success("No libraries to update")
        }
        val userApproved = userApproval.await()
        // Checked after the possibly long wait for approval, under a read action, because the
        // project may have changed meanwhile.
        val valid = runReadAction {
          continuation.stillValid()
        }
        val errorStatus: Response.ToolExecutionStatus
        val message: String
        if (valid && userApproved) {
          // Finishing runs on the EDT and reports success as a boolean.
          val status = withContext(Dispatchers.EDT) { continuation.finish() }
          if (status) {
            val result = DependencyUpdaterState.UpgradeResult.Upgraded(findSelectedUpgrades(continuation.libraryManager))
            _state.value = result
            // Only changes that convert to a non-null file change are recorded, and nothing is
            // recorded when the context has no change list.
            continuation.agentChanges.forEach {
              val fileChange = it.asFileChange()
              if (fileChange != null) {
                context.changes?.add(fileChange)
              }
            }
            return Response.success(UpgradeStatusSerializer.serialize(result))
          } else {
            message = "Failed to update dependencies"
            errorStatus = Response.ToolExecutionStatus.ERROR_OCCURRED
          }
        } else {
          // Invalidity takes precedence: if the continuation is stale and the user also declined,
          // the message still reports that dependencies changed.
          message = if (!valid) {
            "Dependencies have changed, start over again."
          } else {
            "User Cancelled"
          }
          errorStatus = Response.ToolExecutionStatus.ERROR_OCCURRED
        }
        val result = DependencyUpdaterState.UpgradeResult.Error(message)
        _state.value = result
        return Response.error(UpgradeStatusSerializer.serialize(result), errorStatus)
      } finally {
        // Runs on every exit, including the empty case and exceptions, so the UI stops accepting
        // selections once handle ends.
        _isEnabled.value = false
      }
    }

    /**
     * Each selection callback mutates the library manager and then rebuilds the whole offered
     * state from it.
     */
    override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {
      continuation.libraryManager.migrateToCatalog = isSelectedState
      _state.value = findOfferedUpgrades(context.project, continuation)
    }

    override fun onLibraryGroupSelected(
      libraryGroup: LibraryUpgrade.GroupUpgrade,
      isSelected: Boolean
    ) {
      // Matches by artifact sets, ignoring order: a UI group headed by artifact a with included
      // upgrades b and c selects the manager group whose libraries are exactly {a, b, c}. If none
      // matches, only the state is rebuilt.
      val group = continuation.libraryManager.groups.firstOrNull { it.libraries.map { libraryUpgrade -> libraryUpgrade.artifact }.toSet() == buildSet<String> {
        add(libraryGroup.artifact)
        addAll(libraryGroup.includedUpgrades.map { it.artifact })
      } }
      if (group != null) {
        group.included = isSelected
      }
      _state.value = findOfferedUpgrades(context.project, continuation)
    }

    override fun onSelectAll(isSelected: Boolean) {
      continuation.libraryManager.groups.forEach { it.included = isSelected }
      _state.value = findOfferedUpgrades(context.project, continuation)
    }

    override fun onAcceptOrDecline(accepted: Boolean) {
      userApproval.complete(accepted)
    }


    private fun findOfferedUpgrades(project: Project, continuation: UpdateDependenciesProcessor.UpdateDependenciesContinuation): DependencyUpdaterState.OfferedUpgrades {
      // Groups are listed in their sorted order. The first library of each group becomes the
      // group's head entry and the rest become its child upgrades; first() throws if a group has
      // no libraries.
      val includedUpgrades = continuation.libraryManager.groups.sorted().map {
        val group = it
        val firstLibrary = it.libraries.first()
        LibraryUpgrade.GroupUpgrade(
          firstLibrary.artifact,
          firstLibrary.fromVersion,
          firstLibrary.toVersion,
          null,
          group.included,
          group.libraries.drop(1).map {
            LibraryUpgrade.IndividualUpgrade(
              it.artifact,
              it.fromVersion,
              it.toVersion,
              null,
              getReleaseNotesUrl(it)
            )
          },
          getReleaseNotesUrl(firstLibrary),
          firstLibrary.isBom,
          group.asUiGroup()
        )
      }
      // Indirect dependencies are shown without release-note URLs and carry no inclusion flag.
      val indirectUpgrades = continuation.libraryManager.indirectDependencies.values.map {
        LibraryUpgrade.IndividualUpgrade(
          it.artifact,
          it.fromVersion,
          it.toVersion,
          null,
          null
        )
      }
      return DependencyUpdaterState.OfferedUpgrades(
        includedUpgrades,
        indirectUpgrades,
        continuation.libraryManager.migrateToCatalog,
        true
      )
    }

    /**
     * Returns null when the factory has no fetcher for the library; otherwise the fetcher decides
     * the URL for the from-to version range.
     */
    private fun getReleaseNotesUrl(upgradedLibrary: UpgradedLibrary): URL? {
      val library = MavenLibrary(
        upgradedLibrary.groupId(),
        upgradedLibrary.artifactId(),
        Version.parse(upgradedLibrary.fromVersion)
      )

      // Build a query:
      val query = ReleaseNotesQuery(
        library, upgradedLibrary.toVersion
      )

      // Verify that we can fetch it:
      val fetcher = ReleaseNotesFetcherFactory.create(library) ?: return null

      return fetcher.getReleaseNotesUrl(query)
    }

    /**
     * Removes the brackets only when both are present: "[1.2.3]" becomes "1.2.3", while "[1.2.3"
     * is returned unchanged.
     */
    private fun stripVersionBrackets(version: String): String {
      if ( version.startsWith('[') && version.endsWith(']')) {
        return version.substring(1, version.length -1 )
      }
      return version
    }


    /**
     * Keyed by artifact and sorted by that key; if two included libraries share an artifact,
     * associateBy keeps the later one.
     */
    private fun findSelectedUpgrades(manager: UpgradedLibraryManager): Map<String, LibraryUpgrade.IndividualUpgrade> {
      return manager.getIncludedLibraries().map {
        LibraryUpgrade.IndividualUpgrade(
          it.artifact,
          it.fromVersion,
          it.toVersion,
          null,
          null,
        )
      }.associateBy { it.artifact }.toSortedMap()
    }
  }

  companion object {
    /**
     * Key of the refactoring continuation, which contains relevant data to run the refactoring.
     */
    val REFACTORING_CONTINUATION_KEY = Key.create<UpdateDependenciesProcessor.UpdateDependenciesContinuation>("update_deps_refactoring.continuation")
  }
}
