// Stand-in for the host IDE's Kotlin UI DSL: panel { row(label) { cell(c).align(AlignX.FILL) } } as plain Swing rows.
@file:JvmName("BuilderKt")

package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * This stub has only AlignX.FILL; the Kotlin UI DSL also has left, center and right alignment, and
 * AlignY.
 */
sealed interface Align

sealed interface AlignX : Align {
  object FILL : AlignX
}

interface Cell<out T : JComponent> {
  fun align(align: Align): Cell<T>
}

interface Row {
  fun <T : JComponent> cell(component: T): Cell<T>
}

interface Panel {
  fun row(label: String? = null, init: Row.() -> Unit): Row

  fun indent(init: Panel.() -> Unit)
}

fun panel(init: Panel.() -> Unit): DialogPanel {
  val result = DialogPanel(GridBagLayout())
  PanelImpl(result, 0).init()
  // Rows keep to the top; the room left goes below them.
  result.add(Box.createGlue(), GridBagConstraints().apply { gridy = result.componentCount; weighty = 1.0 })
  return result
}

private class PanelImpl(private val target: JPanel, private val indent: Int) : Panel {
  override fun row(label: String?, init: Row.() -> Unit): Row {
    // Each row gets its own grid here, so its label and cells do not line up in columns with those
    // of other rows as they do in the DSL.
    val line = JPanel(GridBagLayout())
    val row = RowImpl(line)
    if (label != null) row.cell(JLabel(label))
    row.init()
    // A small weight keeps the cells to the left unless one of them fills the row.
    line.add(Box.createGlue(), GridBagConstraints().apply { gridx = line.componentCount; weightx = 0.0001 })
    target.add(line, GridBagConstraints().apply {
      gridy = target.componentCount; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; insets = Insets(2, indent * 20, 2, 0)
    })
    return row
  }

  override fun indent(init: Panel.() -> Unit) = PanelImpl(target, indent + 1).init()
}

private class RowImpl(private val line: JPanel) : Row {
  override fun <T : JComponent> cell(component: T): Cell<T> {
    val constraints = GridBagConstraints().apply {
      gridx = line.componentCount; anchor = GridBagConstraints.WEST; insets = Insets(0, if (gridx == 0) 0 else 5, 0, 0)
    }
    line.add(component, constraints)
    return CellImpl(component, line, constraints)
  }
}

private class CellImpl<T : JComponent>(private val component: T, private val line: JPanel,
                                       private val constraints: GridBagConstraints) : Cell<T> {
  override fun align(align: Align): Cell<T> {
    if (align == AlignX.FILL) {
      constraints.fill = GridBagConstraints.HORIZONTAL
      constraints.weightx = 1.0
      (line.layout as GridBagLayout).setConstraints(component, constraints)
    }
    return this
  }
}
