package com.android.tools.idea.npw.templateengine.services

import com.android.template.engine.TemplateDefinition

/** A project template from outside the bundled templates package. */
data class ExternalTemplate(val definition: TemplateDefinition)
