package com.parse;

/** Parse keeps static state across Robolectric tests; Parse.destroy() is package-private. */
public final class ParseReset {
    private ParseReset() {}

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // The command cache never got its connectivity notifier here; finish the reset.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
