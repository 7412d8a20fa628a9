/*
 * Stand-in for AndroidX Emoji's EmojiCompat (not served by any registry here: androidx.emoji is
 * not listed). Own code written from the app's calls.
 */
package androidx.emoji.text;

/**
 * Holds the single instance set up by init(). Emoji are left to the platform's fonts.
 */
public class EmojiCompat {

    private static EmojiCompat instance;

    private EmojiCompat() {
    }

    /**
     * Creates the instance on the first call; later calls return the same one.
     */
    public static synchronized EmojiCompat init(Config config) {
        if (instance == null) {
            instance = new EmojiCompat();
        }
        return instance;
    }

    /**
     * Settings passed to init().
     */
    public abstract static class Config {

        protected Config() {
        }
    }
}
