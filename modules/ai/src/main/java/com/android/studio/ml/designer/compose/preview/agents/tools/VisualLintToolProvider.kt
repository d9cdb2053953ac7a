package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintIssueProvider
import com.intellij.openapi.project.Project

/** The issue provider the visual lint tool hands to the analysis of one preview in [project]: it keeps what was found. */
class VisualLintToolProvider(val project: Project) : VisualLintIssueProvider()
