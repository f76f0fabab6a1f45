// Stand-in for the host IDE's DiffRequestFactory.
package com.intellij.diff;

import com.intellij.diff.merge.MergeResult;
import com.intellij.diff.merge.TextMergeRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.util.List;

public final class DiffRequestFactory {
  private static final DiffRequestFactory ourInstance = new DiffRequestFactory();

  public static DiffRequestFactory getInstance() { return ourInstance; }

  public TextMergeRequest createTextMergeRequest(Project project, VirtualFile output, List<byte[]> byteContents, String title,
                                                 List<String> contentTitles, Consumer<? super MergeResult> applyCallback)
    throws InvalidDiffRequestException {
    if (byteContents.size() != 3 || contentTitles.size() != 3) throw new InvalidDiffRequestException("A merge needs three contents");
    // The IDE throws when the output has no document; this stub never checks that.
    return new TextMergeRequest(output, byteContents, title, contentTitles, applyCallback);
  }
}
