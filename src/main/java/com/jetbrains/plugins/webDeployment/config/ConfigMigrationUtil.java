package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.project.Project;
import com.intellij.remote.AuthType;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Keeps SFTP deployment servers and the host's SSH configs in step, run at project open. */
public final class ConfigMigrationUtil {
  private ConfigMigrationUtil() {
  }

  /** SSH configs may have changed while the project was closed: bound servers take their current data. */
  public static void transferAllFromSshToDeployment(@NotNull Project project) {
    for (WebServerConfig server : GroupedServersConfigManager.getInstance(project).getFlattenedServers()) {
      if (server.getFileTransferConfig().isConfiguredWithSshConfig()) {
        // Project-level servers read from the project's SSH configs; global servers pass null and
        // read from the application's.
        server.loadDataFromSshConfigById(server.isProjectLevel() ? project : null);
      }
    }
  }

  /**
   * Every SFTP server of the open projects and the application gets an SSH config: servers not bound
   * to one, or bound to one that no longer exists, register one from their own data.
   */
  public static void transferAllFromDeploymentToSsh() {
    // The second value of each pair is the owning project, or null for a global server. It selects
    // the SSH config manager and the level to register at.
    for (kotlin.Pair<WebServerConfig, Project> pair : GroupedServersConfigManagerImpl.getServersWithProjectsFromAllOpenProjects(true)) {
      WebServerConfig server = pair.getFirst();
      FileTransferConfig config = server.getFileTransferConfig();
      if (config.getAccessType() != AccessType.SFTP) continue;
      SshConfigManager manager = SshConfigManager.getInstance(pair.getSecond());
      // A server bound to a config that still exists is left alone. A server bound to a missing id
      // is registered again from its own data.
      if (config.isConfiguredWithSshConfig() && manager.findCurrentData(config.getSshConfigId()) != null) continue;
      register(server, manager, pair.getSecond());
    }
  }

  private static void register(@NotNull WebServerConfig server, @NotNull SshConfigManager manager, @Nullable Project project) {
    FileTransferConfig config = server.getFileTransferConfig();
    kotlin.Pair<Credentials, Boolean> stored = WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server, false);
    Credentials credentials = stored.getFirst();
    String secret = credentials == null ? null : credentials.getPasswordAsString();
    // The one stored secret goes in as the password or the key passphrase, depending on the auth
    // type. Other auth types pass neither.
    boolean password = config.getAuthType() == AuthType.PASSWORD;
    boolean keyPair = config.getAuthType() == AuthType.KEY_PAIR;
    // Secrets kept only in memory stay so.
    boolean save = !stored.getSecond();
    // A non-null project registers a project-level SSH config; otherwise the config is registered
    // at application level.
    SshConfig sshConfig = manager.register(project != null, config.getHost(), config.getLiteralPort(),
                                           credentials == null ? null : credentials.getUserName(), config.getAuthType(),
                                           password ? secret : null, keyPair ? secret : null, password && save, keyPair && save,
                                           config.getPrivateKeyFile(), server.getName());
    // Binding also copies host, port, auth type and key file from the registered config into this
    // server.
    config.setSshConfig(sshConfig);
  }
}
