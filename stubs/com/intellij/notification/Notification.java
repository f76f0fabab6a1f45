// Stand-in for the host IDE's Notification: printed to System.err; a test clicks a link through clickLink.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import javax.swing.event.HyperlinkEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
  private static final List<Notification> ourShown = new CopyOnWriteArrayList<>();
  private final String myGroupId;
  private final String myTitle;
  private final String myContent;
  private final NotificationType myType;
  private NotificationListener myListener;

  public Notification(String groupId, String title, String content, NotificationType type) {
    myGroupId = groupId;
    myTitle = title;
    myContent = content;
    myType = type;
  }

  public String getTitle() { return myTitle; }

  public String getContent() { return myContent; }

  public NotificationType getType() { return myType; }

  public Notification setListener(NotificationListener listener) {
    myListener = listener;
    return this;
  }

  public void notify(Project project) {
    // Each call adds the notification to the list that getShown returns and prints it. The IDE
    // keeps no such list and shows a balloon instead.
    ourShown.add(this);
    System.err.println("[" + myType + "] " + myGroupId + ": " + (myTitle == null || myTitle.isEmpty() ? "" : myTitle + ": ") + myContent);
  }

  public static List<Notification> getShown() { return ourShown; }

  // The test hook for a click on the link <a href="description">.
  public void clickLink(String description) {
    if (myListener != null) {
      myListener.hyperlinkUpdate(this, new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, description));
    }
  }
}
