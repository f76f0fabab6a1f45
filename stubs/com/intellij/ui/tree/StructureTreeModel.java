// Stand-in for the host IDE's StructureTreeModel: a Swing TreeModel over SimpleNodes, children cached until invalidated.
package com.intellij.ui.tree;

import com.intellij.ui.treeStructure.SimpleNode;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub is built straight on a SimpleNode root, unlike the IDE's model, which takes a tree
 * structure and a parent Disposable.
 */
public class StructureTreeModel implements TreeModel {
  private final SimpleNode myRoot;
  private final Map<SimpleNode, SimpleNode[]> myChildren = new ConcurrentHashMap<>();
  private final List<TreeModelListener> myListeners = new CopyOnWriteArrayList<>();

  public StructureTreeModel(SimpleNode root) { myRoot = root; }

  /**
   * This returns nothing here, while the IDE's invalidate returns a promise that is completed once
   * the update is done.
   */
  public void invalidate(Object element, boolean structure) {
    SimpleNode node = (SimpleNode)element;
    // Without structure only the node itself is redrawn; its cached children stay. Refetched children are new nodes.
    if (structure) myChildren.remove(node);
    TreeModelEvent event = new TreeModelEvent(this, pathTo(node));
    SwingUtilities.invokeLater(() -> {
      for (TreeModelListener l : myListeners) {
        if (structure) l.treeStructureChanged(event);
        else l.treeNodesChanged(event);
      }
    });
  }

  private static TreePath pathTo(SimpleNode node) {
    List<Object> path = new ArrayList<>();
    for (SimpleNode n = node; n != null; n = n.getParent()) path.add(0, n);
    return new TreePath(path.toArray());
  }

  private SimpleNode[] children(Object parent) {
    return myChildren.computeIfAbsent((SimpleNode)parent, SimpleNode::getChildren);
  }

  @Override
  public Object getRoot() { return myRoot; }

  @Override
  public Object getChild(Object parent, int index) { return children(parent)[index]; }

  @Override
  public int getChildCount(Object parent) { return children(parent).length; }

  @Override
  public boolean isLeaf(Object node) { return ((SimpleNode)node).isAlwaysLeaf(); }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) { return List.of(children(parent)).indexOf(child); }

  @Override
  public void addTreeModelListener(TreeModelListener l) { myListeners.add(l); }

  @Override
  public void removeTreeModelListener(TreeModelListener l) { myListeners.remove(l); }
}
