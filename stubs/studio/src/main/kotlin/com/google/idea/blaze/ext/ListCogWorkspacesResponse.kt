// Stand-in for the Cog workspace service's ListCogWorkspacesResponse (com.google.idea.blaze.ext).
package com.google.idea.blaze.ext

class ListCogWorkspacesResponse(val workspacesList: List<CogWorkspaceInfo>)
