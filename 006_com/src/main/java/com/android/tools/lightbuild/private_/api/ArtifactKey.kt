package com.android.tools.lightbuild.private_.api

/** A Maven artifact coordinate (groupId + artifactId + optional classifier, without version). */
data class ArtifactKey(val groupId: String, val artifactId: String, val classifier: String? = null)
