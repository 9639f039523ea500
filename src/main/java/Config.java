/**
 * Global mutable screen size (240 by 297) and a sound-enabled switch.
 */
final class Config {
   public static int screenWidth = 240;
   public static int screenHeight = 297;
   public static boolean soundEnabled = true;
}
