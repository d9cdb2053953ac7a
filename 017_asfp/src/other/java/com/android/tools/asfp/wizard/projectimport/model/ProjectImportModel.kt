package com.android.tools.asfp.wizard.projectimport.model

/**
 * Property keys under which the chosen local repo and lunch target are saved.
 */
private const val PROPERTIES_LOCAL_REPO_KEY = "SAVED_LOCAL_REPO"

private const val PROPERTIES_LUNCH_TARGET_KEY = "SAVED_LUNCH_TARGET"
