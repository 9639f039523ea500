/**
 * Static front end for sound. playSound screens each request against the music and effects
 * switches and the repeat rules, then hands it to SoundPlayer's per-channel queue, while the other
 * wrappers forward load, release, stop and status calls. It also holds small utilities:
 * little-endian reads from GameCore's byte stream, an integer angle approximation, and '#'
 * placeholder substitution for resource strings.
 */
final class SoundHelper {

    private static final String mimeTypes[];
    private static int bufferSize = 2048;

    static {
        mimeTypes = (new String[] {
            "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", 
            "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"
        });
    }

    

    public static boolean isSupportedType(String s) {
        return false;
    }

    public static String getDefaultType() {
        return null;
    }

    static int readUnsignedByte() {
        return 0xff & GameCore.readByte();
    }

    static int readUnsignedShort() {
        // The left read runs first, so the first byte is the low one: bytes 0x34 then 0x12 give
        // 0x1234.
        return (GameCore.readByte() & 0xff) | (GameCore.readByte() & 0xff) << 8;
    }

    static int shiftLeftFour(int i, int j) {
        return i << 4;
    }

    /**
     * Integer arctangent of the ratio z/256 at 64 units per quarter turn, added to x. Above a
     * ratio of 1 it counts back from y instead and computes the squares in long. For z = 256 the
     * first branch gives 65536 / 1968 = 33.
     */
    private static int curveHelper(int x, int y, int z) {
        if(z <= 256) {
            return (256 * z) / (1536 + (432 * z * z) / 65536) + x;
        } else {
            return y - (int) (((long) z << 8) / (432 + (6L * z * z) / 256));
        }
    }

    // Approximate angle of the vector (i, j), 256 units per full turn.
    static int computeBalance(int i, int j) {
        if(i > 0) {
            if(j > 0) {
                return curveHelper(0, 64, (j << 8) / i);
            }
            if(j == 0) {
                return 0;
            } else {
                // For (1, -1), the result is 256 - 33 = 223.
                return 256 - curveHelper(0, 64, (-(j << 8)) / i);
            }
        }
        // Points on an axis are answered directly here, which also keeps i out of the divisions.
        if(i == 0) {
            if(j > 0) {
                return 64;
            }
            if(j == 0) {
                return 0;
            } else {
                return 192;
            }
        }
        if(j > 0) {
            return 128 - curveHelper(0, 64, (-(j << 8)) / i);
        }
        if(j == 0) {
            return 128;
        } else {
            return curveHelper(128, 192, (j << 8) / i);
        }
    }

    
    static String formatResource(int id, int value) {
        final String[] arr = {GameCore.getString(value)};
        return fillPlaceholders(id, arr);
    }

    /**
     * Each '#' is replaced in turn by the next value, and any left after the values run out stay.
     * "# of #" with {"3", "5"} gives "3 of 5". Each search restarts from the start of the string,
     * so a '#' inside an inserted value counts as the next placeholder.
     */
    static String fillPlaceholders(int id, String[] values) {
        String message = GameCore.getString(id);
        int idx = 0;
        int pos = message.indexOf("#");
        while (pos != -1) {
            message = new StringBuffer().append(message.substring(0, pos)).append(values[idx]).append((pos + 1 < message.length()) ? message.substring(pos + 1) : "").toString();
            pos = message.indexOf("#");
            idx++;
            if (idx >= values.length) {
                break;
            }
        }
        return message;
    }

    /**
     * Load slots are fixed at 8 here; SoundPlayer fixes the channel count at 2.
     */
    static void initPlayers(int count) {
        SoundPlayer.initChannels(8);
    }

    static void loadSound(String path, int index) throws Exception {
        SoundPlayer.loadSound(path, index);
    }

    static void closePlayer(int index) {
        SoundPlayer.releaseSound(index);
    }

    static void resumeSoundThread() {
        SoundPlayer.startThread();
    }

    static void playSound(int soundId, int channel, int loopCount) {
        playSoundImpl(soundId, channel, loopCount, 1);
    }
    
    static void playSoundImpl(int soundId, int channel, int loopCount, int priority) {
        // Channel 1 is gated by sfxEnabled and channel 0 by musicEnabled.
        if (!GameCanvas.sfxEnabled && channel == 1) {
            return;
        }
        if (!GameCanvas.musicEnabled && channel == 0) {
            return;
        }
        if (GameCanvas.gameState != 0x30 && !GameCanvas.sfxEnabled && channel == 1) {
            return;
        }
        if (soundId < 0) {
            return;
        }
        
        try {
            // A request for the sound the channel already holds and is playing is dropped; if the
            // check throws, the request goes on.
            if (SoundPlayer.getChannelSoundId(channel) == soundId && SoundPlayer.isPlaying(channel)) {
                return;
            }
        } catch (Exception e) {
        }
        
        // A channel-0 request with loopCount 0 or less, which loops endlessly, is dropped five
        // times in a row; the sixth is queued and, once queued, resets the count to 0.
        if (channel == 0 && loopCount <= 0 && GameCanvas.musicSkipCount < 5) {
            GameCanvas.musicSkipCount++;
            return;
        }
        if (loopCount < 0) {
            loopCount = 0;
        }
        
        try {
            SoundPlayer.queuePlay(channel, soundId, loopCount, 100, priority);
            new StringBuffer().append("Snd_play................").append(channel);
            if (channel == 0 && loopCount <= 0) {
                GameCanvas.musicSkipCount = 0;
            }
        } catch (Exception ex) {
            return;
        }
    }
    
    static void stopPlayer(int channel) {
        SoundPlayer.queueStop(channel);
    }
    
    static boolean isPlaying(int channel) {
        return SoundPlayer.isPlaying(channel);
    }
    
    static void updateSounds() {
        SoundPlayer.updateAll();
    }
    
    static int getPlayingSoundId(int channel) {
        return SoundPlayer.getChannelSoundId(channel);
    }
    
    static void setMasterVolume(int volume) {
        SoundPlayer.setVolume(volume);
    }
    
}
