/*
 * Adds two plain fields to the inherited splash settings; no code in this class reads them.
 */
package app.ui.splash;

import app.res.core.ui.splash.SplashImageHandler;

/**
 * The app's splash configuration: what the splash shows and where it goes (SplashImageHandler),
 * plus the wait before moving on and whether a touch may skip it.
 */
public class SplashConfig extends SplashImageHandler {

    public long delay;
    public boolean skippable;
}
