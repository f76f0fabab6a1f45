// Stand-in for the host IDE's DiffManager: a Swing merge window; a test's own hook answers instead when set.
package com.intellij.diff;

import com.intellij.diff.merge.MergeRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.diff.merge.MergeResult;
import com.intellij.diff.merge.TextMergeRequest;
import com.intellij.openapi.project.Project;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

public final class DiffManager {
  private static final DiffManager ourInstance = new DiffManager();
  private static volatile Function<TextMergeRequest, MergeResult> ourTestMerge;
  private static volatile Consumer<SimpleDiffRequest> ourTestDiff;

  public static DiffManager getInstance() { return ourInstance; }

  // Test hook: answers each merge window; a RESOLVED answer may first call request.setResult(...).
  public static void setTestMerge(Function<TextMergeRequest, MergeResult> answer) { ourTestMerge = answer; }

  // Test hook: sees each diff window instead of it being shown.
  public static void setTestDiff(Consumer<SimpleDiffRequest> viewer) { ourTestDiff = viewer; }

  /**
   * Unlike the IDE, which opens the diff in its own window and returns at once, this stub shows a
   * modal dialog and returns only after it is closed.
   */
  public void showDiff(Project project, SimpleDiffRequest request) {
    if (ourTestDiff != null) {
      ourTestDiff.accept(request);
      return;
    }
    JPanel texts = new JPanel(new GridLayout(1, 2, 5, 0));
    for (int i = 0; i < 2; i++) {
      JScrollPane pane = new JScrollPane(new JTextArea(new String(request.getContents().get(i), StandardCharsets.UTF_8), 25, 40));
      pane.setBorder(BorderFactory.createTitledBorder(request.getContentTitles().get(i)));
      texts.add(pane);
    }
    JOptionPane.showMessageDialog(null, texts, request.getTitle(), JOptionPane.PLAIN_MESSAGE);
  }

  public void showMerge(Project project, MergeRequest request) {
    // Only a TextMergeRequest gets through this cast and any other MergeRequest throws here,
    // whereas the IDE also shows other kinds of merge request.
    TextMergeRequest r = (TextMergeRequest)request;
    if (ourTestMerge != null) {
      r.applyResult(ourTestMerge.apply(r));
      return;
    }
    JDialog dialog = new JDialog((java.awt.Frame)null, r.getTitle(), true);
    JPanel texts = new JPanel(new GridLayout(1, 3, 5, 0));
    JTextArea[] areas = new JTextArea[3];
    for (int i = 0; i < 3; i++) {
      areas[i] = new JTextArea(new String(r.getContents().get(i), StandardCharsets.UTF_8), 25, 40);
      // Only the middle, the result, can be edited.
      areas[i].setEditable(i == 1);
      JScrollPane pane = new JScrollPane(areas[i]);
      pane.setBorder(BorderFactory.createTitledBorder(r.getContentTitles().get(i)));
      texts.add(pane);
    }
    MergeResult[] answer = {MergeResult.CANCEL};
    JPanel buttons = new JPanel();
    for (MergeResult result : MergeResult.values()) {
      JButton button = new JButton(switch (result) {
        case LEFT -> "Accept Left";
        case RIGHT -> "Accept Right";
        case RESOLVED -> "Apply";
        case CANCEL -> "Cancel";
      });
      button.addActionListener(e -> {
        answer[0] = result;
        dialog.dispose();
      });
      buttons.add(button);
    }
    dialog.add(texts, BorderLayout.CENTER);
    dialog.add(buttons, BorderLayout.SOUTH);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
    if (answer[0] == MergeResult.RESOLVED) r.setResult(areas[1].getText().getBytes(StandardCharsets.UTF_8));
    r.applyResult(answer[0]);
  }
}
