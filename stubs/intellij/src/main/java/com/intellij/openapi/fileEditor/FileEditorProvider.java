// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditorProvider: makes editors for the files
// it accepts (extension point com.intellij.fileEditorProvider); FileEditorManager asks each when a file opens.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jdom.Element;

public interface FileEditorProvider {
  ExtensionPointName<FileEditorProvider> EP_FILE_EDITOR_PROVIDER = new ExtensionPointName<>("com.intellij.fileEditorProvider");

  boolean accept(Project project, VirtualFile file);

  FileEditor createEditor(Project project, VirtualFile file);

  String getEditorTypeId();

  FileEditorPolicy getPolicy();

  default FileEditorState readState(Element sourceElement, Project project, VirtualFile file) {
    return (otherState, level) -> false;
  }

  default void writeState(FileEditorState state, Project project, Element targetElement) {}
}
