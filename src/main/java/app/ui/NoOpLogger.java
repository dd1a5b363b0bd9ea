/*
 * Overrides the ViewHelper label, cached-name and error hooks with empty bodies, so calls through
 * this helper have no effect.
 */
package app.ui;

import app.util.ViewHelper;

public class NoOpLogger extends ViewHelper {
    public static volatile NoOpLogger instance;

    @Override
    public void registerLabel(String name) {
    }

    @Override
    public void setCachedName(String name) {
    }

    @Override
    public void logError(String msg, Throwable throwable) {
    }
}
