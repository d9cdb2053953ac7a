/*
 * Wraps displayErrorNotificationAndLog as a Function5 bound to one generator, carrying its name
 * and JVM signature. This lets it be handed to code that expects a plain five-argument function,
 * such as the prompt builder input.
 */
package com.android.studio.ml.bot.testgeneration

import com.intellij.openapi.project.Project

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 *  Create a strongly typed object wrapping the displayErrorNotificationAndLog method.
 */
internal class DisplayErrorNotificationReference(val ref: JvmTestScenarioGenerator) :
  FunctionReferenceImpl(
    5,
    ref,
    JvmTestScenarioGenerator::class.java,
    "displayErrorNotificationAndLog",
    "displayErrorNotificationAndLog(Lcom/intellij/openapi/project/Project;Ljava/lang/String;ZLjava/lang/String;Ljava/lang/String;)" +
      "Ljava/lang/Object;",
    0,
  ),
  Function5<Project, String, Boolean, String, String, Any?> {

  /**
   * Forwards all five arguments unchanged to the bound generator and returns whatever that call
   * returns.
   */
  override fun invoke(
    project: Project,
    event: String,
    showNotification: Boolean,
    notificationTitle: String,
    notificationGroup: String,
  ): Any? = ref.displayErrorNotificationAndLog(project, event, showNotification, notificationTitle, notificationGroup)
}
