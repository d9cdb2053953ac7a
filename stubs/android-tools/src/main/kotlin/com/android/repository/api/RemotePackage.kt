// Stand-in for the SDK repository library's com.android.repository.api.RemotePackage: a package the SDK repository offers.
package com.android.repository.api

data class RemotePackage(val path: String, val version: String)
