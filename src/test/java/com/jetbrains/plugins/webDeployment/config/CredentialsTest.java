/*
 * Checks that credentials saved for a deployment server come back through the helper's read
 * methods. It covers the host, default port, user and password on a round trip, how blank users
 * and edge-case passwords are kept, and the memory-only flag. It then copies credentials to a
 * second server switched to key-pair auth. Binding that server to an unknown SSH config id leaves
 * it without remote credentials and makes opening a connection throw.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.TestSupport;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper.*;
import static org.junit.jupiter.api.Assertions.*;

class CredentialsTest {
  @Test
  void credentialsRoundTrip(@TempDir Path dir) {
    Project project = TestSupport.openProject(dir);
    // These are two independent servers of the same access type; copy only receives credentials
    // later through copyServerCredentials.
    WebServerConfig ftp = PathMappingTest.server(AccessType.FTP), copy = PathMappingTest.server(AccessType.FTP);
    ftp.getFileTransferConfig().setHost("h");
    saveCredentials(ftp, "u", "secret", false);
    RemoteCredentials remote = getRemoteCredentials(ftp, project);
    // Port 21 is never set in this test, so the value read back comes from the server's FTP setup,
    // not from saved credentials.
    assertEquals(List.of("h", 21, "u", "secret"), List.of(remote.getHost(), remote.getPort(), remote.getUserName(), remote.getPassword()));
    assertFalse(getCredentialsAndMemoryOnlyStatus(ftp, false).getSecond());

    // Empty passwords and passwords that look like the prefix survive; a blank user becomes null.
    for (String password : new String[]{"", EMPTY_PASSWORD_PREFIX, EMPTY_PASSWORD_PREFIX + "x", null}) {
      // This is the three-argument overload, and the assertTrue after the loop shows that it
      // leaves the credentials memory-only, unlike the calls passing false.
      saveCredentials(ftp, " ", password);
      assertEquals(password, getCredentials(ftp, true).getPasswordAsString());
      assertNull(getCredentials(ftp, true).getUserName());
    }
    assertTrue(getCredentialsAndMemoryOnlyStatus(ftp, false).getSecond());

    saveCredentials(ftp, "k", "", false);
    copyServerCredentials(ftp, copy);
    copy.getFileTransferConfig().setAuthType(AuthType.KEY_PAIR);
    remote = getRemoteCredentials(copy, project);
    // Under KEY_PAIR auth the saved password "" is read back as the passphrase, and the password
    // slot is null.
    assertEquals(List.of("k", ""), List.of(remote.getUserName(), remote.getPassphrase()));
    assertNull(remote.getPassword());
    assertFalse(getCredentialsAndMemoryOnlyStatus(copy, false).getSecond());

    copy.getFileTransferConfig().setSshConfigId("gone");
    assertNull(getRemoteCredentials(copy, project));
    // A connection takes the credentials of the bound SSH config, here gone.
    assertThrows(CustomFileSystemException.class, () -> RemoteConnection.open(Deployable.create(copy, project)));
    Disposer.dispose(project);
  }
}
