/*
 * A library version is either an anchor naming a declared version or a literal string.
 */
package com.android.tools.lightbuild.private_.api.catalog

sealed class LibraryVersion {

  data class Ref(val anchor: String) : LibraryVersion()

  data class Literal(val value: String) : LibraryVersion()
}
