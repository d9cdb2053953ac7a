// Stand-in for the Cog workspace service's workspace entry (com.google.idea.blaze.ext): its id, alias, last change and
// the name of its main repository.
package com.google.idea.blaze.ext

class CogWorkspaceInfo(val id: String, val name: String, val mtime: Long, val repoName: String)
