package org.melrator.core.dependencies.model

/** A Maven module without its version: group, artifact, optional classifier and the file extension. */
data class MavenCoordinate(
  val groupId: String,
  val artifactId: String,
  val classifier: String? = null,
  val extension: String = "jar",
) {
  override fun toString(): String = "$groupId:$artifactId" + (classifier?.let { ":$it" } ?: "")

  companion object {
    /** "group:artifact[:version[:classifier]]" gives the coordinate; the version is not part of it. */
    fun parse(notation: String): MavenCoordinate {
      val parts = notation.trim().split(':')
      require(parts.size in 2..4 && parts.all { it.isNotBlank() }) { "Invalid Maven coordinate '$notation'" }
      return MavenCoordinate(parts[0], parts[1], parts.getOrNull(3))
    }
  }
}
