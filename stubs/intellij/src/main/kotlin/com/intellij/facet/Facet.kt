// Stand-in for the IntelliJ Platform's com.intellij.facet.Facet: settings of one kind attached to a module.
package com.intellij.facet

import com.intellij.openapi.module.Module

abstract class Facet<C : FacetConfiguration>(val typeId: FacetTypeId<*>, val module: Module, val name: String, val configuration: C)
