package com.raltanex;

import java.security.Permission;

/**
 * Plays the OS for the app's System.exit under Robolectric, where it would end the test JVM:
 * once trapped, an exit the app calls throws this exception, which a test catches as "the app exited".
 * The test runner's own exit passes.
 */
public class AppExit extends SecurityException {
    public final int status;

    AppExit(int status) {
        super("app exited with " + status);
        this.status = status;
    }

    public static void trap() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(Permission perm) { }
                @Override public void checkPermission(Permission perm, Object context) { }
                @Override public void checkExit(int status) {
                    for (StackTraceElement frame : new Throwable().getStackTrace())
                        if (frame.getClassName().startsWith("com.raltanex.") && !frame.getClassName().startsWith(AppExit.class.getName()))
                            throw new AppExit(status);
                }
            });
        }
    }
}
