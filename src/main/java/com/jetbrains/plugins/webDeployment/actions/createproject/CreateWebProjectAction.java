package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.wizard.AbstractWizardEx;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateProjectModel.Scenario;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.model.java.JavaResourceRootType;

/** Opens the new-project-from-existing-files wizard and, when it is finished, creates and opens the project. */
public class CreateWebProjectAction extends DumbAwareAction {
  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    CreateProjectModel model = new CreateProjectModel(e.getProject());
    // The wizard starts at the first step; after that each step names its neighbours by id.
    AbstractWizardEx wizard = new AbstractWizardEx(WDBundle.message("create.web.project.wizard.title"), List.of(
      new ChooseScenarioStep(model), new FileChooserStep(model, Scenario.NoServer), new FileChooserStep(model, Scenario.LocalServer),
      new SpecifyLocalPathStep(model), new PublishOptionsStep(model), new ChooseServerStep(model), new AddServerStep(model),
      new ChooseRemotePathStep(model), new ChooseWebPathStep(model)));
    // Nothing is created when the wizard is cancelled.
    if (wizard.showAndGet()) createProject(model);
  }

  private static void createProject(@NotNull CreateProjectModel model) {
    // Files of a remote server are downloaded into a folder that may not exist yet.
    new File(model.localPath).mkdirs();
    Project project = ProjectUtil.openOrImport(new File(model.localPath).toPath());
    // All marks go to the first module and its first content entry.
    Module module = ModuleManager.getInstance(project).getModules()[0];
    // Local marks apply in every scenario, so they come before the NoServer return.
    for (String key : model.getLocalActionPaths().keySet()) {
      for (VirtualFile file : model.getLocalActionPaths().get(key)) mark(module, key, file.getPath());
    }
    // Without a server there is no mapping, no exclusion and no download.
    if (model.scenario == Scenario.NoServer) return;

    WebServerConfig server = model.getServer();
    String id = server.getId();
    GroupedServersConfigManager servers = GroupedServersConfigManager.getInstance(project);
    // A global server is seen already; one of another project, or a new one, is kept with this project.
    if (servers.findServer(id) == null) servers.addServer(server);

    PublishConfig config = PublishConfig.getInstance(project);
    // The options gathered by the wizard become the project's, with the chosen server as the
    // default.
    PublishConfig.State state = model.getConfig().getState();
    state.defaultServerOrGroup.setServerId(id);
    state.defaultServerOrGroup.setName(server.getName());
    config.loadState(state);
    // The remote root's temporary mapping becomes a plain one; a local server serves the folder where it is.
    List<DeploymentPathMapping> temp = model.getConfig().getPathMappings(id);
    // Only the first temporary mapping is used.
    DeploymentPathMapping mapping = temp.isEmpty() ? new DeploymentPathMapping()
                                                   : ((ChooseRemotePathStep.TempDeploymentPathMapping)temp.get(0)).cloneAsDeploymentPathMapping();
    mapping.setLocalPath(model.localPath);
    mapping.setWebPath(model.webPath);
    // Replaces every mapping of the server with this single one.
    config.setPathMappings(id, List.of(mapping));
    // Marked remote folders, relative to the server root as deploy paths are, mark their local twins.
    for (String key : model.getRemoteActionPaths().keySet()) {
      for (WebServerConfig.RemotePath path : model.getRemoteActionPaths().get(key)) {
        mark(module, key, mapping.mapToLocalPath(new WebServerConfig.RemotePath(server.getFullPath(path.path)), server));
      }
    }
    // Folders marked as excluded join the server's exclusions; the remote ones are already relative to the server root.
    String excludeKey = ActionTypeDescription.LOCAL_EXCLUDE_FOLDERS_ACTION_DESCRIPTION.key;
    // Starts from the exclusions already stored for the server, which setServer copied from the
    // starting project.
    List<ExcludedPath> excluded = config.getExcludedPaths(id);
    for (VirtualFile file : model.getLocalActionPaths().get(excludeKey)) {
      // Local exclusions are stored in the system's own separator form.
      excluded.add(new ExcludedPath(FileUtil.toSystemDependentName(file.getPath()), true));
    }
    for (WebServerConfig.RemotePath path : model.getRemoteActionPaths().get(excludeKey)) excluded.add(new ExcludedPath(path.path, false));
    // Set back, so the additions take effect whether or not the list is the stored one.
    config.setExcludedPaths(id, excluded);

    if (model.scenario == Scenario.RemoteServer) {
      // Last, so the mapping and exclusions are already stored when the download starts.
      PublishActionUtil.transfer(project, Deployable.create(server, project), List.of(model.localPath), false);
    }
  }

  /** The marked folder becomes a test source root, a resource root or an excluded folder of the new project's module. */
  private static void mark(@NotNull Module module, @NotNull String key, @NotNull String path) {
    // The path is made system-independent first, so Windows separators give a valid URL.
    String url = VfsUtilCore.pathToUrl(FileUtil.toSystemIndependentName(path));
    ModuleRootModificationUtil.updateModel(module, model -> {
      // Each mark is its own model update.
      ContentEntry entry = model.getContentEntries()[0];
      if (key.equals(ActionTypeDescription.LOCAL_TEST_ROOTS_ACTION_DESCRIPTION.key)) entry.addSourceFolder(url, true);
      else if (key.equals(ActionTypeDescription.LOCAL_EXCLUDE_FOLDERS_ACTION_DESCRIPTION.key)) entry.addExcludeFolder(url);
      else entry.addSourceFolder(url, JavaResourceRootType.RESOURCE);
    });
  }
}
