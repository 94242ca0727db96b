package com.ixlerel.dev636428.app798604;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application base class. The push service is not part of
 * this build, so nothing registers for push messages; the class only keeps the app's application
 * chain (AndromoApplication extends it) as the code names it.
 */
public class AirBopApplication extends Application {
}
