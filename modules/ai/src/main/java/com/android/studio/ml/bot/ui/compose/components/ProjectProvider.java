package com.android.studio.ml.bot.ui.compose.components;

import com.intellij.openapi.project.Project;

/**
 * Hands the project to the chat's composables (in Java, so that Kotlin callers use both {@code .project} and
 * {@code getProject()}).
 */
public interface ProjectProvider {
  Project getProject();

  static ProjectProvider wrap(Project project) {
    return () -> project;
  }
}
