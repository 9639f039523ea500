import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
   private static ByteArrayInputStream[] streams = null;
   private static Player player = null;
   private static String[] mimeTypes = null;
   private static int currentChannel = -2;
   private static boolean stopped = false;

   static void allocate(int count) {
      mimeTypes = new String[count];
      streams = new ByteArrayInputStream[count];
   }

   static boolean isPlaying() {
      if (player == null) {
         return false;
      } else {
         return player.getState() != 400 ? false : true;
      }
   }

   static void loadSound(String fileName, int index) {
      (new StringBuffer()).append("SSSSS- Snd_LoadSound: ").append(index);
      if (index < 0) {
         return;
      }

      Engine.openResource(fileName);
      byte[] data = Engine.readEntry(index);
      // Detect the format from the leading bytes
      if (data[0] == 82) {
         mimeTypes[index] = "audio/x-wav";
      } else if (data[0] == 77) {
         mimeTypes[index] = "audio/midi";
      } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
         mimeTypes[index] = "audio/amr";
      }

      try {
         streams[index] = new ByteArrayInputStream(data);
      } catch (Exception e) {
      }

      Engine.closeResource();
   }

   static void unloadSound(int index) {
      if (index < 0) {
         return;
      }

      mimeTypes[index] = null;
      streams[index] = null;
   }

   static void playSound(int index, int type, int loops) {
      (new StringBuffer()).append("SSSSS- Snd_PlayExec: ").append(index);
      if (index >= 0) {
         try {
            if (streams[index] == null) {
               return;
            }

            if (player == null || player.getState() != 400) {
               if (currentChannel != index) {
                  currentChannel = index;
                  if (player != null) {
                     player.close();
                  }

                  player = null;
                  streams[index].reset();
                  (new StringBuffer()).append("SSSSS- Snd_PlayExec: createPlayer: ").append(index);
                  player = Manager.createPlayer(streams[index], mimeTypes[index]);
               }

               if (loops == 0) {
                  if (type != 1) {
                     loops = -1;
                  } else {
                     loops = 1;
                  }
               }

               player.setLoopCount(loops);
               (new StringBuffer()).append("SSSSS- Snd_PlayExec: start: ").append(index);
               stopped = false;
               player.start();
               if (index == 7) {
                  stopped = true;
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   static final void stopSound(int channel) {
      try {
         if (player == null) {
            return;
         }

         if (player.getState() == 400 || player.getState() != 300) {
            if (!stopped) {
               (new StringBuffer()).append("SSSSS- Snd_Stop ed channel: ").append(channel);
               stopped = true;
               player.stop();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static void stopCurrent() {
      try {
         if (player == null) {
            return;
         }

         if (player.getState() == 400 || player.getState() != 300) {
            if (!stopped) {
               stopped = true;
               player.stop();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static int currentChannel() {
      if (player == null) {
         return -1;
      } else {
         return currentChannel;
      }
   }
}
