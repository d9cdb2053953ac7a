// Stand-in for the Kotlin plug-in's KotlinSettingsEntity.Builder (org.jetbrains.kotlin.idea.workspaceModel): the
// stand-in's entities are changeable themselves.
package org.jetbrains.kotlin.idea.workspaceModel

typealias KotlinSettingsEntityBuilder = KotlinSettingsEntity
