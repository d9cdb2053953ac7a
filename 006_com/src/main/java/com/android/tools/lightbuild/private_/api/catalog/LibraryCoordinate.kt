/*
 * A library is identified either by one module string or by a separate group and name.
 */
package com.android.tools.lightbuild.private_.api.catalog

sealed class LibraryCoordinate {

  data class Module(val module: String) : LibraryCoordinate()

  data class GroupName(val group: String, val name: String) : LibraryCoordinate()
}
