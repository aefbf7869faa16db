/** Build settings of the suite. */
public final class AppConfig {
    /** Shows the main menu's "more games" item. */
    public static boolean extraItemEnabled = true;
}
