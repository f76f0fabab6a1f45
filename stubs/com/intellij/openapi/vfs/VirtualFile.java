// Stand-in for the host IDE's VirtualFile: a local java.nio.file path; writes through it fire LocalFileSystem events.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public abstract class VirtualFile {
  public static final VirtualFile[] EMPTY_ARRAY = new VirtualFile[0];
  public static final String PROP_NAME = "name";
  // Renames and moves change the path of this same object, as the host's files do.
  private Path myPath;

  protected VirtualFile(Path path) {
    myPath = path.toAbsolutePath().normalize();
  }

  public Path toNioPath() {
    return myPath;
  }

  public String getName() {
    Path name = myPath.getFileName();
    return name == null ? myPath.toString() : name.toString();
  }

  public String getPath() {
    return myPath.toString().replace('\\', '/');
  }

  public String getPresentableUrl() {
    return myPath.toString();
  }

  public boolean isDirectory() {
    return Files.isDirectory(myPath);
  }

  /**
   * True only while the path exists on disk, where the host's file stays valid until the VFS
   * itself sees the deletion.
   */
  public boolean isValid() {
    return Files.exists(myPath);
  }

  public boolean isInLocalFileSystem() {
    return true;
  }

  public @Nullable VirtualFile getParent() {
    Path parent = myPath.getParent();
    return parent == null ? null : LocalFileSystem.getInstance().findFileByNioFile(parent);
  }

  public byte[] contentsToByteArray() throws IOException {
    return Files.readAllBytes(myPath);
  }

  public VirtualFile createChildData(Object requestor, String name) throws IOException {
    VirtualFile child = new VirtualFile(Files.createFile(myPath.resolve(name))) {};
    fire(l -> l.fileCreated(new VirtualFileEvent(requestor, child, this)));
    return child;
  }

  public VirtualFile createChildDirectory(Object requestor, String name) throws IOException {
    VirtualFile child = new VirtualFile(Files.createDirectory(myPath.resolve(name))) {};
    fire(l -> l.fileCreated(new VirtualFileEvent(requestor, child, this)));
    return child;
  }

  public void setBinaryContent(byte[] content) throws IOException {
    setBinaryContent(content, null);
  }

  /** A requestor implementing {@link SavingRequestor} marks the write as a document save. */
  public void setBinaryContent(byte[] content, Object requestor) throws IOException {
    Files.write(myPath, content);
    fire(l -> l.contentsChanged(new VirtualFileEvent(requestor, this, getParent())));
  }

  public void delete(Object requestor) throws IOException {
    VirtualFile parent = getParent();
    try (Stream<Path> all = Files.walk(myPath)) {
      for (Path p : (Iterable<Path>)all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
    }
    fire(l -> l.fileDeleted(new VirtualFileEvent(requestor, this, parent)));
  }

  public void rename(Object requestor, String newName) throws IOException {
    String oldName = getName();
    myPath = Files.move(myPath, myPath.resolveSibling(newName));
    fire(l -> l.propertyChanged(new VirtualFilePropertyEvent(requestor, this, PROP_NAME, oldName, newName)));
  }

  public void move(Object requestor, VirtualFile newParent) throws IOException {
    VirtualFile oldParent = getParent();
    myPath = Files.move(myPath, newParent.myPath.resolve(getName()));
    fire(l -> l.fileMoved(new VirtualFileMoveEvent(requestor, this, oldParent, newParent)));
  }

  /**
   * Listeners hear each change only after it is done, on the calling thread. The host also sends
   * before-change events and asserts a write action, which nothing in this stub checks.
   */
  private static void fire(java.util.function.Consumer<VirtualFileListener> event) {
    LocalFileSystem.getInstance().myListeners.forEach(event);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile f && f.myPath.equals(myPath);
  }

  @Override
  public int hashCode() {
    return myPath.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + getPath();
  }
}
