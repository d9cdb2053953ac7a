// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.CommitContext: data kept for one commit.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.util.UserDataHolderBase

class CommitContext : UserDataHolderBase()
