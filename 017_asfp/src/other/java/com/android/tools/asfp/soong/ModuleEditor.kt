package com.android.tools.asfp.soong

import com.intellij.openapi.diagnostic.Logger

/**
 * A getter, so the logger is looked up on each use.
 */
private val LOG
    get() = Logger.getInstance(ModuleEditor::class.java)
