/*
 * Contract for an activity host that registers and removes activity-result, new-intent and
 * permission-result listeners. It also exposes its Activity and its lifecycle, which is typed only
 * as Object.
 */
package app.plugin;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

public interface ActivityBinding {
  void addActivityResultListener(ActivityResultListener listener);

  void addOnNewIntentListener(NewIntentListener listener);

  void removeActivityResultListener(ActivityResultListener listener);

  void removeOnNewIntentListener(NewIntentListener listener);

  void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

  Activity getActivity();

  Object getLifecycle();

  /**
   * Callbacks for saving state into a Bundle and restoring it from one.
   */
  interface LifecycleListener {
    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
  }
}
