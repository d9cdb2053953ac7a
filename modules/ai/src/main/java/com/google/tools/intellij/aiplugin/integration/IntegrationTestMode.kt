package com.google.tools.intellij.aiplugin.integration

/** Whether the IDE runs the plug-in's integration tests (-Didea.aiplugin.integration.test=true). */
fun isIntegrationTestMode(): Boolean = System.getProperty("idea.aiplugin.integration.test").toBoolean()
