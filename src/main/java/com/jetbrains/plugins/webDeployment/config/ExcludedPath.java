/*
 * Records one excluded path, flagged as local or remote, and tests whether other paths fall under
 * it. Local exclusions are compared with the local file system's case sensitivity. Remote ones
 * reuse DeploymentPathMapping.getPathRemainderForRemotePath with a Mappable, so they share its
 * deploy-path validation and full-path resolution. isParent dispatches on the flag, and each local
 * or remote check asserts the flag it expects.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import org.apache.commons.vfs2.FileName;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

@Tag("excludedPath")
public class ExcludedPath implements Cloneable {

@NonNls
public static final String EXCLUDED_PATH_TAG = "excludedPath";
@NonNls
public static final String PATH_ATTRIBUTE = "path";
@NonNls
public static final String LOCAL_ATTRIBUTE = "local";

/**
 * Interpreted according to isLocal; only local paths are rewritten with forward slashes when
 * serialized.
 */
private String myPath;
private boolean isLocal;

/**
 * Leaves the path null and the exclusion remote.
 */
public ExcludedPath() {

}

public ExcludedPath(String path, boolean local) {
    myPath = path;
    isLocal = local;
}

@Transient
public String getPath() {
    return myPath;
}

public void setPath(String path) {
    myPath = path;
}

@Attribute(PATH_ATTRIBUTE)
public String getSerializedPath() {
    if (isLocal && myPath != null) {
        return FileUtil.toSystemIndependentName(myPath);
    }
    return myPath;
}

public void setSerializedPath(String path) {
    setPath(path);
}

public void setLocal(boolean local) {
    isLocal = local;
}

@Attribute(LOCAL_ATTRIBUTE)
public boolean isLocal() {
    return isLocal;
}

public boolean isParentForLocalPath(String localPath) {
    assert isLocal;
    // Any non-null remainder counts, including an empty one, since there is no strict mode.
    if (StringUtil.isEmpty(myPath) || StringUtil.isEmpty(localPath)) {
        return false;
    }

    String remainder = DeploymentPathUtils.getPathRemainder(myPath, localPath, SystemInfo.isFileSystemCaseSensitive);
    // local paths use the local file system's case sensitivity
    return remainder != null;
}


/**
 * The equal flag works the opposite way from strict in DeploymentPathMapping: when true, only an
 * empty remainder matches, not a deeper descendant.
 */
public boolean isParentForRemotePath(FileName remotePath, boolean equal, Mappable mappable) {
    assert !isLocal;
    if (StringUtil.isEmpty(myPath)) {
        return false;
    }
    // Returns false when myPath fails deploy-path validation, because the helper then gives null.
    String remainder = DeploymentPathMapping.getPathRemainderForRemotePath(remotePath, mappable, myPath);
    return remainder != null && (!equal || remainder.isEmpty());
}

public boolean isParentForRemotePath(WebServerConfig.RemotePath remotePath, Mappable mappable) {
    assert !isLocal;
    if (StringUtil.isEmpty(myPath)) {
        return false;
    }
    String remainder = DeploymentPathMapping.getPathRemainderForRemotePath(remotePath, mappable, myPath);
    return remainder != null;
}

public boolean isParent(ExcludedPath child, Mappable mappable) {
    // Local and remote exclusions never contain each other.
    if (this.isLocal() != child.isLocal()) {
        return false;
    }
    if (this.isLocal()) {
        return isParentForLocalPath(child.getPath());
    } else {
        // The child's raw path is wrapped as a RemotePath and resolved through the Mappable like
        // any other remote path.
        return isParentForRemotePath(new WebServerConfig.RemotePath(child.getPath()), mappable);
    }
}

@Override
@Nullable
public ExcludedPath clone() {
    try {
        return (ExcludedPath)super.clone();
    }
    catch (CloneNotSupportedException e) {
        return null;
    }
}

@Override
public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final ExcludedPath that = (ExcludedPath)o;

    if (isLocal != that.isLocal) return false;
    // Paths compare exactly and case-sensitively, with no separator normalization, so "a\b" and
    // "a/b" differ.
    if (myPath != null ? !myPath.equals(that.myPath) : that.myPath != null) return false;

    return true;
}

@Override
public int hashCode() {
    int result = (myPath != null ? myPath.hashCode() : 0);
    result = 31 * result + (isLocal ? 1 : 0);
    return result;
}
}
