package com.android.tools.lightbuild.private_.api.plugin

/** The plugin manager stands in org.melrator.core.plugin; this is the name the IDE API imports. */
typealias PluginManager = org.melrator.core.plugin.PluginManager
