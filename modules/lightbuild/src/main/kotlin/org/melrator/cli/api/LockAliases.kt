package org.melrator.cli.api

// The lockfile model and the YAML reader stand in com.android.tools.lightbuild.private_.api; these
// are the names the older callers import.
typealias DependencyDef = com.android.tools.lightbuild.private_.api.DependencyDef
typealias DependencyRef = com.android.tools.lightbuild.private_.api.DependencyRef
typealias ModuleLock = com.android.tools.lightbuild.private_.api.ModuleLock
typealias LockArtifact = com.android.tools.lightbuild.private_.api.LockArtifact
typealias LockCompileFlag = com.android.tools.lightbuild.private_.api.LockCompileFlag
typealias LockRuntimeFlag = com.android.tools.lightbuild.private_.api.LockRuntimeFlag
typealias YamlParser = com.android.tools.lightbuild.private_.api.YamlParser
