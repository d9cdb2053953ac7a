// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.ImmutableEntityStorage: the entities as
// they were at one moment (this host's snapshots are copies of the changeable storage, see MutableEntityStorage).
package com.intellij.platform.workspace.storage

interface ImmutableEntityStorage : EntityStorage
