package com.jetbrains.plugins.webDeployment;

import com.intellij.util.messages.Topic;

/** Message-bus topics of the plug-in. */
public final class WebDeploymentTopics {
  // Application bus: servers are added, removed or changed.
  public static final Topic<WebServerConfigsChangedListener> WEB_SERVER_CONFIGS =
    new Topic<>("web server configs", WebServerConfigsChangedListener.class);

  // Project bus: the project's deployment options or excluded paths changed.
  public static final Topic<DeploymentConfigChangeListener> DEPLOYMENT_CONFIG =
    new Topic<>("deployment config", DeploymentConfigChangeListener.class);

  /**
   * Holds constants only and is never instantiated.
   */
  private WebDeploymentTopics() {
  }
}
