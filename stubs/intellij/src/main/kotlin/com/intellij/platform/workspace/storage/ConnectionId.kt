// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.ConnectionId: a link between a parent
// and a child entity type.
package com.intellij.platform.workspace.storage

data class ConnectionId(val parentClass: Class<*>, val childClass: Class<*>)
