package app.plugin;

import android.app.Activity;
import android.os.Bundle;

import listeners.ActivityResultListener;
import listeners.NewIntentListener;
import listeners.PermissionResultListener;

public interface ActivityBinding {
  void addActivityResultListener(ActivityResultListener listener);

  void addOnNewIntentListener(NewIntentListener listener);

  void removeActivityResultListener(ActivityResultListener listener);

  void removeOnNewIntentListener(NewIntentListener listener);

  void addRequestPermissionsResultListener(PermissionResultListener listener);

  Activity getActivity();

  Object getLifecycle();

  interface LifecycleListener {
    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);
  }
}
