// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.RowLayout: how a row's cells align with the panel's grid.
package com.intellij.ui.dsl.builder

enum class RowLayout { INDEPENDENT, LABEL_ALIGNED, PARENT_GRID }
