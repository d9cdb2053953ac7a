// Stand-in for the Cog workspace service's CreateWorkspaceResponse (com.google.idea.blaze.ext): the new workspace's id.
package com.google.idea.blaze.ext

class CreateWorkspaceResponse(val workspaceId: String)
