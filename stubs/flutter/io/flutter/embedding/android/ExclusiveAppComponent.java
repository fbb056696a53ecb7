// Plain stand-in for the Flutter host's type: the host app that loads this plug-in supplies the real one.
package io.flutter.embedding.android;

public interface ExclusiveAppComponent<T> {}
