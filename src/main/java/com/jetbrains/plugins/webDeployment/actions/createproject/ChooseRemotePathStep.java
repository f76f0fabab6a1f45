/*
 * Wizard step where the user picks the project's root folder on a deployment server and carries
 * that choice into the shared CreateProjectModel. Before the server tree is shown, doInit makes
 * sure the server's path mappings hold one TempDeploymentPathMapping bound to the chosen local
 * folder, and it then initializes the tree form from that config. On a forward commit the chosen
 * path becomes the model's server path. The temp mapping's deploy path then serves as the project
 * root for two passes: one over the configured remote exclusions and one over the tree's remote
 * action paths. Each pass filters, translates or widens the paths before writing them back to the
 * model and its config.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ChooseRemotePathStep extends BaseStep {

  /**
   * Remote action kinds known to this step. processActionPaths reads isRecursive from the entry
   * whose key matches, and it treats any other key as non-recursive.
   */
  public static final ActionTypeDescription.Remote[] REMOTE_ACTION_TYPE_DESCRIPTIONS =
    {ActionTypeDescription.REMOTE_RESOURCE_ROOTS_ACTION_DESCRIPTION,
     ActionTypeDescription.REMOTE_EXCLUDE_FOLDERS_ACTION_DESCRIPTION};

  /**
   * The class object is the step key that other steps return from their next and previous ids.
   */
  public static final Object ID = ChooseRemotePathStep.class;

  private final JPanel myContentPane;

  private final ServerTreeForm myBrowserForm;

  public ChooseRemotePathStep(CreateProjectModel model) {
    super(WDBundle.message("create.web.project.choose.remote.path.step.title"), model);
    myContentPane = new JPanel();
    myContentPane.setLayout(new BorderLayout(0, 0));
    myBrowserForm = new ServerTreeForm();
    myContentPane.add(myBrowserForm.$$$getRootComponent$$$(), BorderLayout.CENTER);
    // Forwards root changes of the tree form as this step's own state-change event.
    myBrowserForm.addStateChangedListener(new ServerTreeForm.RootChangedListener() {
      @Override
      public void rootChanged() {
        ChooseRemotePathStep.this.fireStateChanged();
      }
    });
  }

  public JComponent $$$getRootComponent$$$() {
    return myContentPane;
  }

  @Override
  @NotNull
  public Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    return ChooseWebPathStep.ID;
  }

  public Object getPreviousStepId() {
    return ChooseServerStep.ID;
  }

  @Override
  public boolean isComplete() {
    // Scenarios without a remote server need no remote path, so for them the step never blocks.
    if (myModel.scenario == CreateProjectModel.Scenario.NoServer || myModel.scenario == CreateProjectModel.Scenario.LocalServer) {
      return true;
    }
    // An explicit project root is enough. Otherwise a selected tree node with a non-empty path is
    // required, and a null or empty selection leaves the step incomplete.
    String path = myBrowserForm.getProjectRootPath();
    if (StringUtil.isNotEmpty(path)) {
      return true;
    }
    WebServerConfig.RemotePath remotePath = myBrowserForm.getSelectedPath();
    return remotePath != null && StringUtil.isNotEmpty(remotePath.path);
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    // Going back leaves the model untouched, so the selection is applied only when moving forward.
    if (commitType == AbstractWizardStepEx.CommitType.Prev) {
      return;
    }

    String path = myBrowserForm.getProjectRootPathOrCommitSelectedPath();
    myModel.setServerPath(new WebServerConfig.RemotePath(path));

    // Both filters below measure against the deploy path of the form's temp mapping, not against
    // the raw selection.
    String projectRootPathOnServer = myBrowserForm.getTempMapping().getFirst().getDeployPath();
    processExcludedPaths(projectRootPathOnServer);
    processActionPaths(projectRootPathOnServer);
  }

  private void processExcludedPaths(String projectRootPathOnServer) {
    // Non-protocol access means files are reached through a mounted folder. In that case remote
    // paths are joined with that folder, using the platform separator, before they are compared.
    boolean isMountedFolder = !myModel.getServer().getFileTransferConfig().getAccessType().isProtocolBased();
    String mountedFolder = myModel.getServer().getFileTransferConfig().getMountedFolder();
    List<ExcludedPath> excludedPaths = myModel.getConfig().getExcludedPaths(myModel.getServer().getId());
    // Local counterparts are collected apart and appended only after the loop, so no additions
    // happen while the iterator over excludedPaths is live.
    List<ExcludedPath> localExcludedPaths = new ArrayList<>(excludedPaths.size());
    WebServerConfig.RemotePath projectPathToCheck;
    if (isMountedFolder) {
      projectPathToCheck = new WebServerConfig.RemotePath(
        DeploymentPathUtils.join(mountedFolder, projectRootPathOnServer, File.separatorChar));
    } else {
      projectPathToCheck = new WebServerConfig.RemotePath(projectRootPathOnServer);
    }
    boolean addProjectRoot = false;

    for (Iterator<ExcludedPath> it = excludedPaths.iterator(); it.hasNext(); ) {
      ExcludedPath next = it.next();
      // Entries already marked local stay in the list unchanged.
      if (next.isLocal()) {
        continue;
      }
      String pathToCheck = next.getPath();
      if (isMountedFolder) {
        pathToCheck = DeploymentPathUtils.join(mountedFolder, next.getPath(), File.separatorChar);
      }
      WebServerConfig.RemotePath deployPath = new WebServerConfig.RemotePath(pathToCheck);
      // A non-null remainder relates the excluded path to the project root. The remote entry then
      // stays in the list and also gets a local counterpart.
      String remainder = DeploymentPathMapping.getPathRemainderForRemotePath(deployPath, myModel.getServer(), projectRootPathOnServer);
      if (remainder != null) {
        DeploymentPathMapping result = null;
        // Picks the most specific mapping. Among mappings with a valid local path that cover the
        // excluded path, a later one replaces the current pick when the current pick is its parent
        // by deploy path.
        for (DeploymentPathMapping mapping : myModel.getConfig().getPathMappings(myModel.getServer().getId())) {
          if (mapping.isLocalPathValid() &&
              mapping.isParentForDeployPath(deployPath, false, myModel.getServer()) &&
              (result == null || result.isParentByDeployPath(mapping, myModel.getServer().isCaseSensitive()))) {
            result = mapping;
          }
        }

        // The remote path is mapped through the chosen mapping and stored as a local exclusion in
        // system-dependent form, with the second argument set to true.
        String localPath = result.mapToLocalPath(deployPath, myModel.getServer());
        ExcludedPath newLocalPath = new ExcludedPath(FileUtil.toSystemDependentName(localPath), true);
        localExcludedPaths.add(newLocalPath);
      }
      else {
        // The test is reversed here. If the project root lies under the excluded path, the whole
        // project counts as excluded and scanning stops; otherwise the entry is outside the
        // project and is removed from the list.
        if (DeploymentPathMapping.getPathRemainderForRemotePath(projectPathToCheck, myModel.getServer(), next.getPath()) != null) {
          addProjectRoot = true;
          break;
        }
        else {
          it.remove();
        }
      }
    }

    if (addProjectRoot) {
      // Remote exclusions shrink to the project root alone, plus the local project folder. Local
      // counterparts gathered before the break stay in localExcludedPaths and are still appended.
      excludedPaths.clear();

      excludedPaths.add(new ExcludedPath(projectRootPathOnServer, false));

      String localPath = myModel.localPath;
      ExcludedPath newLocalPath = new ExcludedPath(FileUtil.toSystemDependentName(localPath), true);
      localExcludedPaths.add(newLocalPath);
    }

    excludedPaths.addAll(localExcludedPaths);
    // The edited list, remote entries first and local ones after, is written back for this server.
    myModel.getConfig().setExcludedPaths(myModel.getServer().getId(), excludedPaths);
  }

  private void processActionPaths(String projectRootPathOnServer) {
    boolean isMountedFolder = !myModel.getServer().getFileTransferConfig().getAccessType().isProtocolBased();
    String mountedFolder = myModel.getServer().getFileTransferConfig().getMountedFolder();
    MultiMap<String, WebServerConfig.RemotePath> actionPaths = myBrowserForm.getActionPaths();
    MultiMap<String, WebServerConfig.RemotePath> validActionPaths = new MultiMap<>();
    WebServerConfig.RemotePath projectPathToCheck;
    if (isMountedFolder) {
      projectPathToCheck = new WebServerConfig.RemotePath(
        DeploymentPathUtils.join(mountedFolder, projectRootPathOnServer, File.separatorChar));
    } else {
      projectPathToCheck = new WebServerConfig.RemotePath(projectRootPathOnServer);
    }

    // Each action kind is filtered on its own, and every key is written to validActionPaths even
    // when its set ends up empty.
    for (String key : actionPaths.keySet()) {
      boolean isRecursive = false;

      for (ActionTypeDescription.Remote actionTypeDescription : REMOTE_ACTION_TYPE_DESCRIPTIONS) {
        if (actionTypeDescription.key.equals(key)) {
          isRecursive = actionTypeDescription.isRecursive;
          break;
        }
      }

      // Held in a HashSet, so repeated paths merge according to RemotePath equality.
      Collection<WebServerConfig.RemotePath> actionPathsToCommit = new HashSet<>();
      boolean addRoot = false;

      WebServerConfig.RemotePath projectRemotePath = new WebServerConfig.RemotePath(projectRootPathOnServer);

      for (WebServerConfig.RemotePath remotePath : actionPaths.get(key)) {
        // The stored path is made relative to the mounted folder, while the mapping lookup below
        // still uses the original path.
        WebServerConfig.RemotePath newRemotePath =
          new WebServerConfig.RemotePath(ServerTreeForm.getMountedServerRelativePath(remotePath.path, myModel.getServer()));
        // A path is kept only when some deploy-to-local mapping reaches it. For a recursive kind,
        // a path that contains the project root instead switches the whole key to the root.
        if (myModel.getConfig().getNearestMappingDeploy2Local(remotePath, false, myModel.getServer()).getFirst() != null) {
          actionPathsToCommit.add(newRemotePath);
        }
        else if (isRecursive && DeploymentPathMapping.getPathRemainderForRemotePath(projectPathToCheck,
                                                                                    myModel.getServer(),
                                                                                    newRemotePath.path) != null) {
          addRoot = true;
          break;
        }
      }

      // A recursive action set above the root narrows to the root itself. The root is added only
      // if it has a mapping; otherwise the key ends up with no paths.
      if (addRoot) {
        actionPathsToCommit.clear();

        if (myModel.getConfig().getNearestMappingDeploy2Local(projectPathToCheck, false, myModel.getServer()).getFirst() != null) {
          actionPathsToCommit.add(projectRemotePath);
        }
      }

      validActionPaths.putValues(key, actionPathsToCommit);
    }

    // The model's remote action paths are replaced as a whole, not merged.
    myModel.getRemoteActionPaths().clear();
    myModel.getRemoteActionPaths().putAllValues(validActionPaths);
  }

  public JComponent getInnerComponent() {
    return myContentPane;
  }

  @Override
  public void doInit() {
    // Holds the existing mappings for the chosen server, or null when none are stored yet.
    List<DeploymentPathMapping> mappings = myModel.getConfig().getAllPathMappings().get(myModel.getServer().getId());

    boolean initialized = false;
    if (mappings != null) {
      for (DeploymentPathMapping mapping : mappings) {
        // A temp mapping already present means an earlier visit did this setup, so each re-entry
        // does not add another one.
        if (mapping instanceof TempDeploymentPathMapping) {
          initialized = true;
          break;
        }
      }
    }

    if (!initialized) {
      mappings = mappings == null ? new ArrayList<DeploymentPathMapping>() : mappings;

      // Only the local side is set here; the deploy path is left for the tree form to supply.
      TempDeploymentPathMapping mapping = new TempDeploymentPathMapping();
      mapping.setLocalPath(myModel.localPath);

      mappings.add(mapping);
      myModel.getConfig().setPathMappings(myModel.getServer().getId(), mappings);
    }

    myBrowserForm.initialize(myModel.getServer(), true, myModel.getConfig(), myModel.getServerPath());
  }

  @Override
  public void dispose() {
    // Releases the tree form through Disposer, together with any children registered under it.
    Disposer.dispose(myBrowserForm);
  }

  public JComponent getPreferredFocusedComponent() {
    return myBrowserForm.getPreferredFocusedComponent();
  }

  @NonNls
  public String getHelpId() {
    return "reference.dialogs.new.project.from.existing.files.choose.remote.path";
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  protected String getSummaryText() {
    return WDBundle.message("create.web.project.choose.remote.path.step.summary");
  }

  /*
   * Temporary deployment path mapping for the project root on the server.
   */
  public static class TempDeploymentPathMapping extends DeploymentPathMapping {

    /**
     * Copies the local, deploy and web paths into a plain DeploymentPathMapping. The copy
     * therefore no longer passes doInit's TempDeploymentPathMapping instanceof check.
     */
    public DeploymentPathMapping cloneAsDeploymentPathMapping() {
      DeploymentPathMapping mapping = new DeploymentPathMapping();
      mapping.setLocalPath(getLocalPath());
      mapping.setDeployPath(getDeployPath());
      mapping.setWebPath(getWebPath());
      return mapping;
    }
  }
}
