// Stand-in for the Cog workspace service's GetMainRepoResponse (com.google.idea.blaze.ext): where the workspace's main
// repository lies in it.
package com.google.idea.blaze.ext

class GetMainRepoResponse(val pathInWorkspace: String)
