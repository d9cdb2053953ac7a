// Stand-in for the IntelliJ Platform's ContentRootEntity.Builder (com.intellij.platform.workspace.jps.entities): the
// stand-in's entities are changeable themselves.
package com.intellij.platform.workspace.jps.entities

typealias ContentRootEntityBuilder = ContentRootEntity
