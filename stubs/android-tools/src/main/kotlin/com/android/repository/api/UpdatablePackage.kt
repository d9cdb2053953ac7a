// Stand-in for the SDK repository library's com.android.repository.api.UpdatablePackage: a package's local and remote versions.
package com.android.repository.api

class UpdatablePackage(val remote: RemotePackage?)
