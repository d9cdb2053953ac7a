// Stand-in for the IDE's getGradleModuleModel: a module's Gradle model, held by its Gradle facet.
package com.android.tools.idea.gradle.project.model

import com.android.tools.idea.gradle.project.facet.gradle.GradleFacet
import com.intellij.openapi.module.Module

fun getGradleModuleModel(module: Module): GradleModuleModel? = GradleFacet.getInstance(module)?.gradleModuleModel
