/*
 * Settings page for deployment servers, their mappings, excluded paths and the default server.
 * createComponent copies each server group, lists each server, and builds per-server table models
 * of mappings and excluded paths from PublishConfig. Selecting a list entry stores the fields into
 * the previous server's copy and loads the next. apply stores the shown server, writes the copied
 * groups back, rebuilds the mapping and excluded lists from the table rows, and writes the default
 * server last. List indices match myServers because both are filled in the same loop.
 */
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;

import javax.swing.*;
import javax.swing.table.DefaultTableModel;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Deployment settings: servers and groups, their mappings and excluded paths, and the options.
 * It edits copies; OK writes them back.
 */
public class DeploymentConfigurable implements Configurable {
  private final @NotNull Project myProject;
  /**
   * Index of the tab to open first, clamped to the last tab when too large.
   */
  private final int myPage;
  /**
   * Working copies; they reach the servers manager only in apply.
   */
  private final List<WebServerGroupingWrap> myWraps = new ArrayList<>();
  private final List<WebServerConfig> myServers = new ArrayList<>();
  // Per server id: its mapping rows (local, deploy, web path) and excluded rows (path, local).
  private final Map<String, DefaultTableModel> myMappings = new HashMap<>();
  private final Map<String, DefaultTableModel> myExcluded = new HashMap<>();
  /**
   * Working default server or group; written to the options only in apply.
   */
  private final ServerOrGroup myDefault = new ServerOrGroup();
  private final JList<String> myList = new JList<>();
  private final JTabbedPane myTabs = new JTabbedPane();
  private final JComboBox<AccessType> myType = new JComboBox<>(AccessType.values());
  private final JTextField myHost = new JTextField();
  private final JTextField myPort = new JTextField();
  private final JTextField myRoot = new JTextField();
  private final JTextField myMounted = new JTextField();
  private final JTextField myUrl = new JTextField();
  private final JTable myMappingsTable = new JTable();
  private final JTable myExcludedTable = new JTable();
  private final JCheckBox myDefaultBox = new JCheckBox("Default server");
  /**
   * Server whose fields are shown; null before the first selection or when the selection is
   * cleared.
   */
  private @Nullable WebServerConfig myCurrent;

  private DeploymentConfigurable(@NotNull Project project, int page) {
    myProject = project;
    myPage = page;
  }

  /**
   * Opens the settings on the given tab.
   *
   * @param parent the component to center on; null centers on the project frame
   * @param modal  whether the caller waits until the dialog is closed
   */
  public static void show(@Nullable Component parent, boolean modal, @NotNull Project project, int page) {
    // Each call builds a new page object, so no state is kept between openings.
    ShowSettingsUtil.getInstance().editConfigurable(parent, modal, new DeploymentConfigurable(project, page));
  }

  @Override
  public String getDisplayName() {
    return "Deployment";
  }

  @Override
  public JComponent createComponent() {
    PublishConfig config = PublishConfig.getInstance(myProject);
    // The stored default is taken into myDefault, which the page edits from here on.
    myDefault.copy(config.getState().defaultServerOrGroup);
    DefaultListModel<String> names = new DefaultListModel<>();
    for (WebServerGroupingWrap wrap : GroupedServersConfigManager.getInstance(myProject).getGroupedServers()) {
      WebServerGroupingWrap copy = wrap.copy();
      myWraps.add(copy);
      for (WebServerConfig server : copy.getServers()) {
        myServers.add(server);
        // A server in a group shows as "group / server", e.g. "Prod / web1"; a single server shows
        // its own name.
        names.addElement(copy.isSingleServer() ? server.getName() : copy.getName() + " / " + server.getName());
        DefaultTableModel mappings = new DefaultTableModel(new Object[]{"Local path", "Deployment path", "Web path"}, 0);
        for (DeploymentPathMapping m : config.getPathMappings(server.getId())) {
          mappings.addRow(new Object[]{m.getLocalPath(), m.getDeployPath(), m.getWebPath()});
        }
        myMappings.put(server.getId(), mappings);
        DefaultTableModel excluded = new DefaultTableModel(new Object[]{"Excluded path", "Local"}, 0);
        // Second column holds the Boolean local flag.
        for (ExcludedPath p : config.getExcludedPaths(server.getId())) excluded.addRow(new Object[]{p.getPath(), p.isLocal()});
        myExcluded.put(server.getId(), excluded);
      }
    }
    myList.setModel(names);
    myList.addListSelectionListener(e -> {
      // Stores first, so the outgoing server's edits are saved before the fields are overwritten.
      store();
      int index = myList.getSelectedIndex();
      // A cleared selection gives index -1 and loads nothing, disabling the tabs.
      load(index < 0 ? null : myServers.get(index));
    });

    JPanel connection = new JPanel(new GridLayout(0, 2));
    // Labels and fields pair by index; both arrays must keep the same length and order.
    String[] labels = {"Type", "Host", "Port", "Root path", "Folder", "Web server URL"};
    JComponent[] fields = {myType, myHost, myPort, myRoot, myMounted, myUrl};
    for (int i = 0; i < labels.length; i++) {
      connection.add(new JLabel(labels[i]));
      connection.add(fields[i]);
    }
    JPanel connectionPage = new JPanel(new BorderLayout());
    connectionPage.add(connection, BorderLayout.NORTH);
    myTabs.addTab("Connection", connectionPage);
    myTabs.addTab("Mappings", withRowButtons(myMappingsTable));
    myTabs.addTab("Excluded Paths", withRowButtons(myExcludedTable));
    // E.g. page 5 with three tabs opens tab 2.
    myTabs.setSelectedIndex(Math.min(myPage, myTabs.getTabCount() - 1));
    JPanel details = new JPanel(new BorderLayout());
    details.add(myTabs, BorderLayout.CENTER);
    details.add(myDefaultBox, BorderLayout.SOUTH);

    // Preselects the default single server, else the first; a group default leaves index 0.
    int selected = 0;
    for (int i = 0; i < myServers.size(); i++) {
      if (!myDefault.isGroup() && myServers.get(i).getId().equals(myDefault.getServerId())) selected = i;
    }
    // Selecting fires the listener above, which loads that server; an empty list loads nothing.
    if (!myServers.isEmpty()) myList.setSelectedIndex(selected);
    return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(myList), details);
  }

  private static JComponent withRowButtons(JTable table) {
    JButton add = new JButton("Add");
    // Adds a row of nulls; apply turns each null cell into an empty string.
    add.addActionListener(e -> ((DefaultTableModel)table.getModel()).addRow(new Object[table.getColumnCount()]));
    JButton remove = new JButton("Remove");
    remove.addActionListener(e -> {
      // Removes only the selected row (the first one when several are selected); nothing when none
      // is.
      if (table.getSelectedRow() >= 0) ((DefaultTableModel)table.getModel()).removeRow(table.getSelectedRow());
    });
    JPanel buttons = new JPanel();
    buttons.add(add);
    buttons.add(remove);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(buttons, BorderLayout.NORTH);
    panel.add(new JScrollPane(table), BorderLayout.CENTER);
    return panel;
  }

  private void load(@Nullable WebServerConfig server) {
    myCurrent = server;
    // Controls are disabled, not cleared, when no server is shown.
    myTabs.setEnabled(server != null);
    myDefaultBox.setEnabled(server != null);
    if (server == null) return;
    FileTransferConfig c = server.getFileTransferConfig();
    myType.setSelectedItem(c.getAccessType());
    myHost.setText(c.getHost());
    myPort.setText(String.valueOf(c.getLiteralPort()));
    myRoot.setText(c.getRootFolder());
    myMounted.setText(c.getMountedFolder());
    myUrl.setText(server.getUrl());
    // Each server keeps its own table models, so row edits survive switching between servers.
    myMappingsTable.setModel(myMappings.get(server.getId()));
    myExcludedTable.setModel(myExcluded.get(server.getId()));
    myDefaultBox.setSelected(!myDefault.isGroup() && server.getId().equals(myDefault.getServerId()));
  }

  private void store() {
    WebServerConfig server = myCurrent;
    if (server == null) return;
    for (JTable table : new JTable[]{myMappingsTable, myExcludedTable}) {
      // Commits a cell being edited, so its value is in the model before switching or applying.
      if (table.isEditing()) table.getCellEditor().stopCellEditing();
    }
    FileTransferConfig c = server.getFileTransferConfig();
    c.setAccessType((AccessType)myType.getSelectedItem());
    c.setHost(myHost.getText());
    try {
      // Surrounding spaces are trimmed, so " 22 " reads as 22.
      c.setLiteralPort(Integer.parseInt(myPort.getText().trim()));
    }
    catch (NumberFormatException e) {
      // An unreadable port is kept as a bad one, so the server's check reports it.
      c.setLiteralPort(-1);
    }
    c.setRootFolder(myRoot.getText());
    c.setMountedFolder(myMounted.getText());
    server.setUrl(myUrl.getText());
    // Checking makes this server the default, replacing any other server or group; unchecking
    // clears the default only when it was this server.
    if (myDefaultBox.isSelected()) {
      myDefault.setGroup(false);
      myDefault.setName(server.getName());
      myDefault.setServerId(server.getId());
    }
    else if (!myDefault.isGroup() && server.getId().equals(myDefault.getServerId())) {
      myDefault.clean();
    }
  }

  @Override
  public void apply() {
    // The shown server's fields are saved before anything is written.
    store();
    PublishConfig config = PublishConfig.getInstance(myProject);
    GroupedServersConfigManager.getInstance(myProject).setGroupedServers(myWraps);
    for (WebServerConfig server : myServers) {
      List<DeploymentPathMapping> mappings = new ArrayList<>();
      DefaultTableModel rows = myMappings.get(server.getId());
      // Each table row becomes one mapping, in table order; empty cells give empty paths.
      for (int i = 0; i < rows.getRowCount(); i++) {
        DeploymentPathMapping mapping = new DeploymentPathMapping();
        mapping.setLocalPath(text(rows.getValueAt(i, 0)));
        mapping.setDeployPath(text(rows.getValueAt(i, 1)));
        mapping.setWebPath(text(rows.getValueAt(i, 2)));
        mappings.add(mapping);
      }
      config.setPathMappings(server.getId(), mappings);
      List<ExcludedPath> excluded = new ArrayList<>();
      rows = myExcluded.get(server.getId());
      for (int i = 0; i < rows.getRowCount(); i++) {
        // The flag is read back through its text, so a null cell, as an added row has, gives
        // false.
        excluded.add(new ExcludedPath(text(rows.getValueAt(i, 0)), Boolean.parseBoolean(text(rows.getValueAt(i, 1)))));
      }
      config.setExcludedPaths(server.getId(), excluded);
    }
    // Last, so the listeners of the options change see the servers and mappings above.
    PublishConfig.State state = config.getState();
    // The working object itself is stored in the state.
    state.defaultServerOrGroup = myDefault;
    config.loadState(state);
  }

  private static @NotNull String text(@Nullable Object value) {
    // Null becomes an empty string; anything else gives its toString.
    return value == null ? "" : value.toString();
  }
}
