/*
 * Holds one deployment mapping that ties a local directory, a remote deploy directory and a web
 * URL path together, and translates paths between these three spaces. Each translation first
 * computes the remainder of a child path below one root with DeploymentPathUtils.getPathRemainder,
 * then joins that remainder onto another root. The is...For... predicates use the same remainder:
 * null means no match, and strict mode also rejects an empty remainder. Remote paths are resolved
 * through the Mappable. Its access type decides whether raw protocol paths or their local-file
 * form are compared, and it also supplies the case sensitivity. XML serialization goes through the
 * serialized getters and setters, while the plain getters are transient.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.OSAgnosticPathUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.util.Objects;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

@Tag("mapping")
public class DeploymentPathMapping implements Cloneable {
 
@NonNls
public static final String MAPPING_TAG = "mapping";
@NonNls
public static final String DEPLOY_PATH_ATTRIBUTE = "deploy";
@NonNls
public static final String WEB_PATH_ATTRIBUTE = "web";
private static final Logger LOG = Logger.getInstance(DeploymentPathMapping.class);
/**
 * Prefix removed from an incoming deploy path by setSerializedDeployPath; the serialized getter
 * never adds it back, so a load-and-save round trip drops it.
 */
@NonNls
private static final String NOMACROS = "nomacros://";

/**
 * Stored in whatever separator form the caller supplied; getSerializedLocalPath and
 * getPresentableLocalPath convert on the way out.
 */
private String myLocalPath;
private String myDeployPath;

// uri, relative for server. For example: "/foo/bar"
private String myWebPath;

/**
 * Written with forward slashes, so the stored XML does not depend on the OS separator; the
 * matching setter stores its input unchanged.
 */
@Attribute("local")
public String getSerializedLocalPath() {
    return myLocalPath != null ? FileUtil.toSystemIndependentName(myLocalPath) : null;
}

public void setSerializedLocalPath(String localPath) {
    setLocalPath(localPath);
}

/**
 * Transient so that only the normalized local attribute is serialized, not this raw value as well.
 */
@Transient
@NlsSafe
public String getLocalPath() {
    return myLocalPath;
}

public void setLocalPath(String localPath) {
    myLocalPath = localPath;
}

/**
 * Converts to the current OS separator form for display.
 */
public String getPresentableLocalPath() {
    return myLocalPath != null ? FileUtil.toSystemDependentName(myLocalPath) : null;
}

@Transient
@NlsSafe
public String getDeployPath() {
    return myDeployPath;
}

public void setDeployPath(String deployPath) {
    myDeployPath = deployPath;
}

@Attribute("deploy")
public String getSerializedDeployPath() {
    return getDeployPath();
}

public void setSerializedDeployPath(String deployPath) {
    if (deployPath != null) {
        deployPath = StringUtil.trimStart(deployPath, NOMACROS);
    }
    setDeployPath(deployPath);
}

@Attribute("web")
public String getWebPath() {
    return myWebPath;
}

public void setWebPath(String webPath) {
    myWebPath = webPath;
}

/**
 * True only when all three paths are null or empty; unlike isEffectivelyEmpty, whitespace counts
 * as content and the web path "/" does not count as empty.
 */
public boolean isDegenerate() {
    return StringUtil.isEmpty(myLocalPath) && StringUtil.isEmpty(myDeployPath) && StringUtil.isEmpty(myWebPath);
}

@Override
public DeploymentPathMapping clone() {
    try {
        return (DeploymentPathMapping) super.clone();
    }
    catch (CloneNotSupportedException e) {
        return null;
    }
}

@Override
public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    DeploymentPathMapping mapping = (DeploymentPathMapping) o;

    // Each field is notNullized first, so a null path and an empty path compare as equal.
    if (!Objects.equals(StringUtil.notNullize(myDeployPath), StringUtil.notNullize(mapping.myDeployPath))) return false;
    if (!Objects.equals(StringUtil.notNullize(myLocalPath), StringUtil.notNullize(mapping.myLocalPath))) return false;
    if (!Objects.equals(StringUtil.notNullize(myWebPath), StringUtil.notNullize(mapping.myWebPath))) return false;

    return true;
}

@Override
public int hashCode() {
    int result = myLocalPath != null ? myLocalPath.hashCode() : 0;
    result = 31 * result + (myDeployPath != null ? myDeployPath.hashCode() : 0);
    result = 31 * result + (myWebPath != null ? myWebPath.hashCode() : 0);
    return result;
}

@Override
@NonNls
public String toString() {
    return "DeploymentPathMapping{" +
           "localPath='" + myLocalPath + '\'' +
           ", deployPath='" + myDeployPath + '\'' +
           ", webPath='" + myWebPath + '\'' +
           '}';
}

/**
 * An invalid mapping or an empty localPath never matches; otherwise localPath must lie below
 * myLocalPath, using the local file system's case sensitivity.
 */
public boolean isParentForLocalPath(String localPath, boolean strict) {
    if (!isLocalPathValid() || StringUtil.isEmpty(localPath)) {
        return false;
    }
    String remainder = getPathRemainderForLocal(localPath);
    return remainder != null && !(strict && remainder.isEmpty());
}

/**
 * The arguments to getPathRemainder are swapped compared with isParentForLocalPath, so here the
 * given localPath is the ancestor and myLocalPath the descendant; an empty localPath is not
 * rejected up front.
 */
public boolean isChildForLocalPath(String localPath, boolean strict) {
    if (!isLocalPathValid()) {
        return false;
    }
    String remainder = DeploymentPathUtils.getPathRemainder(localPath, myLocalPath, SystemInfo.isFileSystemCaseSensitive);
    return remainder != null && !(strict && remainder.isEmpty());
}

/**
 * Null when childLocalPath is not below myLocalPath; callers treat that null as no match.
 */
@Nullable
public String getPathRemainderForLocal(String childLocalPath) {
    return DeploymentPathUtils.getPathRemainder(myLocalPath, childLocalPath, SystemInfo.isFileSystemCaseSensitive);
}

/**
 * No separate validity check is needed here, because the remainder helper already returns null for
 * an invalid deploy path.
 */
public boolean isParentForDeployPath(FileName deployPath, boolean strict, Mappable mappable) {
    String remainder = getPathRemainderForDeploy(deployPath, mappable);
    return remainder != null && !(strict && remainder.isEmpty());
}

public boolean isParentForDeployPath(WebServerConfig.RemotePath deployPath, boolean strict, Mappable mappable) {
    String remainder = getPathRemainderForDeploy(deployPath, mappable);
    return remainder != null && !(strict && remainder.isEmpty());
}

public boolean isChildForDeployPath(FileName deployPath, boolean strict, Mappable mappable) {
    // Protocol-based access compares raw remote paths, while other access types compare the mapped
    // local form, each against the full path from the Mappable, so the two sides must be in
    // matching form.
    boolean isProtocolBased = mappable.getAccessType().isProtocolBased();
    // Empty deploy paths fail this check, and so do drive or UNC paths under non-protocol access
    // on Windows.
    if (!isDeployPathValid(isProtocolBased)) {
        return false;
    }
    String fullDeployPath = mappable.getFullPath(myDeployPath);
    String remainder;
    if (isProtocolBased) {
        // The argument order is reversed compared with getPathRemainderForRemotePath, so the given
        // deployPath acts as the ancestor of this mapping's full deploy path.
        remainder = DeploymentPathUtils.getPathRemainder(deployPath.getPath(), fullDeployPath, mappable.isCaseSensitive());
    }
    else {
        remainder = DeploymentPathUtils.getPathRemainder(DeploymentPathUtils.getLocalPath(deployPath), fullDeployPath, mappable.isCaseSensitive());
    }
    return remainder != null && !(strict && remainder.isEmpty());
}

@Nullable
private String getPathRemainderForDeploy(FileName childDeployPath, Mappable mappable) {
    return getPathRemainderForRemotePath(childDeployPath, mappable, myDeployPath);
}

/**
 * Also used by ExcludedPath, which passes its own path as remotePath. An invalid remotePath yields
 * null before any resolution; otherwise it is expanded to a full path by the Mappable, and for
 * non-protocol access the child is first converted to its local-path form.
 */
public static String getPathRemainderForRemotePath(FileName childDeployPath, Mappable mappable, String remotePath) {
    boolean isProtocolBased = mappable.getAccessType().isProtocolBased();
    if (validateDeployPath(remotePath, isProtocolBased) != null) {
        return null;
    }
    String fullPath = mappable.getFullPath(remotePath);
    if (isProtocolBased) {
        return DeploymentPathUtils.getPathRemainder(fullPath, childDeployPath.getPath(), mappable.isCaseSensitive());
    }
    else {
        return DeploymentPathUtils.getPathRemainder(fullPath, DeploymentPathUtils.getLocalPath(childDeployPath), mappable.isCaseSensitive());
    }
}


@Nullable
private String getPathRemainderForDeploy(WebServerConfig.RemotePath childDeployPath, Mappable mappable) {
    return getPathRemainderForRemotePath(childDeployPath, mappable, myDeployPath);
}

/**
 * Unlike the FileName overload, childDeployPath.path is compared as is for every access type, with
 * no local-path conversion.
 */
public static String getPathRemainderForRemotePath(WebServerConfig.RemotePath childDeployPath, Mappable mappable, String remotePath) {
    boolean isProtocolBased = mappable.getAccessType().isProtocolBased();
    if (validateDeployPath(remotePath, isProtocolBased) != null) {
        return null;
    }
    String fullPath = mappable.getFullPath(remotePath);
    return DeploymentPathUtils.getPathRemainder(fullPath, childDeployPath.path, mappable.isCaseSensitive());
}

/**
 * Appends the remainder of localPath below myLocalPath to myWebPath.
 */
public String mapToWebPath(String localPath) {
    LOG.assertTrue(isWebPathValid(), "web path is invalid for " + this);
    String remainder = getPathRemainderForLocal(localPath);
    return DeploymentPathUtils.join(myWebPath, remainder);
}

public String mapToWebPath(WebServerConfig.RemotePath remotePath, Mappable mappable) {
    LOG.assertTrue(isWebPathValid(), "web path is invalid for " + this);
    String remainder = getPathRemainderForDeploy(remotePath, mappable);
    return DeploymentPathUtils.join(myWebPath, remainder);
}

/**
 * A FileSystemException while checking isFolder is treated as a plain file; that only affects
 * whether a trailing slash is added for WebDAV.
 */
public WebServerConfig.RemotePath mapToDeployPath(FileObject local, Mappable mappable) {
    boolean isDir;
    try {
        isDir = local.isFolder();
    }
    catch (FileSystemException e) {
        isDir = false;
    }
    return mapToDeployPath(DeploymentPathUtils.getLocalPath(local), mappable, isDir);
}

/**
 * Assumes a file, so WebDAV gets no trailing slash.
 */
public WebServerConfig.RemotePath mapToDeployPath(String localPath, Mappable mappable) {
    return mapToDeployPath(localPath, mappable, false);
}

/**
 * A null remainder is replaced with an empty one before joining. Protocol access keeps forward
 * slashes and, for a WebDAV directory, appends "/". Other access types convert the result to OS
 * separators, so "a/b" becomes "a\b" on Windows.
 */
public WebServerConfig.RemotePath mapToDeployPath(String localPath, Mappable mappable, boolean isDir) {
    boolean isProtocolBased = mappable.getAccessType().isProtocolBased();
    LOG.assertTrue(isDeployPathValid(isProtocolBased), "deploy path is invalid for " + this);
    String remainder = StringUtil.notNullize(getPathRemainderForLocal(localPath));
    String fullDeployPath = mappable.getFullPath(myDeployPath);
    if (isProtocolBased) {
        return new WebServerConfig.RemotePath(DeploymentPathUtils.join(fullDeployPath, remainder) +
                                ((mappable.getAccessType().equals(AccessType.WEBDAV) && isDir) ? "/" : ""));
    }
    else {
        String fullPath = DeploymentPathUtils.join(fullDeployPath, remainder);
        return new WebServerConfig.RemotePath(FileUtil.toSystemDependentName(fullPath));
    }
}

/**
 * Resolves the deploy root in the same way as mapToDeployPath, but with no remainder and no WebDAV
 * slash.
 */
public WebServerConfig.RemotePath getFullDeployPath(Mappable mappable) {
    boolean isProtocolBased = mappable.getAccessType().isProtocolBased();
    String fullPath = mappable.getFullPath(myDeployPath);
    if (isProtocolBased) {
        return new WebServerConfig.RemotePath(fullPath);
    }
    else {
        return new WebServerConfig.RemotePath(FileUtil.toSystemDependentName(fullPath));
    }
}

public String mapToLocalPath(FileObject deploy, Mappable mappable) {
    return mapToLocalPath(deploy.getName(), mappable);
}

/**
 * Maps the remote file to a local path string, then looks up the local FileObject for it; lookup
 * failures surface as FileSystemException.
 */
public FileObject mapToLocalFile(FileObject deploy, Mappable mappable) throws FileSystemException {
    return DeploymentPathUtils.getLocalFile(mapToLocalPath(deploy, mappable));
}

/**
 * If the remainder is null, an error with diagnostics is logged, and the join onto myLocalPath
 * still runs.
 */
public String mapToLocalPath(FileName deployedFileName, Mappable mappable) {
    LOG.assertTrue(isLocalPathValid(), "local path is invalid for " + this);
    String remainder = getPathRemainderForDeploy(deployedFileName, mappable);
    if (remainder == null) {
        StringBuilder message = new StringBuilder("Empty remainder.");
        AccessType accessType = mappable.getAccessType();
        // Tells an invalid mapping apart from a valid one whose root does not contain the child;
        // only the valid case adds server type, case sensitivity and both paths to the message.
        String validation = DeploymentPathMapping.validateDeployPath(myDeployPath, accessType.isProtocolBased());
        if (validation != null) {
            message.append(" Invalid deploy path of mapping. ").append(validation);
        } else {
            message.append(" Deploy path of mapping is valid.")
                    .append(" Server type ").append(accessType.getTitle())
                    .append("; isCaseSensitive ").append(mappable.isCaseSensitive());
            message.append(" Full remote path ").append(mappable.getFullPath(myDeployPath)).append(".");
            message.append(" Child path ").append(deployedFileName.getPath());
            // Only non-protocol access compares the child's local form, so only then is that form
            // logged.
            if (!accessType.isProtocolBased()) {
                message.append(" Child local path ").append(DeploymentPathUtils.getLocalPath(deployedFileName));
            }
        }
        LOG.error(message.toString());
    }
    return DeploymentPathUtils.join(myLocalPath, remainder);
}

/**
 * Unlike the FileName overload, this logs no diagnostics when the remainder is null.
 */
public String mapToLocalPath(WebServerConfig.RemotePath remotePath, Mappable mappable) {
    LOG.assertTrue(isLocalPathValid(), "local path is invalid for " + this);
    String remainder = getPathRemainderForDeploy(remotePath, mappable);
    return DeploymentPathUtils.join(myLocalPath, remainder);
}


public boolean isLocalPathValid() {
    return StringUtil.isNotEmpty(getLocalPath());
}

public boolean isWebPathValid() {
    return StringUtil.isNotEmpty(getWebPath());
}


public boolean isDeployPathValid(boolean isProtocolBased) {
    return validateDeployPath(getDeployPath(), isProtocolBased) == null;
}

/**
 * Empty means a blank deploy path, a web path that is blank or exactly "/", and, when a project
 * with a base path is given, a local path equal to that base path. For example, local equal to the
 * base path, deploy "" and web "/" gives true, while web "/app" gives false.
 */
public boolean isEffectivelyEmpty(Project project) {
    if (!StringUtil.isEmptyOrSpaces(getDeployPath())) {
        return false;
    }
    if (!StringUtil.isEmptyOrSpaces(getWebPath())) {
        if (!"/".equals(getWebPath())) {
            return false;
        }
    }
    if (project != null) {
        String basePath = project.getBasePath();
        if (basePath != null && !basePath.equals(getLocalPath())) {
            return false;
        }
    }
    return true;
}

/**
 * Returns a localized error message, or null when the path is valid. An empty path always fails.
 * On Windows with non-protocol access, drive paths like C:\www and UNC paths like \\host\share are
 * rejected; protocol-based paths skip both checks.
 */
@Nls(capitalization = Nls.Capitalization.Sentence)
@Nullable
public static String validateDeployPath(String path, boolean isProtocolBased) {
    if (StringUtil.isEmpty(path)) {
        return WDBundle.message("deploy.path.is.empty", "");
    }
    if (!isProtocolBased && SystemInfo.isWindows) {
        if (OSAgnosticPathUtil.startsWithWindowsDrive(path)) {
            return WDBundle.message("deploy.path.is.not.relative", path);
        }
        if (path.startsWith("\\\\")) {
            return WDBundle.message("unc.path.not.supported", path);
        }
    }
    return null;
}

/**
 * Compares the raw deploy paths of the two mappings, without the Mappable's full-path resolution.
 */
public boolean isParentByDeployPath(DeploymentPathMapping mapping, boolean caseSensitive) {
    return DeploymentPathUtils.getPathRemainder(getDeployPath(), mapping.getDeployPath(), caseSensitive) != null;
}


@Nullable
public String getPathRemainderForWeb(String childWebPath) {
    // An empty child returns null at once, so it never matches any mapping.
    if (StringUtil.isEmpty(childWebPath)) {
        return null;
    }
    return DeploymentPathUtils.getPathRemainder(myWebPath, childWebPath, false);
    // compare web-paths ignoring case...
}

public boolean isParentForWebPath(String webPath, boolean strict) {
    if (!isWebPathValid()) {
        return false;
    }
    String remainder = getPathRemainderForWeb(webPath);
    return remainder != null && !(strict && remainder.isEmpty());
}

/**
 * Uses the same comparison as getPathRemainderForWeb but without its empty-input check.
 */
public boolean isParentByWebPath(DeploymentPathMapping mapping) {
    return DeploymentPathUtils.getPathRemainder(getWebPath(), mapping.getWebPath(), false) != null;
}

/**
 * Returns OS separators, unlike mapToLocalPath, which returns the joined path unconverted.
 */
public String mapWebToLocalPath(String webPath) {
    LOG.assertTrue(isLocalPathValid(), "local path is invalid for " + this);
    String remainder = getPathRemainderForWeb(webPath);
    return FileUtil.toSystemDependentName(DeploymentPathUtils.join(myLocalPath, remainder));
}

/**
 * Adds a leading slash only when one is missing: "foo/bar" becomes "/foo/bar", while "/foo" stays
 * the same.
 */
static String ensureRelative(String path) {
    return path.startsWith("/") ? path : '/' + path;
}
}
