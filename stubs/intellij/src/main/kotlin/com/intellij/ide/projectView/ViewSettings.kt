// Stand-in for the IntelliJ Platform's com.intellij.ide.projectView.ViewSettings: the Project view's display options
// (this host's view has none to set).
package com.intellij.ide.projectView

interface ViewSettings
