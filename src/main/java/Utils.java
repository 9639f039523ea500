/*
 * Shared helpers: byte reads through Engine, an integer angle approximation, '#' placeholder text
 * formatting, sound requests gated by GameState flags before reaching SoundManager, and triangle
 * filling clipped to a 240 by 297 area. The clipper passes points between computeClipEdge,
 * clipPolygon and fillPolygon through static arrays and fields. One fillPolygon call must finish
 * before another starts.
 */
import javax.microedition.lcdui.Graphics;

final class Utils {
   private static int maxBufferSize;
   private static int clipWidth;
   private static int clipHeight;
   private static int outX;
   private static int outY;
   private static int[] xs;
   private static int[] ys;
   private static int[] sortedXs;
   private static int[] sortedYs;
   private static int pointCount;
   private static int sortedCount;

   static {
      String[] mimeTypeNames = new String[]{"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
      maxBufferSize = 2048;
      clipWidth = 240;
      clipHeight = 297;
      // Fixed room for 12 points. This bounds how many vertices the four clipping passes may
      // produce.
      xs = new int[12];
      ys = new int[12];
      sortedXs = new int[12];
      sortedYs = new int[12];
   }

   public static boolean supports(String name) {
      return false;
   }

   public static String defaultName() {
      return null;
   }

   static int readUnsignedByte() {
      // The mask turns a signed byte into 0–255.
      return Engine.readByte() & 255;
   }

   static int readUnsignedShort() {
      // The first byte read is the low byte.
      return Engine.readByte() & 255 | (Engine.readByte() & 255) << 8;
   }

   static int shiftLeft4(int value, int unused) {
      // The second argument is ignored; the value is multiplied by 16.
      return value << 4;
   }

   // Approximates the arctangent of ratio / 256 between the two bounds
   private static int interpolate(int low, int high, int ratio) {
      // ratio is the tangent scaled by 256. Up to 45 degrees it grows from low; beyond that it
      // counts back from high. Ratio 256 gives 0 + 65536 / 1968 = 33. Ratio 512 gives 64 - 131072
      // / 6576 = 64 - 19 = 45, near atan(2), which is about 45.1 units.
      return ratio <= 256 ? low + (ratio * 256) / (1536 + 432 * ratio * ratio / 65536) : high - (int) (((long) ratio << 8) / (432 + (long) ratio * ratio * 6 / 256));
   }

   // Angle of the vector (dx, dy) with 256 units per full turn
   static int computeAngle(int dx, int dy) {
      // Positive x is 0, positive y is 64, negative x is 128 and negative y is 192. (0, 0) returns
      // 0. dx = 10, dy = 10 gives ratio 256 and so 33. dx = -10, dy = 10 gives 128 - 33 = 95.
      return dx > 0 ? (dy > 0 ? interpolate(0, 64, (dy << 8) / dx) : (dy == 0 ? 0 : 256 - interpolate(0, 64, -(dy << 8) / dx))) : (dx == 0 ? (dy > 0 ? 64 : (dy == 0 ? 0 : 192)) : (dy > 0 ? 128 - interpolate(0, 64, -(dy << 8) / dx) : (dy == 0 ? 128 : interpolate(128, 192, (dy << 8) / dx))));
   }

   static String getFormattedString(int textId, int argTextId) {
      // The looked-up text becomes the single argument.
      String[] args = new String[]{Engine.getText(argTextId)};
      return formatString(textId, args);
   }

   // Replaces each '#' in the text with the next argument
   static String formatString(int textId, String[] args) {
      String text = Engine.getText(textId);
      int argIndex = 0;
      // "Score: # of #" with args {"5", "9"} gives "Score: 5 of 9". Marks left after the arguments
      // run out stay as they are. The search restarts from the beginning, so a '#' inside an
      // argument is replaced by the following argument.
      int hashIndex = text.indexOf("#");

      while(hashIndex != -1) {
         text = text.substring(0, hashIndex) + args[argIndex] + (hashIndex + 1 < text.length() ? text.substring(hashIndex + 1) : "");
         hashIndex = text.indexOf("#");
         ++argIndex;
         if (argIndex >= args.length) {
            break;
         }
      }

      return text;
   }

   static void initSounds(int count) {
      // The count is ignored; eight slots are always allocated.
      SoundManager.allocate(8);
   }

   static void loadSound(String fileName, int index) {
      SoundManager.loadSound(fileName, index);
   }

   static void releaseSound(int index) {
      SoundManager.unloadSound(index);
   }

   static void playSound(int sound, int type, int loops) {
      playSoundInternal(sound, type, loops);
   }

   static void playSoundInternal(int sound, int type, int loops) {
      // Type 1 needs soundEffectsEnabled and type 0 needs musicEnabled. Any other type passes all
      // three checks.
      if (GameState.soundEffectsEnabled || type != 1) {
         if (GameState.musicEnabled || type != 0) {
            if (GameState.gameMode == '0' || GameState.soundEffectsEnabled || type != 1) {
               if (sound >= 0) {
                  try {
                     // A request for the slot that is already playing does nothing. Lookup
                     // exceptions are ignored, and the request goes on.
                     if (SoundManager.currentChannel() == sound) {
                        if (SoundManager.isPlaying()) {
                           return;
                        }
                     }
                  } catch (Exception e) {
                  }

                  // The first few music requests without a loop count are skipped
                  if (type != 0 || loops > 0 || GameState.skippedMusicCount >= 3) {
                     if (loops < 0) {
                        // SoundManager then turns 0 into a single play for type 1 and endless
                        // looping for other types.
                        loops = 0;
                     }

                     SoundManager.playSound(sound, type, loops);
                  } else {
                     ++GameState.skippedMusicCount;
                  }
               }
            }
         }
      }
   }

   static void stopSound(int channel) {
      SoundManager.stopSound(channel);
   }

   static boolean isSoundPlaying(int channel) {
      // The channel is ignored; this reports the shared player.
      return SoundManager.isPlaying();
   }

   static void stopAllSounds() {
      SoundManager.stopCurrent();
   }

   static int getCurrentChannel(int channel) {
      return SoundManager.currentChannel();
   }

   // Edge: 0 left, 1 right, 2 bottom, 3 top
   private static boolean isInsideClip(int x, int y, int edge) {
      // Bounds are inclusive: x = 0 and x = clipWidth are both inside.
      switch(edge) {
      case 0:
         if (x < 0) {
            return false;
         }
         break;
      case 1:
         if (x > clipWidth) {
            return false;
         }
         break;
      case 2:
         if (y > clipHeight) {
            return false;
         }
         break;
      case 3:
         if (y < 0) {
            return false;
         }
      }

      return true;
   }

   // Intersection of the segment with the clip edge, stored in outX and outY
   private static void computeClipEdge(int x1, int y1, int x2, int y2, int edge) {
      int resultX = 0;
      int resultY = 0;
      int slope = 0;
      if (x1 != x2) {
         // The slope is dy / dx in 8.8 fixed point. A vertical segment keeps slope 0, so edges 0
         // and 1 return y2.
         slope = (y2 - y1 << 8) / (x2 - x1);
      }

      switch(edge) {
      case 0:
         resultX = 0;
         resultY = y2 + ((0 - x2) * slope >> 8);
         break;
      case 1:
         resultX = clipWidth;
         // For (200, 0) to (300, 100) the slope is 256, so y = 100 + (-60 * 256 >> 8) = 40 at x =
         // 240.
         resultY = y2 + ((clipWidth - x2) * slope >> 8);
         break;
      case 2:
         resultY = clipHeight;
         // A zero slope also covers shallow segments where dy is under 1/256 of dx. These take x2
         // instead of dividing by zero.
         if (x1 == x2 || slope == 0) {
            resultX = x2;
         } else {
            resultX = x2 + (clipHeight - y2 << 8) / slope;
         }
         break;
      case 3:
         resultY = 0;
         if (x1 == x2 || slope == 0) {
            resultX = x2;
         } else {
            resultX = x2 + (0 - y2 << 8) / slope;
         }
      }

      outX = resultX;
      outY = resultY;
   }

   /**
    * Runs one pass against a single edge. It keeps inside points and adds an intersection at each
    * crossing, writing into the sorted arrays before copying them back.
    */
   private static void clipPolygon(int edge) {
      boolean inside = false;
      sortedCount = 0;
      int prevX = xs[0];
      int prevY = ys[0];
      if (isInsideClip(prevX, prevY, edge)) {
         sortedXs[sortedCount] = prevX;
         sortedYs[sortedCount] = prevY;
         ++sortedCount;
         inside = true;
      }

      for(int index = 1; index < pointCount; ++index) {
         if (inside) {
            if (isInsideClip(xs[index], ys[index], edge)) {
               sortedXs[sortedCount] = xs[index];
               sortedYs[sortedCount] = ys[index];
               ++sortedCount;
            } else {
               inside = false;
               computeClipEdge(prevX, prevY, xs[index], ys[index], edge);
               sortedXs[sortedCount] = outX;
               sortedYs[sortedCount] = outY;
               ++sortedCount;
            }
         } else if (isInsideClip(xs[index], ys[index], edge)) {
            inside = true;
            computeClipEdge(prevX, prevY, xs[index], ys[index], edge);
            sortedXs[sortedCount] = outX;
            sortedYs[sortedCount] = outY;
            ++sortedCount;
            sortedXs[sortedCount] = xs[index];
            sortedYs[sortedCount] = ys[index];
            ++sortedCount;
         }

         prevX = xs[index];
         prevY = ys[index];
      }

      // Handles the closing segment from the last point back to the first when it crosses the
      // edge.
      if (isInsideClip(xs[0], ys[0], edge) != isInsideClip(prevX, prevY, edge)) {
         computeClipEdge(prevX, prevY, xs[0], ys[0], edge);
         sortedXs[sortedCount] = outX;
         sortedYs[sortedCount] = outY;
         ++sortedCount;
      }

      // Appends a copy of the first output point to close the loop. The next pass sees it as the
      // final vertex.
      sortedXs[sortedCount] = sortedXs[0];
      sortedYs[sortedCount] = sortedYs[0];
      ++sortedCount;
      // Copying whole arrays back lets the next edge pass read this pass's output.
      System.arraycopy(sortedXs, 0, xs, 0, sortedXs.length);
      System.arraycopy(sortedYs, 0, ys, 0, sortedYs.length);
      pointCount = sortedCount;
   }

   // Fills a triangle clipped against all four screen edges
   static void fillPolygon(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      xs[0] = x1;
      ys[0] = y1;
      xs[1] = x2;
      ys[1] = y2;
      xs[2] = x3;
      ys[2] = y3;
      sortedCount = 3;
      pointCount = 3;
      // Primes the output arrays so they hold the triangle before any clipping pass.
      System.arraycopy(xs, 0, sortedXs, 0, sortedXs.length);
      System.arraycopy(ys, 0, sortedYs, 0, sortedYs.length);

      for(int edge = 0; edge <= 3; ++edge) {
         clipPolygon(edge);
      }

      // Fans triangles out from point 0: five points give three triangles (0, 1, 2), (0, 2, 3) and
      // (0, 3, 4).
      for(int index = 0; index < sortedCount - 2; ++index) {
         graphics.fillTriangle(sortedXs[0], sortedYs[0], sortedXs[index + 1], sortedYs[index + 1], sortedXs[index + 2], sortedYs[index + 2]);
      }

   }
}
