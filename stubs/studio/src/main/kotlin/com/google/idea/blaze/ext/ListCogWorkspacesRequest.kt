// Stand-in for the Cog workspace service's ListCogWorkspacesRequest (com.google.idea.blaze.ext): the user's workspaces.
package com.google.idea.blaze.ext

class ListCogWorkspacesRequest private constructor() {
  companion object {
    @JvmStatic fun getDefaultInstance(): ListCogWorkspacesRequest = ListCogWorkspacesRequest()
  }
}
