// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.FragmentedSettings: settings edited by fragments.
package com.intellij.execution.ui;

public interface FragmentedSettings {}
