/*
 * Loads sound clips from an in-memory resource pack and plays them through one shared MIDP Player,
 * remembering which slot that player was built from. open reads the whole resource and parses its
 * offset table. readEntry copies one record out, and loadSound stores the record as a per-slot
 * stream with a MIME type guessed from its first bytes. playSound reuses the shared player for the
 * same slot or rebuilds it for another. allocate (or initialize) must run before any load, and a
 * pack must be open before readEntry or loadClip. The class also serves string tables, a cosine
 * table and random numbers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundManager {
   /**
    * Per-slot clip data, kept parallel with mimeTypes. Both are sized by allocate.
    */
   private static ByteArrayInputStream[] streams = null;
   private static Player player = null;
   private static String[] mimeTypes = null;
   /**
    * -2 means the shared player is bound to no slot. currentChannel() reports -1 instead when
    * there is no player at all.
    */
   private static int currentChannel = -2;
   /**
    * Keeps stop from being called twice on the same start. playSound clears it, and stopSound and
    * stopCurrent set it.
    */
   private static boolean stopped = false;

   static void allocate(int count) {
      mimeTypes = new String[count];
      streams = new ByteArrayInputStream[count];
   }

   static boolean isPlaying() {
      if (player == null) {
         return false;
      } else {
         // 400 is Player.STARTED, so a prefetched or paused player counts as not playing.
         return player.getState() != 400 ? false : true;
      }
   }

   static void loadSound(String fileName, int index) {
      (new StringBuffer()).append("SSSSS- Snd_LoadSound: ").append(index);
      if (index < 0) {
         return;
      }

      // A null name reads the record from the pack that is already open.
      if (fileName != null) {
         open(fileName);
      }
      // An empty record throws at data[0]. A first byte matching none of the checks leaves the
      // slot's previous MIME type in place.
      byte[] data = readEntry(index);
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
      // A player made from this slot's earlier data is not reused.
      if (index == currentChannel) {
         currentChannel = -2;
      }

      // Closes the pack only when this call opened it, so loads with a null name can keep reading
      // the same pack.
      if (fileName != null) {
         close();
      }
   }

   static void unloadSound(int index) {
      if (index < 0) {
         return;
      }

      // The shared player is not closed here even if it was built from this slot; releaseClip does
      // that.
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

            // When the player is already started, with any slot, the whole request is ignored
            // rather than interrupting it.
            if (player == null || player.getState() != 400) {
               // The same slot reuses the existing player. Any other slot closes it and builds a
               // new one from the stream, rewound by reset to its start.
               if (currentChannel != index || player == null) {
                  currentChannel = index;
                  if (player != null) {
                     player.close();
                  }

                  player = null;
                  streams[index].reset();
                  (new StringBuffer()).append("SSSSS- Snd_PlayExec: createPlayer: ").append(index);
                  player = Manager.createPlayer(streams[index], mimeTypes[index]);
               }

               // setLoopCount(0) throws IllegalArgumentException, so 0 is mapped: type 1 plays
               // once, and other types get -1, which loops indefinitely. playClip passes type 0,
               // so playClip(id, 0) loops forever.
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
               // Slot 7 is marked stopped right after starting, so stopSound and stopCurrent will
               // not stop it.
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

         // Because 400 is not 300, this is true for every state except PREFETCHED (300). The
         // channel argument only feeds the discarded buffer, so whatever player is current is
         // stopped.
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

   // Pack reader. A pack is u16 count, (count + 1) u32 offsets relative to the first byte after
   // the offset table, then the records; all values are little-endian.
   private static byte[] pack = null;
   /**
    * Holds count + 1 entries, so record i spans offsets[i] up to offsets[i + 1].
    */
   private static int[] offsets = null;
   private static int dataStart;
   private static int position;

   static void open(String name) {
      // Clearing first means a failed read leaves no pack and no offsets, since the IOException
      // path returns before parsing.
      close();
      try {
         InputStream in = SoundManager.class.getResourceAsStream(name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int n;
         while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
         }
         in.close();
         pack = out.toByteArray();
      } catch (IOException e) {
         return;
      }

      position = 0;
      // Bytes 03 00 give 3 records and 4 offsets, so dataStart becomes 2 + 16 = 18.
      int count = readUnsignedShort();
      offsets = new int[count + 1];
      for (int i = 0; i <= count; i++) {
         offsets[i] = readInt();
      }
      dataStart = position;
   }

   static void close() {
      pack = null;
      offsets = null;
   }

   static void seek(int record) {
      // Moves only the cursor used by the sequential readers. readEntry ignores it.
      position = dataStart + offsets[record];
   }

   static void skip(int n) {
      position += n;
   }

   static void setPosition(int n) {
      position = dataStart + n;
   }

   static void read(byte[] buffer, int offset, int length) {
      System.arraycopy(pack, position, buffer, offset, length);
      position += length;
   }

   static int readUnsignedByte() {
      return pack[position++] & 0xff;
   }

   static int readUnsignedShort() {
      // Little-endian: bytes 34 12 give 0x1234. readInt combines two of these, so a set top bit
      // yields a negative int.
      return readUnsignedByte() | readUnsignedByte() << 8;
   }

   static int readInt() {
      return readUnsignedShort() | readUnsignedShort() << 16;
   }

   static byte[] readEntry(int record) {
      // With offsets 0 and 100 this copies 100 bytes starting at dataStart. The cursor does not
      // move.
      byte[] data = new byte[offsets[record + 1] - offsets[record]];
      System.arraycopy(pack, dataStart + offsets[record], data, 0, data.length);
      return data;
   }

   static Image loadImage(int record) {
      byte[] data = readEntry(record);
      return Image.createImage(data, 0, data.length);
   }

   // Whole units to 12-bit fixed point (4096 = 1.0).
   static int toFixedPoint(int value) {
      // 3 becomes 12288.
      return value << 12;
   }

   // String tables: u16 n, then n x (u16 length, ISO-8859-1 bytes).
   private static String[] strings = null;

   /**
    * Replaces the whole table. Each byte 0–255 becomes the char with the same code, matching
    * ISO-8859-1.
    */
   static void loadSamples(int record) {
      seek(record);
      strings = new String[readUnsignedShort()];
      for (int i = 0; i < strings.length; i++) {
         char[] chars = new char[readUnsignedShort()];
         for (int j = 0; j < chars.length; j++) {
            chars[j] = (char)readUnsignedByte();
         }
         strings[i] = new String(chars);
      }
   }

   static void loadSampleIndex(int base, int language) {
      // Base 10 and language 2 read record 12.
      loadSamples(base + language);
   }

   static void clearSamples() {
      strings = null;
   }

   static String getString(int id) {
      return strings[id];
   }

   // 4096 = 1.0; 2048 units make a full turn, so 512 is a quarter turn. The callers take
   // sine(0) as 1.0 (a straight level road steps straight ahead), so the table is cosine phase.
   private static int[] sineTable = new int[2048];

   static {
      for (int i = 0; i < 2048; i++) {
         // Adding 0.5 before floor rounds to nearest. i = 0 gives 4096, i = 512 gives 0 and i =
         // 1024 gives -4096.
         sineTable[i] = (int)Math.floor(Math.cos(i * Math.PI / 1024.0) * 4096.0 + 0.5);
      }
   }

   static int sine(int angle) {
      // The mask wraps any angle: 2560 reads entry 512 and -1 reads entry 2047.
      return sineTable[angle & 2047];
   }

   private static Random random = new Random();

   static int randomInt(int low, int high) {
      // Returns low up to high - 1. high must exceed low, or Random.nextInt throws
      // IllegalArgumentException.
      return low + random.nextInt(high - low);
   }

   // Clips: record i of the open pack is clip i. Nothing plays while GameCanvas.soundOption is 0,
   // and a clip that fails to load or play is skipped.
   static void initialize() {
      // Eight slots, so clip ids must be 0 to 7.
      allocate(8);
   }

   static void loadClip(int id) {
      try {
         loadSound(null, id);
      } catch (Throwable e) {
      }
   }

   static void playClip(int id, int loops) {
      if (GameCanvas.soundOption == 0) {
         return;
      }

      try {
         playSound(id, 0, loops);
      } catch (Throwable e) {
      }
   }

   static void stopClip(int id) {
      stopSound(id);
   }

   static void stopMusic(int channel) {
      stopSound(channel);
   }

   static void stopAll() {
      stopCurrent();
   }

   static void unloadClip(int id) {
      unloadSound(id);
   }

   static void releaseClip(int id) {
      // Closes the player only when it belongs to this slot, so another slot's player keeps
      // running.
      if (player != null && currentChannel == id) {
         player.close();
         player = null;
         currentChannel = -2;
      }

      unloadSound(id);
   }

   static void freeClip(int id) {
      releaseClip(id);
   }

   static void resetClips() {
      stopCurrent();
      if (player != null) {
         player.close();
         player = null;
      }

      // The next playSound builds a fresh player. Loaded streams are kept.
      currentChannel = -2;
   }
}
