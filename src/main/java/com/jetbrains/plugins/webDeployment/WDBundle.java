package com.jetbrains.plugins.webDeployment;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** The plug-in's texts, read from messages/WDBundle.properties. */
public final class WDBundle {
  @NonNls private static final String BUNDLE = "messages.WDBundle";

  private WDBundle() {
  }

  @Nls
  @NotNull
  public static String message(@NonNls @NotNull String key, Object @NotNull ... params) {
    String value;
    try {
      // ResourceBundle caches loaded bundles, so repeated calls do not re-read the properties
      // file.
      value = ResourceBundle.getBundle(BUNDLE).getString(key);
    }
    catch (MissingResourceException e) {
      // A missing key shows itself instead of failing the caller.
      return "!" + key + "!";
    }
    // Like the host's bundles, a text without parameters is returned as written.
    return params.length == 0 ? value : MessageFormat.format(value, params);
  }
}
