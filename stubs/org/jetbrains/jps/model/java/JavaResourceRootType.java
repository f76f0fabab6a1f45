// Stand-in for the host IDE's JavaResourceRootType: the resource root type.
package org.jetbrains.jps.model.java;

/**
 * The IDE's class also defines TEST_RESOURCE; this stub has only RESOURCE.
 */
public final class JavaResourceRootType {
  public static final JavaResourceRootType RESOURCE = new JavaResourceRootType();
}
