// Stand-in for the IntelliJ Platform's com.intellij.ui.EnumComboBoxModel: the constants of an enum as combo box items.
package com.intellij.ui

import javax.swing.DefaultComboBoxModel

class EnumComboBoxModel<E : Enum<E>>(enumClass: Class<E>) : DefaultComboBoxModel<E>(enumClass.enumConstants)
