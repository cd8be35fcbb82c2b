package app.lanvora;

import android.app.Activity;

/**
 * Interim build stand-in, not the app's MainActivity: src/main/java/app/lanvora/MainActivity.java
 * is still excluded from the build (pom.xml), yet the widget package names this class as the
 * activity its routes open. Delete this file and its execution when the real one compiles.
 */
public class MainActivity extends Activity {}
