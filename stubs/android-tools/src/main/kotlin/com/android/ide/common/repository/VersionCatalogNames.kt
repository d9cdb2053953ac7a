// Stand-in for the Android tools' version-catalog naming (com.android.ide.common.repository): the key a library or its
// version gets in a catalog, from the artifact's name, kept apart from the keys already taken.
@file:JvmName("VersionCatalogNames")
package com.android.ide.common.repository

import com.android.ide.common.gradle.Dependency

/**
 * The catalog key of [dependency]'s library: its name in lower case with `.` and `_` as `-` ("core-ktx"); when that is
 * taken (in any case), the last part of its group before it ("core-core-ktx"), then a number; with
 * [includeVersionInKey], its version is added ("core-ktx-v1-2").
 */
fun pickLibraryVariableName(dependency: Dependency, includeVersionInKey: Boolean, caseSensitiveReserved: Set<String>): String {
  val version = dependency.version?.toIdentifier()?.takeIf { includeVersionInKey }?.let { "-v" + key(it) }.orEmpty()
  return pick(key(dependency.name) + version, dependency, caseSensitiveReserved)
}

/** The catalog key of [dependency]'s version, chosen as [pickLibraryVariableName] chooses a library's. */
fun pickVersionVariableName(dependency: Dependency, reserved: Set<String>): String = pick(key(dependency.name), dependency, reserved)

private fun key(text: String) = text.lowercase().replace('.', '-').replace('_', '-')

private fun pick(base: String, dependency: Dependency, reserved: Set<String>): String {
  val taken = reserved.map { it.lowercase() }.toSet()
  val group = dependency.group?.substringAfterLast('.')?.let(::key)
  return sequenceOf(base, group?.let { "$it-$base" }).filterNotNull().firstOrNull { it !in taken }
    ?: generateSequence(2) { it + 1 }.map { "$base$it" }.first { it !in taken }
}
