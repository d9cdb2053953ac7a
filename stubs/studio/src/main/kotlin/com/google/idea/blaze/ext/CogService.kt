// Stand-in for the internal Cog workspace service (com.google.idea.blaze.ext), a cloud service that cannot be had: a
// plain one keeping the workspaces it created in memory for the run, each with its main repository at `<alias>/<repo>`.
package com.google.idea.blaze.ext

import java.util.concurrent.ConcurrentHashMap

class CogService {
  private val workspaces = ConcurrentHashMap<String, CogWorkspaceInfo>()

  fun listCogWorkspaces(request: ListCogWorkspacesRequest): ListCogWorkspacesResponse = ListCogWorkspacesResponse(workspaces.values.toList())

  fun createWorkspace(request: CreateWorkspaceRequest): CreateWorkspaceResponse {
    val id = "ws-${workspaces.size + 1}-${request.workspaceAlias}"
    workspaces[id] = CogWorkspaceInfo(id, request.workspaceAlias, System.currentTimeMillis(), request.gobRepoName.substringAfterLast('/'))
    return CreateWorkspaceResponse(id)
  }

  fun getMainRepo(request: GetMainRepoRequest): GetMainRepoResponse =
    GetMainRepoResponse(workspaces[request.requestBase.workspaceId]?.repoName ?: throw IllegalArgumentException("No workspace ${request.requestBase.workspaceId}"))

  fun deleteWorkspace(request: DeleteWorkspaceRequest) {
    workspaces.remove(request.requestBase.workspaceId) ?: throw IllegalArgumentException("No workspace ${request.requestBase.workspaceId}")
  }
}
