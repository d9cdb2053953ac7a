package com.android.tools.lightbuild.internal.api.plugin

/** A plugin class named in a `META-INF/lightbuild/plugin.yaml` manifest; created by its no-argument constructor. */
interface Plugin
