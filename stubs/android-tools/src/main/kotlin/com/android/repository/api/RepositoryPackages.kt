// Stand-in for the SDK repository library's com.android.repository.impl.meta.RepositoryPackages: packages by path.
package com.android.repository.api

class RepositoryPackages(val consolidatedPkgs: Map<String, UpdatablePackage> = emptyMap())
