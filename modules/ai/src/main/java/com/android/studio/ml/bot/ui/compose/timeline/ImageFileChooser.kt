package com.android.studio.ml.bot.ui.compose.timeline

import com.intellij.openapi.fileChooser.FileChooserDescriptor

/** Chooses image files of the given [extensions] (one or, with [chooseMultiple], several). */
fun getImageFileChooserDescriptor(extensions: Collection<String>, chooseMultiple: Boolean = false): FileChooserDescriptor =
  FileChooserDescriptor(true, false, false, false, false, chooseMultiple)
    .withFileFilter { it.extension?.lowercase() in extensions }
