// Stand-in for the host IDE's ActionManager: the actions and groups of plugin.xml, and running an action with its listeners told.
package com.intellij.openapi.actionSystem;

import com.intellij.ide.plugins.PluginXml;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import org.jdom.Element;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class ActionManager {
  private static ActionManager ourInstance;
  private final Map<String, AnAction> myActions = new HashMap<>();

  public static synchronized ActionManager getInstance() {
    if (ourInstance == null) {
      ourInstance = new ActionManager();
      Element actions = PluginXml.getRoot().getChild("actions");
      if (actions != null) {
        // Everything is made first, so a group may refer to an action declared after it.
        Map<Element, AnAction> made = new IdentityHashMap<>();
        ourInstance.create(actions, made);
        ourInstance.fill(actions, made);
      }
    }
    return ourInstance;
  }

  public AnAction getAction(String id) { return myActions.get(id); }

  private void create(Element parent, Map<Element, AnAction> made) {
    for (Element e : children(parent)) {
      boolean group = e.getName().equals("group");
      // Only action and group elements are read, so add-to-group, keyboard-shortcut and the other
      // children that the IDE handles are skipped here.
      if (!group && !e.getName().equals("action")) continue;
      String className = e.getAttributeValue("class");
      AnAction action = className == null ? new DefaultActionGroup() : instantiate(className);
      if (e.getAttributeValue("text") != null) action.getTemplatePresentation().setText(e.getAttributeValue("text"));
      // A repeated id quietly replaces the earlier action here, whereas the IDE reports a
      // duplicate registration.
      if (e.getAttributeValue("id") != null) myActions.put(e.getAttributeValue("id"), action);
      made.put(e, action);
      if (group) create(e, made);
    }
  }

  private void fill(Element parent, Map<Element, AnAction> made) {
    for (Element e : children(parent)) {
      if (!e.getName().equals("group")) continue;
      DefaultActionGroup group = (DefaultActionGroup)made.get(e);
      for (Element child : children(e)) {
        AnAction action = child.getName().equals("reference") ? myActions.get(child.getAttributeValue("ref")) : made.get(child);
        if (action != null) group.add(action);
      }
      fill(e, made);
    }
  }

  @SuppressWarnings("unchecked")
  private static List<Element> children(Element e) { return e.getChildren(); }

  private static AnAction instantiate(String className) {
    try {
      Constructor<?> ctor = Class.forName(className).getDeclaredConstructor();
      ctor.setAccessible(true);
      return (AnAction)ctor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create action " + className, e);
    }
  }

  // Runs the action as the host does on a click: listeners on AnActionListener.TOPIC are told before and after.
  public void performAction(AnAction action, AnActionEvent event) {
    AnActionListener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(AnActionListener.TOPIC);
    publisher.beforeActionPerformed(action, event);
    // This runs the action without calling update first, and even when its presentation is
    // disabled; the IDE skips actions that update disables.
    action.actionPerformed(event);
    publisher.afterActionPerformed(action, event, AnActionResult.PERFORMED);
  }
}
