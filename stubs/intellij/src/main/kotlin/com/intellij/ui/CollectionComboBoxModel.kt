// Stand-in for the IntelliJ Platform's com.intellij.ui.CollectionComboBoxModel: a combo box model over a list.
package com.intellij.ui

import javax.swing.DefaultComboBoxModel

class CollectionComboBoxModel<T>(items: List<T>) : DefaultComboBoxModel<T>(java.util.Vector(items))
