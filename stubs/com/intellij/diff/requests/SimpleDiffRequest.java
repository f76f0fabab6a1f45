// Stand-in for the host IDE's SimpleDiffRequest: two contents to compare, with their titles.
package com.intellij.diff.requests;

import java.util.List;

public final class SimpleDiffRequest {
  private final String myTitle;
  private final List<byte[]> myContents;
  private final List<String> myContentTitles;

  /**
   * This takes bytes, while the host IDE's constructor takes DiffContent objects.
   */
  public SimpleDiffRequest(String title, byte[] content1, byte[] content2, String title1, String title2) {
    myTitle = title;
    myContents = List.of(content1, content2);
    myContentTitles = List.of(title1, title2);
  }

  public String getTitle() { return myTitle; }

  public List<byte[]> getContents() { return myContents; }

  public List<String> getContentTitles() { return myContentTitles; }
}
