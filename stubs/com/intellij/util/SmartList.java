// Stand-in for the host IDE's SmartList (a plain list here).
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
