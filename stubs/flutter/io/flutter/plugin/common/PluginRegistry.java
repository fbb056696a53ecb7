// Plain stand-in for the Flutter host's type: the host app that loads this plug-in supplies the real one.
package io.flutter.plugin.common;

public interface PluginRegistry {
  interface ActivityResultListener {}

  interface NewIntentListener {}

  interface RequestPermissionsResultListener {}
}
