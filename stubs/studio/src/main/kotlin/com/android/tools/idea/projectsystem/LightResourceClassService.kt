// Stand-in for the IDE's com.android.tools.idea.projectsystem.LightResourceClassService: the in-memory R classes of a
// project's modules (this host builds none).
package com.android.tools.idea.projectsystem

interface LightResourceClassService
