// Stand-in for the IntelliJ Platform's com.intellij.openapi.fileEditor.FileEditor: the view of a file in an editor tab.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import java.beans.PropertyChangeListener;
import javax.swing.JComponent;

public interface FileEditor extends UserDataHolder, Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusedComponent();

  String getName();

  /**
   * This stub always gives null unless a subclass overrides it; the platform's default reads the
   * file from the editor's user data.
   */
  default VirtualFile getFile() { return null; }

  default FileEditorState getState(FileEditorStateLevel level) {
    return (otherState, stateLevel) -> false;
  }

  default void setState(FileEditorState state) {}

  boolean isModified();

  boolean isValid();

  void addPropertyChangeListener(PropertyChangeListener listener);

  void removePropertyChangeListener(PropertyChangeListener listener);
}
