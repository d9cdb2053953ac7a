package com.android.studio.ml

import com.intellij.openapi.project.Project

/** The empty timeline's note on using one's own model key: [markdown] text, whose links go to [onUrlClick]. */
class BringYourOwnKeyMessage(val markdown: String, val onUrlClick: (Project, String) -> Unit)
