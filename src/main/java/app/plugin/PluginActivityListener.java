package app.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.g_2;

import io.flutter.embedding.android.c_2;

public interface PluginActivityListener {
  void onCreate(Bundle savedInstanceState);

  void onSaveInstanceState(Bundle outState);

  void onUserLeaveHint();

  void onAttachedToActivity(c_2<Activity> binding, g_2 lifecycle);

  void onResume();

  void onDetachedFromActivity();

  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  void onNewIntent(Intent intent);

  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
