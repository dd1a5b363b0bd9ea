package ui;

/**
 * Shared animation set-up for the screens. WelcomeFragment calls init for every instance; the
 * screens' animators need nothing prepared beforehand, so there is nothing to do.
 */
public final class Animations {

    public static void init() {
    }
}
