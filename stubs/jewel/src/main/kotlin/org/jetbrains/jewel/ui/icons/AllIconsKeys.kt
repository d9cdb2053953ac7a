// Stand-in for Jewel's AllIconsKeys (org.jetbrains.jewel.ui.icons): keys of the platform icons that the
// code names. No icon files ship, so Icon draws each as a plain placeholder shape.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * Every key here gives the same path for classic and new UI and names AllIconsKeys as its icon
 * class. Jewel's keys name the platform's AllIcons class and give many icons a separate new-UI
 * path. Only the keys listed here exist, so naming any other platform icon fails to compile, while
 * Jewel's AllIconsKeys covers the platform's icon set.
 */
object AllIconsKeys {
  object Actions {
    val Cancel = IntelliJIconKey("actions/cancel.svg", "actions/cancel.svg", AllIconsKeys::class.java)
    val Checked = IntelliJIconKey("actions/checked.svg", "actions/checked.svg", AllIconsKeys::class.java)
    val Close = IntelliJIconKey("actions/close.svg", "actions/close.svg", AllIconsKeys::class.java)
    val Collapseall = IntelliJIconKey("actions/collapseall.svg", "actions/collapseall.svg", AllIconsKeys::class.java)
    val Compile = IntelliJIconKey("actions/compile.svg", "actions/compile.svg", AllIconsKeys::class.java)
    val Copy = IntelliJIconKey("actions/copy.svg", "actions/copy.svg", AllIconsKeys::class.java)
    val DependencyAnalyzer = IntelliJIconKey("actions/dependencyAnalyzer.svg", "actions/dependencyAnalyzer.svg", AllIconsKeys::class.java)
    val Diff = IntelliJIconKey("actions/diff.svg", "actions/diff.svg", AllIconsKeys::class.java)
    val Edit = IntelliJIconKey("actions/edit.svg", "actions/edit.svg", AllIconsKeys::class.java)
    val Execute = IntelliJIconKey("actions/execute.svg", "actions/execute.svg", AllIconsKeys::class.java)
    val Expandall = IntelliJIconKey("actions/expandall.svg", "actions/expandall.svg", AllIconsKeys::class.java)
    val MoveDown = IntelliJIconKey("actions/moveDown.svg", "actions/moveDown.svg", AllIconsKeys::class.java)
    val OpenNewTab = IntelliJIconKey("actions/openNewTab.svg", "actions/openNewTab.svg", AllIconsKeys::class.java)
    val Preview = IntelliJIconKey("actions/preview.svg", "actions/preview.svg", AllIconsKeys::class.java)
    val PreviousOccurence = IntelliJIconKey("actions/previousOccurence.svg", "actions/previousOccurence.svg", AllIconsKeys::class.java)
    val Rollback = IntelliJIconKey("actions/rollback.svg", "actions/rollback.svg", AllIconsKeys::class.java)
    val RunToCursor = IntelliJIconKey("actions/runToCursor.svg", "actions/runToCursor.svg", AllIconsKeys::class.java)
    val Search = IntelliJIconKey("actions/search.svg", "actions/search.svg", AllIconsKeys::class.java)
    val Suspend = IntelliJIconKey("actions/suspend.svg", "actions/suspend.svg", AllIconsKeys::class.java)
  }
  object Debugger {
    val Db_set_breakpoint = IntelliJIconKey("debugger/db_set_breakpoint.svg", "debugger/db_set_breakpoint.svg", AllIconsKeys::class.java)
  }
  object FileTypes {
    val Image = IntelliJIconKey("filetypes/image.svg", "filetypes/image.svg", AllIconsKeys::class.java)
    val Text = IntelliJIconKey("filetypes/text.svg", "filetypes/text.svg", AllIconsKeys::class.java)
  }
  object General {
    val BalloonError = IntelliJIconKey("general/balloonError.svg", "general/balloonError.svg", AllIconsKeys::class.java)
    val BalloonInformation = IntelliJIconKey("general/balloonInformation.svg", "general/balloonInformation.svg", AllIconsKeys::class.java)
    val ChevronDown = IntelliJIconKey("general/chevronDown.svg", "general/chevronDown.svg", AllIconsKeys::class.java)
    val ChevronRight = IntelliJIconKey("general/chevronRight.svg", "general/chevronRight.svg", AllIconsKeys::class.java)
    val ChevronUp = IntelliJIconKey("general/chevronUp.svg", "general/chevronUp.svg", AllIconsKeys::class.java)
    val CloseSmall = IntelliJIconKey("general/closeSmall.svg", "general/closeSmall.svg", AllIconsKeys::class.java)
    val CopyHovered = IntelliJIconKey("general/copyHovered.svg", "general/copyHovered.svg", AllIconsKeys::class.java)
    val Delete = IntelliJIconKey("general/delete.svg", "general/delete.svg", AllIconsKeys::class.java)
    val Error = IntelliJIconKey("general/error.svg", "general/error.svg", AllIconsKeys::class.java)
    val GreenCheckmark = IntelliJIconKey("general/greenCheckmark.svg", "general/greenCheckmark.svg", AllIconsKeys::class.java)
    val Information = IntelliJIconKey("general/information.svg", "general/information.svg", AllIconsKeys::class.java)
    val Settings = IntelliJIconKey("general/settings.svg", "general/settings.svg", AllIconsKeys::class.java)
    val Warning = IntelliJIconKey("general/warning.svg", "general/warning.svg", AllIconsKeys::class.java)
    val Web = IntelliJIconKey("general/web.svg", "general/web.svg", AllIconsKeys::class.java)
  }
  object Ide {
    val External_link_arrow = IntelliJIconKey("ide/external_link_arrow.svg", "ide/external_link_arrow.svg", AllIconsKeys::class.java)
  }
  object Nodes {
    val ErrorIntroduction = IntelliJIconKey("nodes/errorIntroduction.svg", "nodes/errorIntroduction.svg", AllIconsKeys::class.java)
    val Folder = IntelliJIconKey("nodes/folder.svg", "nodes/folder.svg", AllIconsKeys::class.java)
    val Module = IntelliJIconKey("nodes/module.svg", "nodes/module.svg", AllIconsKeys::class.java)
  }
  object RunConfigurations {
    val TestError = IntelliJIconKey("runconfigurations/testError.svg", "runconfigurations/testError.svg", AllIconsKeys::class.java)
    val TestFailed = IntelliJIconKey("runconfigurations/testFailed.svg", "runconfigurations/testFailed.svg", AllIconsKeys::class.java)
    val TestIgnored = IntelliJIconKey("runconfigurations/testIgnored.svg", "runconfigurations/testIgnored.svg", AllIconsKeys::class.java)
    val TestNotRan = IntelliJIconKey("runconfigurations/testNotRan.svg", "runconfigurations/testNotRan.svg", AllIconsKeys::class.java)
    val TestPassed = IntelliJIconKey("runconfigurations/testPassed.svg", "runconfigurations/testPassed.svg", AllIconsKeys::class.java)
    val TestTerminated = IntelliJIconKey("runconfigurations/testTerminated.svg", "runconfigurations/testTerminated.svg", AllIconsKeys::class.java)
  }
  object Scope {
    val Scratches = IntelliJIconKey("scope/scratches.svg", "scope/scratches.svg", AllIconsKeys::class.java)
  }
  object Status {
    val Success = IntelliJIconKey("status/success.svg", "status/success.svg", AllIconsKeys::class.java)
  }
  object Vcs {
    val Branch = IntelliJIconKey("vcs/branch.svg", "vcs/branch.svg", AllIconsKeys::class.java)
    val History = IntelliJIconKey("vcs/history.svg", "vcs/history.svg", AllIconsKeys::class.java)
    val Patch = IntelliJIconKey("vcs/patch.svg", "vcs/patch.svg", AllIconsKeys::class.java)
  }
  object Webreferences {
    val Server = IntelliJIconKey("webreferences/server.svg", "webreferences/server.svg", AllIconsKeys::class.java)
  }
}
