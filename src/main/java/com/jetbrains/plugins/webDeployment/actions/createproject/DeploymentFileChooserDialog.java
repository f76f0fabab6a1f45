package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local folder chooser embedded in a wizard step: it picks the project root, and its buttons mark the
 * selected folder with the local action types (test roots, excluded folders, resource roots).
 */
public class DeploymentFileChooserDialog {
  public interface StateChangeListener {
    void stateChanged();
  }

  /**
   * Copy-on-write, so close can clear the list even while listeners are being notified.
   */
  private final List<StateChangeListener> myListeners = new CopyOnWriteArrayList<>();
  /**
   * Each press appends the selected folder under the button's key.
   */
  private final MultiMap<String, VirtualFile> myActionPaths = new MultiMap<>();
  private final JFileChooser myChooser = new JFileChooser();
  private final JPanel myButtons = new JPanel();

  public DeploymentFileChooserDialog(@NotNull FileChooserDescriptor descriptor, @Nullable Project project) {
    // A descriptor that allows files lets both files and folders be picked.
    myChooser.setFileSelectionMode(descriptor.isChooseFiles() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.DIRECTORIES_ONLY);
    // Embedded: the wizard's own buttons finish the choice.
    myChooser.setControlButtonsAreShown(false);
    // Fired on every selection change, so the step can recheck whether it is complete.
    myChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> {
      for (StateChangeListener listener : myListeners) listener.stateChanged();
    });
    for (ActionTypeDescription.Local type : FileChooserStep.LOCAL_ACTION_TYPE_DESCRIPTIONS) {
      JButton button = new JButton(type.key);
      button.addActionListener(e -> {
        // A mark goes to the folder selected at that moment; with nothing selected the press does
        // nothing.
        VirtualFile file = getProjectRoot();
        if (file != null) myActionPaths.putValues(type.key, List.of(file));
      });
      myButtons.add(button);
    }
  }

  public void addListener(@NotNull StateChangeListener listener) {
    myListeners.add(listener);
  }

  public JComponent createCenterPanel() {
    return myChooser;
  }

  /** The marking buttons above the chooser. */
  public @Nullable JComponent getTitlePane() {
    return myButtons;
  }

  /** The selected folder; null when none is selected. */
  public @Nullable VirtualFile getProjectRoot() {
    File file = myChooser.getSelectedFile();
    // Also null for a path the virtual file system does not find.
    return file == null ? null : LocalFileSystem.getInstance().findFileByNioFile(file.toPath());
  }

  public @NotNull MultiMap<String, VirtualFile> getActionPaths() {
    return myActionPaths;
  }

  public JComponent getPreferredFocusedComponent() {
    return myChooser;
  }

  /**
   * Drops the listeners for any exit code; the marks stay readable.
   */
  public void close(int exitCode) {
    myListeners.clear();
  }
}
