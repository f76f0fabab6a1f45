// Stand-in for the host IDE's NotificationType.
package com.intellij.notification;

public enum NotificationType { INFORMATION, WARNING, ERROR }
