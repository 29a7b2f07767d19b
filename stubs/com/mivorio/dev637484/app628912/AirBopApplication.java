package com.mivorio.dev637484.app628912;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification service's Application base class, which is not in the
 * build. It registers for no push messages: it is a plain Application.
 */
public class AirBopApplication extends Application {
}
