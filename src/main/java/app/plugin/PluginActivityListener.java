/*
 * Callbacks a plugin receives as its host Activity is created, attached with an exclusive
 * component and androidx Lifecycle, resumed, left or detached. They also cover routed activity
 * results, new intents and permission results.
 */
package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface PluginActivityListener {
  void onCreate(Bundle savedInstanceState);

  void onSaveInstanceState(Bundle outState);

  void onUserLeaveHint();

  void onAttachedToActivity(ExclusiveAppComponent<Activity> binding, Lifecycle lifecycle);

  void onResume();

  void onDetachedFromActivity();

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);

  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
