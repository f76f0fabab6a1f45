/*
 * Caches, per project, which server wraps suit a selection of files or of changes, keyed by the
 * config, the chooseServer flag and the selected items. Callers read first and store after
 * computing on a miss. All map access goes through the synchronized get, put and clear, so actions
 * updating on different threads share one map. Message-bus subscriptions made in the constructor
 * empty the whole cache on any deployment config or server change.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Remembers which servers suit a selection (project service): every deployment action's update
 * asks the same question for the same selection.
 */
public final class DeploymentCache {
  // A few selections are enough; older answers are dropped rather than tracked.
  private static final int MAX_ENTRIES = 16;

  /**
   * Keys are lists compared element by element, so equal selections in the same order share an
   * entry, while [a, b] and [b, a] are stored apart.
   */
  private final Map<List<Object>, Collection<WebServerGroupingWrap>> myWraps = new HashMap<>();

  public DeploymentCache(@NotNull Project project) {
    // Answers depend on the servers, mappings and exclusions, so any change of them drops them all.
    project.getMessageBus().connect(project).subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
      @Override
      public void optionsChanged() {
        clear();
      }

      @Override
      public void excludedPathsChanged() {
        clear();
      }
    });
    // Connected with the project as parent, so this application-wide subscription ends when the
    // project closes.
    ApplicationManager.getApplication().getMessageBus().connect(project).subscribe(WebDeploymentTopics.WEB_SERVER_CONFIGS, this::clear);
  }

  public static @NotNull DeploymentCache getInstance(@NotNull Project project) {
    return project.getService(DeploymentCache.class);
  }

  /**
   * Null means not cached; a cached empty collection is an answer.
   */
  public @Nullable Collection<WebServerGroupingWrap> getSuitableWrapsForFiles(@NotNull PublishConfig config, boolean chooseServer,
                                                                              VirtualFile @NotNull [] files) {
    return get(key(config, chooseServer, files));
  }

  public void setSuitableWrapsForFiles(@NotNull PublishConfig config, boolean chooseServer, VirtualFile @NotNull [] files,
                                       @NotNull Collection<WebServerGroupingWrap> wraps) {
    put(key(config, chooseServer, files), wraps);
  }

  public @Nullable Collection<WebServerGroupingWrap> getSuitableWrapsForChanges(@NotNull PublishConfig config, boolean chooseServer,
                                                                                Change @NotNull [] changes) {
    return get(key(config, chooseServer, changes));
  }

  public void setSuitableWrapsForChanges(@NotNull PublishConfig config, boolean chooseServer, Change @NotNull [] changes,
                                         @NotNull Collection<WebServerGroupingWrap> wraps) {
    put(key(config, chooseServer, changes), wraps);
  }

  private synchronized void clear() {
    myWraps.clear();
  }

  private static List<Object> key(PublishConfig config, boolean chooseServer, Object[] items) {
    // Arrays.asList wraps the items so the key compares them by content rather than by array
    // identity; List.of rejects a null element.
    return List.of(config, chooseServer, Arrays.asList(items));
  }

  private synchronized Collection<WebServerGroupingWrap> get(List<Object> key) {
    return myWraps.get(key);
  }

  private synchronized void put(List<Object> key, Collection<WebServerGroupingWrap> wraps) {
    // A full map drops everything rather than evicting one entry. With 16 entries held, the next
    // put clears them all, even if its key is already present, and then stores its own, leaving
    // one entry.
    if (myWraps.size() >= MAX_ENTRIES) myWraps.clear();
    myWraps.put(key, wraps);
  }
}
