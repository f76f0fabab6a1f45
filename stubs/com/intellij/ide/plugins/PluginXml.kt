// Stand-in for the host IDE's plugin descriptor reader: reads the plug-in's META-INF/plugin.xml from the classpath.
package com.intellij.ide.plugins

import org.jdom.Element
import org.jdom.input.SAXBuilder

object PluginXml {
  @JvmStatic
  val root: Element by lazy {
    SAXBuilder().build(PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml")).rootElement
  }

  /** The extension elements of the extension point [qualifiedName], e.g. "com.intellij.projectService". */
  @JvmStatic
  fun extensions(qualifiedName: String): List<Element> =
    root.getChildren("extensions").map { it as Element }.flatMap { ext ->
      ext.children.map { it as Element }.filter { ext.getAttributeValue("defaultExtensionNs") + "." + it.name == qualifiedName }
    }
}
