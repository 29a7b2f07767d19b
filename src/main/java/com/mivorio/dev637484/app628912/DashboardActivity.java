package com.mivorio.dev637484.app628912;

/**
 * Base of the home screens, which list what the app offers; a home screen has no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
