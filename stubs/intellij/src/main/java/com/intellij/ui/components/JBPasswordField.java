// Stand-in for the IntelliJ Platform's com.intellij.ui.components.JBPasswordField: a plain password field.
package com.intellij.ui.components;

import javax.swing.JPasswordField;

public class JBPasswordField extends JPasswordField {
}
