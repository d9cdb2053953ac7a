// Stand-in for the IntelliJ Platform's com.intellij.util.ui.JBImageIcon: an icon of an image.
package com.intellij.util.ui

import java.awt.Image
import javax.swing.ImageIcon

class JBImageIcon(image: Image) : ImageIcon(image)
