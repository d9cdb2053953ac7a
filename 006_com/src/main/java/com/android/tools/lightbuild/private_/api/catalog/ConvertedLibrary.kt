/*
 * One library entry with a resolved coordinate and an optional version, ready for serialization.
 */
package com.android.tools.lightbuild.private_.api.catalog

data class ConvertedLibrary(val alias: String, val coordinate: LibraryCoordinate, val version: LibraryVersion?)
