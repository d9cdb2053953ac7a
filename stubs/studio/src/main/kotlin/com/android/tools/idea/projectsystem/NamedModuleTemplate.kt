// Stand-in for the IDE's com.android.tools.idea.projectsystem.NamedModuleTemplate: a source set new files can go to.
package com.android.tools.idea.projectsystem

data class NamedModuleTemplate(val name: String)
