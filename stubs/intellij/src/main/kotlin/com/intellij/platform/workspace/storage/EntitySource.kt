// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.EntitySource: where an entity of the
// workspace model comes from.
package com.intellij.platform.workspace.storage

interface EntitySource
