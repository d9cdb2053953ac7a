// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.LabelPosition: where a cell's label sits.
package com.intellij.ui.dsl.builder

enum class LabelPosition { LEFT, TOP }
