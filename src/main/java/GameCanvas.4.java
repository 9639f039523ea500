import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   private static byte[] scratch;
   private static int slotCount = 3;
   private static int keyCount = 4;
   private static boolean running = false;
   static int currentState;
   private static String playerName;
   private static boolean hasName = false;
   private static Image logo;
   private static int layerRowCount;
   private static boolean extraFlag;
   private static boolean[] flags;
   private static byte[] choices;
   static int cursorX;
   static int[] counters;
   private static byte[][] actorSpawn;
   private static byte[][] cellFlags;
   private static boolean altLanguage;
   static int difficulty2;
   private static int counterA;
   private static int counterB;
   private static int carry;
   private static byte flagA = 0;
   private static int[] frameIndices;
   private static byte[] flagsTable;
   private static byte flagB;
   private static byte flagC;
   private static int counterE;
   private static byte[] flagBits;
   private static short[] disabledBits;
   static int cameraAngle;
   static int angle;
   private static int fontOffset;
   static int bonusStep;
   static int bonusBase;
   private static int comboMeter;
   private static int hudHeight;
   static int dirtyFlags;
   private static boolean dirty;
   private static int cameraX;
   static Sprite[] actors;
   private static Sprite[] iconSprites;
   static Sprite[] enemies;
   private static byte comboCount;
   private static int fadeLevel;
   private static boolean cooldownActive;
   private static short[][] charMap;
   private static short[][] fontMetrics;
   private static int lateralOffset;
   private static int elapsed;
   static short[][] edgeA;
   static short[][] collisionMap;
   static Car playerCar;
   static boolean musicOn;
   private static int frames;
   static final int[] levelScoreThresholds;
   private static boolean[] unlocked;

   // Saves (true) or loads (false) the settings record; fields sit at fixed offsets after the tag byte 27.
   private static boolean syncRecords(boolean writeToFlash) {
      RecordStore store = null;
      RecordEnumeration enumeration = null;

      try {
         // Only bytes 0 to 206 are used; the rest of the 317 stay zero. These offsets hold only
         // while slotCount is 3 and keyCount is 4; other counts make the sections below overlap.
         byte[] data = new byte[317];
         store = RecordStore.openRecordStore("ASP4", true);
         enumeration = store.enumerateRecords(null, null, false);
         if (writeToFlash) {
            data[0] = 27;
            data[1] = (byte)layerRowCount;
            data[2] = (byte)(hasName ? 1 : 0);
            // With no name, bytes 3 to 9 stay zero.
            if (hasName) {
               byte[] nameBytes = playerName.getBytes();

               for(int i = 0; i < 7; ++i) {
                  if (i < nameBytes.length) {
                     data[i + 3] = nameBytes[i];
                  } else {
                     data[i + 3] = 0;
                  }
               }
            }

            data[10] = (byte)(altLanguage ? 1 : 0);
            data[11] = (byte)difficulty2;
            data[12] = (byte)(extraFlag ? 1 : 0);
            System.arraycopy(choices, 0, data, 13, 4);
            System.arraycopy(flagBits, 0, data, 17, slotCount);
            data[20] = (byte)(counterE >>> 8);
            data[21] = (byte)counterE;

            for(int i = 0; i < 8; ++i) {
               data[22 + (i << 1)] = (byte)(disabledBits[i] >>> 8);
               data[22 + (i << 1) + 1] = (byte)disabledBits[i];
            }

            data[38] = (byte)(counterA >> 24);
            data[39] = (byte)(counterA >>> 16);
            data[40] = (byte)(counterA >>> 8);
            data[41] = (byte)counterA;
            data[42] = (byte)(counterB >> 24);
            data[43] = (byte)(counterB >>> 16);
            data[44] = (byte)(counterB >>> 8);
            data[45] = (byte)counterB;
            data[46] = (byte)(carry >> 24);
            data[47] = (byte)(carry >>> 16);
            data[48] = (byte)(carry >>> 8);
            data[49] = (byte)carry;
            data[50] = flagA;
            data[51] = flagB;
            data[52] = flagC;

            for(int i = 0; i < keyCount; ++i) {
               System.arraycopy(actorSpawn[i], 0, data, 53 + (i << 3), 8);
               System.arraycopy(cellFlags[i], 0, data, 85 + (i << 3), 8);
            }

            for(int i = 0; i < slotCount * 6; ++i) {
               data[117 + (i << 2)] = (byte)(frameIndices[i] >> 24);
               data[117 + (i << 2) + 1] = (byte)(frameIndices[i] >>> 16);
               data[117 + (i << 2) + 2] = (byte)(frameIndices[i] >>> 8);
               data[117 + (i << 2) + 3] = (byte)frameIndices[i];
            }

            System.arraycopy(flagsTable, 0, data, 189, slotCount * 6);
            // The store keeps one settings record: the first one is overwritten and a new one is
            // added only when none exists.
            if (enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }

            return true;
         }

         try {
            byte[] stored;
            // With no record yet, nextRecordId throws InvalidRecordIDException and the load
            // returns false. If the tag byte is not 27, the load returns true and leaves every
            // field unchanged.
            if ((stored = store.getRecord(enumeration.nextRecordId()))[0] == 27) {
               // Single bytes are read back signed, so a layerRowCount or difficulty2 above 127
               // comes back negative.
               layerRowCount = stored[1];
               hasName = stored[2] == 1;
               if (hasName) {
                  // trim also strips the zero bytes that pad names shorter than 7 bytes.
                  playerName = new String(stored, 3, 7, "ISO-8859-1").trim();
               }

               altLanguage = stored[10] != 0;
               difficulty2 = stored[11];
               extraFlag = stored[12] != 0;
               System.arraycopy(stored, 13, choices, 0, 4);
               System.arraycopy(stored, 17, flagBits, 0, slotCount);
               // Only the low 16 bits of counterE are kept, and they are read back sign-extended:
               // 40000 saves as 0x9C40 and loads as -25536.
               counterE = (short)((stored[20] & 255) << 8 | stored[21] & 255);

               for(int i = 0; i < 8; ++i) {
                  disabledBits[i] = (short)((stored[22 + (i << 1)] & 255) << 8 | stored[22 + (i << 1) + 1] & 255);
               }

               counterA = (stored[38] & 255) << 24 | (stored[39] & 255) << 16 | (stored[40] & 255) << 8 | stored[41] & 255;
               counterB = (stored[42] & 255) << 24 | (stored[43] & 255) << 16 | (stored[44] & 255) << 8 | stored[45] & 255;
               carry = (stored[46] & 255) << 24 | (stored[47] & 255) << 16 | (stored[48] & 255) << 8 | stored[49] & 255;
               flagA = stored[50];
               flagB = stored[51];
               flagC = stored[52];

               for(int i = 0; i < keyCount; ++i) {
                  for(int j = 0; j < 8; ++j) {
                     actorSpawn[i][j] = stored[53 + (i << 3) + j];
                     cellFlags[i][j] = stored[85 + (i << 3) + j];
                  }
               }

               for(int i = 0; i < slotCount * 6; ++i) {
                  frameIndices[i] = (stored[117 + (i << 2)] & 255) << 24 | (stored[117 + (i << 2) + 1] & 255) << 16 | (stored[117 + (i << 2) + 2] & 255) << 8 | stored[117 + (i << 2) + 3] & 255;
               }

               System.arraycopy(stored, 189, flagsTable, 0, slotCount * 6);
            }

            return true;
         } catch (InvalidRecordIDException e) {
            enumeration.reset();
         }

         return false;
      } catch (Exception e) {
         return false;
      } finally {
         // The enumeration and store are always released; a failed close is ignored.
         if (enumeration != null) {
            enumeration.destroy();
         }

         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }
   }

   static void begin() {
      // This runs only once until musicOn is cleared again.
      if (!musicOn) {
         lateralOffset = playerCar.position;
         musicOn = true;
         frames = 0;
         Car.resetAll();
         playerCar.state = 1;
         currentState = 48;
         fontOffset = angle;
         // A positive angle is halved, and fontOffset keeps the part removed: angle 9 becomes 4
         // and fontOffset 5.
         if (angle > 0) {
            angle >>= 1;
         }

         fontOffset -= angle;
      }
   }

   private static void applyEffect(boolean positive, int kind, int cameraDelta, int bonusDelta, int amountSlot, int countSlot) {
      int amount = levelScoreThresholds[kind];
      cameraAngle += cameraDelta;
      bonusStep += bonusDelta;
      dirtyFlags |= 524288;
      if (cursorX == 0 || cursorX == 1) {
         dirtyFlags |= 4;
      }

      // With cursorX 4, a positive effect takes the amount away from angle, flooring it at 0, and
      // from the amount counter. Every other case adds it. A slot of -1 leaves that counter alone.
      if (cursorX == 4 && positive) {
         if ((angle -= amount) < 0) {
            angle = 0;
         }

         dirtyFlags |= 64;
         if (amountSlot >= 0) {
            counters[amountSlot] -= amount;
         }

         if (countSlot >= 0) {
            ++counters[countSlot];
         }
      } else {
         angle += amount;
         dirtyFlags |= 64;
         if (amountSlot >= 0) {
            counters[amountSlot] += amount;
         }

         if (countSlot >= 0) {
            ++counters[countSlot];
         }
      }

   }

   static void triggerEvent(int event) {
      switch (event) {
         case 0:
            applyEffect(false, 2, 2, 10, 5, 6);
            break;
         case 1:
            applyEffect(false, 3, 3, 20, 7, 8);
            break;
         case 2:
            applyEffect(true, 1, 2, 25, 14, -1);
            break;
         case 3:
            if (playerCar.speed > 227555) {
               applyEffect(false, 3, 3, 512, 11, 12);
            }
            break;
         case 4:
            applyEffect(false, 1, 2, 256, 9, 10);
            break;
         case 5:
            if (cursorX != 4 && playerCar.speed > 170666) {
               int ratio;
               if (playerCar.speed >= 341333) {
                  ratio = 4096;
               } else {
                  // ratio is 12-bit fixed point from 0 to 4096 across speeds 170666 to 341333. At
                  // speed 256000, ratio is 2048, so kind is 4 + 3 = 7, camera delta is 2 + 4 = 6
                  // and bonus delta is 512 + 256 = 768.
                  ratio = (playerCar.speed - 170666 << 12) / 170667;
               }

               // The kind index passed to applyEffect runs from 4 at the lowest speed to 10 at
               // ratio 4096.
               cameraX = 4 + (Math.min(Math.max(ratio, 0), 4096) * 6 >> 12);
               applyEffect(true, cameraX, 2 + (Math.min(Math.max(ratio, 0), 4096) << 3 >> 12), 512 + (Math.min(Math.max(ratio, 0), 4096) << 9 >> 12), 14, -1);
               dirty = true;
               elapsed = 0;
               setPendingState(49);
            }
            break;
         case 6:
            applyEffect(true, 4, 2, 85, 3, 4);
            break;
         case 7:
         case 12:
            applyEffect(true, 3, 5, 51, 3, 4);
            break;
         case 8:
         case 10:
         case 14:
            applyEffect(event != 14, 5, 5, 256, 3, 4);
            break;
         case 11:
            applyEffect(true, 5, 5, 256, 3, 4);
            break;
         case 13:
            applyEffect(true, 5, 5, 256, 3, 4);
            break;
         case 16:
         case 20:
            applyEffect(false, 8, 15, 1536, 1, 2);
            break;
         case 17:
            applyEffect(true, 9, 20, 2048, 1, 2);
            break;
         case 18:
            applyEffect(false, 9, 20, 1536, 1, 2);
            break;
         case 19:
            applyEffect(true, 8, 15, 768, 1, 2);
            break;
         default:
            break;
      }

      // The caps apply after every event, including those that change nothing.
      if (cameraAngle > 250) {
         cameraAngle = 250;
      }

      if (bonusStep > bonusBase) {
         bonusStep = bonusBase;
      }

      // A restart sets the meter to 16000 and records event + 20. While the meter is above 12000,
      // only an event numbered higher than the recorded one restarts it. Events 0 to 2 never
      // restart a meter that is between 1 and 12000.
      if (comboMeter <= 12000 || event + 20 > hudHeight) {
         if (event > 2 || comboMeter <= 0 || comboMeter > 12000) {
            dirtyFlags |= 1;
            // Bit 128 marks that a meter still running was replaced.
            if (comboMeter > 0) {
               dirtyFlags |= 128;
            }

            hudHeight = event + 20;
            comboMeter = 16000;
         }
      }

   }

   static void resetTimer() {
      fadeLevel = 12000;
      cooldownActive = true;
   }

   static void handleAction(Car car, int action) {
      if (action == 0) {
         if (cursorX == 4) {
            if (car.type == 3) {
               triggerEvent(17);
            } else if (car.variant == 0) {
               triggerEvent(20);
            } else {
               triggerEvent(19);
            }

            return;
         }

         // Combo points: type 3 scores 1, type 1 scores 2 for variants 0 to 2 and 1 for other
         // variants, and other types score nothing. The type checks below still run afterwards.
         if (cursorX == 1) {
            Car scored = car;
            if (car.type != 3) {
               if (scored.type == 1) {
                  int variant;
                  if ((variant = scored.variant) >= 0 && variant <= 2) {
                     comboCount += 2;
                  } else {
                     ++comboCount;
                  }
               }
            } else {
               ++comboCount;
            }

            dirtyFlags |= 256;
         }

         if (car.type == 3) {
            triggerEvent(17);
            return;
         }

         if (car.type == 1) {
            triggerEvent(16);
            return;
         }
      } else {
         if (car.type == 2) {
            if (cursorX == 4) {
               triggerEvent(12);
            } else {
               triggerEvent(7);
            }

            return;
         }

         if (car.type == 1) {
            if (cursorX == 4) {
               if (car.variant == 0) {
                  triggerEvent(14);
               } else {
                  triggerEvent(13);
               }
            } else if (action == 3) {
               triggerEvent(8);
            } else {
               triggerEvent(10);
            }

            return;
         }

         if (car.type == 3) {
            triggerEvent(11);
         }
      }

   }

   /**
    * Returns the difficulty byte, or -1 if the read failed before reaching it. A later failure is
    * swallowed and leaves car partly filled.
    */
   private static int loadLevel(int levelId, Car car) {
      int difficulty = -1;

      try {
         // The entry is read as one sequential stream, so the order of the reads below must match
         // the file layout.
         SoundManager.open("/12");
         SoundManager.seek(levelId);
         car.init(0, 0, 0, 0);
         SoundManager.skip(1);
         difficulty = SoundManager.readUnsignedByte();
         car.uniformTable = SoundManager.readUnsignedByte() != 0;
         car.baseValue = SoundManager.readUnsignedShort() << 12;
         car.scaledValue = SoundManager.toFixedPoint(SoundManager.readUnsignedShort());

         // Speeds are stored in km/h and converted to fixed-point m/s.
         for(int i = 0; i < 4; ++i) {
            int raw = SoundManager.readUnsignedShort();
            // Multiplying by 10/36 converts km/h to m/s in 12-bit fixed point: 36 gives 40960,
            // which is 10.0.
            car.speeds[i] = (raw << 12) * 10 / 36;
         }

         int gearCount = SoundManager.readUnsignedByte();
         // Slot 0 is a fixed zero speed, so the table holds gearCount + 1 entries.
         car.gearSpeeds = new int[gearCount + 1];
         car.gearSpeeds[0] = 0;

         for(int i = 0; i < gearCount; ++i) {
            int raw = SoundManager.readUnsignedShort();
            car.gearSpeeds[i + 1] = (raw << 12) * 10 / 36;
         }

         car.stats = new short[9];
         // Both stats are stored as a byte and scaled by 40.
         int value = SoundManager.readUnsignedByte() * 10 << 2;
         car.stats[0] = (short)value;
         value = SoundManager.readUnsignedByte() * 10 << 2;
         car.stats[1] = (short)value;
         car.stats[2] = (short)(SoundManager.readUnsignedByte() * 100);
         car.initialStat = car.stats[2];
         car.stats[3] = (short)SoundManager.readUnsignedByte();
         car.stats[4] = (short)(SoundManager.readUnsignedByte() * 10);
         car.stats[5] = (short)(SoundManager.readUnsignedByte() * 10);
         car.stats[6] = (short)SoundManager.readUnsignedByte();
         car.stats[7] = (short)SoundManager.readUnsignedByte();
         car.stats[8] = (short)SoundManager.readUnsignedByte();
         int entryCount = SoundManager.readUnsignedByte();
         // The point tables are static and shared, so only a type 0 car fills them. Other cars
         // skip both 6-byte rows per entry to keep the stream aligned.
         if (car.type == 0) {
            Car.entryCount = entryCount;
            Car.pointsX = new byte[entryCount * 6];
            Car.pointsY = new byte[Car.entryCount * 6];
            Car.pointKinds = new byte[Car.entryCount * 6];
            Car.pointFlags = new byte[Car.entryCount * 6];

            for(int i = 0; i < Car.entryCount; ++i) {
               SoundManager.read(Car.pointsX, i * 6, 6);
               SoundManager.read(Car.pointsY, i * 6, 6);
            }

            if (car.uniformTable) {
               // Only the first 6 kinds are set here; everything else stays zero.
               for(int i = 0; i < 6; ++i) {
                  Car.pointKinds[i] = 13;
               }
            } else {
               // This branch writes indices up to 11, so it needs entryCount of at least 2. With
               // fewer, the write throws and is swallowed, and the remaining fields are never
               // read.
               Car.pointKinds[0] = 13;
               Car.pointFlags[0] = 0;
               Car.pointKinds[6] = 13;
               Car.pointFlags[6] = 0;
               Car.pointKinds[1] = 13;
               Car.pointFlags[1] = 0;
               Car.pointKinds[7] = 13;
               Car.pointFlags[7] = 0;
               Car.pointKinds[2] = 13;
               Car.pointFlags[2] = 1;
               Car.pointKinds[8] = 13;
               Car.pointFlags[8] = 0;
               Car.pointKinds[3] = 13;
               Car.pointFlags[3] = 1;
               Car.pointKinds[9] = 13;
               Car.pointFlags[9] = 1;
               Car.pointKinds[4] = 13;
               Car.pointFlags[4] = 1;
               Car.pointKinds[10] = 13;
               Car.pointFlags[10] = 1;
               Car.pointKinds[5] = 15;
               Car.pointFlags[5] = 0;
               Car.pointKinds[11] = 13;
               Car.pointFlags[11] = 0;
            }
         } else {
            SoundManager.skip(entryCount * 6 << 1);
         }

         SoundManager.skip(4);
         car.category = (byte)SoundManager.readUnsignedByte();
      } catch (Exception e) {
      }

      return difficulty;
   }

   private static void initFirstTile() {
      enemies[0] = new Sprite();
      enemies[0].load(SoundManager.readEntry(0), 0);
      enemies[0].charMap = charMap[0];
      enemies[0].metrics = fontMetrics[0];
   }

   private static void refreshSlots(boolean reset) {
      for(int i = 0; i < edgeA.length; ++i) {
         if (edgeA[i] != null) {
            short first = edgeA[i][0];
            short second = edgeA[i][1];
            if (reset) {
               // Slot i uses frame index i + 6; the last argument is 2 when the first value is 6,
               // otherwise 3.
               buildScaledFrames(i + 6, first, second, first != 6 ? 3 : 2);
            } else {
               unlocked[first] = true;
            }

            if (collisionMap[i] != null) {
               short target;
               // Without reset, this pass only marks the referenced entries as unlocked.
               if ((target = collisionMap[i][0]) >= 0 && !reset) {
                  unlocked[target] = true;
               }
            }
         }
      }

      if (reset) {
         for(int i = 0; i < edgeA.length; ++i) {
            Sprite sprite;
            if (collisionMap[i] != null && (sprite = actors[collisionMap[i][0]]).pixelData != null) {
               sprite.prepareFrame(0, 0, -1, -1);
               sprite.reset();
            }
         }
      }

   }

   /**
    * Blends each RGB channel by factor out of 256, where 256 gives all color1, and forces alpha to
    * 0xFF. With factor 128, red 0xFF over black gives 0x7F.
    */
   private static int blendColor(int color1, int color2, int factor) {
      int mask = 16711680;
      int result = -16777216;
      if (factor <= 0) {
         return color2;
      } else if (factor >= 256) {
         return color1;
      } else {
         do {
            result |= ((color1 & mask) * factor + (color2 & mask) * (256 - factor) >> 8) & mask;
         } while((mask >>= 8) > 0);

         return result;
      }
   }

   private static Sprite loadSprite(int id, boolean initialize) {
      Sprite sprite;
      (sprite = new Sprite()).load(SoundManager.readEntry(id), 0);
      // When initialize is set, every frame is prepared before the reset.
      if (initialize) {
         for(int i = 0; i < sprite.frameTotal; ++i) {
            sprite.prepareFrame(i, 0, -1, -1);
         }

         sprite.reset();
      }

      return sprite;
   }

   private static void storeSprite(int id, boolean initialize) {
      iconSprites[id] = loadSprite(id, initialize);
   }
}
