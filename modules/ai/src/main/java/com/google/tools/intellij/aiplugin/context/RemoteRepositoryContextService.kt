/*
 * Keeps a cached list of the server's remote repositories for the current Cloud project, refreshed
 * by a coroutine that follows CaicProjectService's project id. Readers get whatever list was last
 * stored, with no waiting.
 */
package com.google.tools.intellij.aiplugin.context

import com.google.api.services.cloudcode_pa.v1internal.model.RemoteRepository
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.CaicProjectService
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The remote repositories the chat may draw on: those the server lists for the user's project, fetched each time the
 * project changes while remote repository context is enabled.
 */
@Service
class RemoteRepositoryContextService(cs: CoroutineScope) {
  @Volatile private var repositories: List<RemoteRepository> = emptyList()

  init {
    cs.launch {
      // collectLatest restarts the block for each new project id, so each id change triggers a
      // fresh listing.
      service<CaicProjectService>().caicProjectId.collectLatest { project ->
        if (project.isEmpty() || !service<FeatureFlagsService>().isRemoteRepositoryContextSelectionEnabled()) {
          repositories = emptyList()
          return@collectLatest
        }
        // A failed listing is logged and leaves an empty list, not the previous one.
        repositories = runCatching { AiPluginApi.getInstance().listRemoteRepositories(project).repositories.orEmpty() }
          .onFailure { Logger.getInstance(RemoteRepositoryContextService::class.java).warn("Can't list remote repositories", it) }
          .getOrDefault(emptyList())
      }
    }
  }

  /**
   * Empty until the first successful fetch.
   */
  fun getRemoteRepositoriesList(): List<RemoteRepository> = repositories
}
