/*
 * Plays sounds on two channels through MMAPI players, driven by a background thread. Callers do
 * not touch players directly: queuePlay, queueStop and updateAll append commands to a seven-entry
 * ring per channel, and the worker thread started by initChannels drains the rings through
 * processQueue about every 66 ms. Sounds are loaded into numbered slots as prebuilt players; a
 * play command lends the slot's player to a channel, which realizes, prefetches and starts it.
 * Per-channel arrays track the current sound id, priority and a state: 0 idle, 1 prepared or
 * stopped, 2 started, 3 paused. initChannels must run first; until it has, the other methods do
 * nothing or return -1 or false.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {

    /**
     * Channel count; the number of sound slots comes from initChannels instead.
     */
    private static final int maxChannels = 2;
    private static Player[] channelPlayers;
    private static Player[] loadedPlayers;
    /**
     * Raw bytes and type codes for slots that do not yet have a prebuilt player in loadedPlayers.
     */
    private static byte[][] pendingData;
    private static int[] pendingTypes;
    private static int playerCount;
    private static boolean initialized = false;
    private static int masterVolume;
    private static int[] channelSoundIds;
    private static int[] channelPriorities;
    private static int[] channelStates;
    private static int[] channelLoopCounts;
    private static int[] channelLoopLimits;
    private static boolean prefetchEnabled = false;
    private static Thread playerThread;
    private static SoundPlayer instance;
    /**
     * Flat ring storage of 2 channels x 7 entries x 5 ints; queueHead and queueCount give each
     * ring's oldest entry and its length.
     */
    private static int[] eventQueue;
    private static int[] queueHead;
    private static int[] queueCount;

    /**
     * Folds i into 0..6 by repeated steps of 7; 9 gives 2 and -1 gives 6.
     */
    private static int wrapIndex(int i) {
        for (; i >= 7; i -= 7) {
        }
        for (; i < 0; i += 7) {
        }
        return i;
    }

    // Each channel has a ring of 7 entries; an entry holds a command type and four arguments.
    private static final int queueSlot(int channel, int index) {
        // Channel 1, entry 2 starts at 35 + 10 = 45.
        return channel * 7 * 5 + index * 5;
    }

    /**
     * Reads a field of the oldest pending entry, the one processQueue is handling.
     */
    private static final int queueField(int channel, int field) {
        return eventQueue[queueSlot(channel, queueHead[channel]) + field];
    }

    /**
     * Before appending, older pending entries of the same type are blanked to type 0, which
     * processQueue consumes as a no-op. Play and prepare entries are blanked only when their
     * priority number is at least the new one. A full ring takes no new entry.
     */
    private static synchronized void enqueueCommand(int channel, int type, int p1, int p2, int p3, int p4) {
        if (!initialized) {
            return;
        }
        final int head = queueHead[channel];
        final int count = queueCount[channel];
        // A full ring drops the command without notice.
        if (count >= 7) {
            return;
        }
        // tail is the free entry just past the newest; with head 5 and count 3 it is wrapIndex(8)
        // = 1.
        int tail = wrapIndex(head + count);
        // Walks the pending entries newest first. Blanked entries keep their ring slots until they
        // are drained.
        for (int k = 0; k < count; k++) {
            final int prevSlot = queueSlot(channel, wrapIndex(tail - k - 1));
            // Field 2 is the priority. A pending play at priority 1 is blanked by a new play at 1
            // or 0, but kept when the new one is at 2.
            if (eventQueue[prevSlot] == type && (type != 3 && type != 1 || eventQueue[prevSlot + 2] >= p2)) {
                eventQueue[prevSlot] = 0;
            }
        }
        final int slot = queueSlot(channel, tail);
        eventQueue[slot] = type;
        eventQueue[slot + 1] = p1;
        eventQueue[slot + 2] = p2;
        eventQueue[slot + 3] = p3;
        eventQueue[slot + 4] = p4;
        queueCount[channel]++;
    }

    /**
     * Channel arrays are sized by maxChannels and slot arrays by max; initialized is set before
     * the worker starts, so its first pass is not skipped.
     */
    static void initChannels(int max) {
        channelPlayers = new Player[maxChannels];
        loadedPlayers = new Player[max];
        channelSoundIds = new int[maxChannels];
        channelPriorities = new int[maxChannels];
        channelStates = new int[maxChannels];
        channelLoopCounts = new int[maxChannels];
        channelLoopLimits = new int[maxChannels];
        eventQueue = new int[maxChannels * 7 * 5];
        queueHead = new int[maxChannels];
        queueCount = new int[maxChannels];
        for (int i = 0; i < maxChannels; i++) {
            // -1 marks a channel with no sound yet, so it matches no slot index.
            channelSoundIds[i] = -1;
            queueHead[i] = 0;
            queueCount[i] = 0;
        }
        playerCount = max;
        pendingData = new byte[max][];
        pendingTypes = new int[playerCount];
        masterVolume = 100;
        initialized = true;
        instance = new SoundPlayer();
        playerThread = new Thread(instance);
        playerThread.start();
    }

    static final void loadSound(final String s, final int index) throws Exception {
        if (!initialized) {
            return;
        }
        if (index < 0) {
            return;
        }
        // The resource file is opened before loadResource, and GameCore.resourceType is read
        // immediately after it and stored with the bytes.
        GameCore.openResourceFile(s);
        boolean loadNow = true;
        final byte[] pData = GameCore.loadResource(index);
        final int pType = GameCore.resourceType;
        final int i = index;
        if (!initialized) {
            return;
        }
        pendingData[i] = pData;
        pendingTypes[i] = pType;
        // Because loadNow is true, the bytes are wrapped in a player at once and the buffer is
        // cleared. preparePlayer's fallback to pendingData applies only to slots left without a
        // player.
        if (loadNow) {
            loadedPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(pendingData[i]), GameCore.getContentType(pendingTypes[i]));
            pendingData[i] = null;
        }
    }

    static void releaseSound(int idx) {
        if (!initialized) {
            return;
        }
        if (idx < 0) {
            return;
        }
        pendingData[idx] = null;
        if (loadedPlayers != null && loadedPlayers[idx] != null) {
            loadedPlayers[idx].close();
        }
        loadedPlayers[idx] = null;
        // Any channel whose current id is this slot goes to state 0 and drops the player just
        // closed; channelSoundIds keeps the old id.
        for (int i = 0; i < maxChannels; i++) {
            if (idx == getChannelSoundId(i)) {
                channelStates[i] = 0;
                channelPlayers[i] = null;
            }
        }
        GameCore.freeMemory();
    }

    static void queuePlay(int channel, int soundId, int loopCount, int volume, int priority) {
        if (soundId < 0) {
            return;
        }
        // Entry fields: 1 sound id, 2 priority, 3 fixed at 100, 4 loop count; type 3 is play.
        enqueueCommand(channel, 3, soundId, priority, 100, loopCount);
    }

    static final void queueStop(int channel) {
        final int STOP = 4;
        enqueueCommand(channel, STOP, -1, -1, -1, -1);
    }

    /**
     * Works on the oldest entry of the channel's ring. It leaves the channel in state 1 with a
     * prefetched player, or unchanged when it returns early.
     */
    private static void preparePlayer(int channel) throws Exception {
        int soundId = queueField(channel, 1);
        int priority = queueField(channel, 2);
        // A started channel keeps playing while its priority number is lower than the request's:
        // playing at 1, a request at 2 is ignored, and one at 1 goes ahead.
        if (channelStates[channel] == 2 && channelPriorities[channel] < priority) {
            return;
        }
        // A sound the channel already holds in any non-idle state is reused as it is; a following
        // play restarts it from time 0.
        if (channelSoundIds[channel] == soundId && channelStates[channel] != 0) {
            return;
        }
        // The old player is stopped, and closed unless it is a slot's prebuilt one, before the
        // channel takes a new player.
        stopChannel(channel);
        // The slot's player object is shared with the channel, so releaseSound closing it affects
        // this channel too.
        channelPlayers[channel] = loadedPlayers[soundId];
        if (channelPlayers[channel] == null) {
            // Without a prebuilt player, the raw bytes build a fresh one, which stopChannel later
            // closes.
            if (pendingData[soundId] == null) {
                return;
            }
            channelPlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(pendingData[soundId]), GameCore.getContentType(pendingTypes[soundId]));
        }
        if (channelPlayers[channel] == null) {
            return;
        }
        // Realizing and prefetching here moves the player's setup cost out of the later start
        // call.
        channelPlayers[channel].realize();
        channelPlayers[channel].prefetch();
        channelStates[channel] = 1;
        channelSoundIds[channel] = soundId;
    }

    static void setVolume(int volume) {
        if (!initialized) {
            return;
        }
        masterVolume = volume;
    }

    static void startThread() {
        if (playerThread != null) {
            if (!playerThread.isAlive()) {
                playerThread.start();
            }
        }
    }

    // Commands: 1 prepare, 2 release, 3 play, 4 stop, 5 pause, 6 resume.
    private static synchronized void processQueue() {
        if (!initialized) {
            return;
        }
        // A channel marked started whose player has stopped on its own drops back to 1 before its
        // commands run, so preparePlayer's priority check no longer blocks new sounds.
        for (int i = 0; i < maxChannels; i++) {
            if (queueCount[i] > 0 && channelStates[i] == 2) {
                boolean playing = false;
                try {
                    playing = isPlaying(i);
                } catch (Exception e) {
                }
                if (!playing) {
                    channelStates[i] = 1;
                }
            }
            // Drains the whole ring in one pass. The head advances even when a command throws, so
            // a failing command is dropped rather than retried. Blanked entries (type 0) match no
            // case and are simply consumed.
            while (queueCount[i] > 0) {
                try {
                    final int cmd = queueField(i, 0);
                    switch (cmd) {
                        case 3: {
                            final int channel = i;
                            // While paused, a play entry is consumed without starting anything, so
                            // the request is lost rather than deferred.
                            if (GameCore.paused) {
                                break;
                            }
                            preparePlayer(channel);
                            // Rechecked after preparePlayer, whose realize and prefetch can block,
                            // so a pause that arrived meanwhile still prevents the start.
                            if (GameCore.paused) {
                                break;
                            }
                            // Starts only when prepare left a player in state 1. Early returns,
                            // such as a lower-priority request, a missing slot or the same sound
                            // already started, skip the start.
                            if (channelStates[channel] != 1 || channelPlayers[channel] == null) {
                                break;
                            }
                            int soundId = queueField(channel, 1);
                            int priority = queueField(channel, 2);
                            int loops = queueField(channel, 4);
                            int volume = queueField(channel, 3);
                            // MMAPI takes -1 as endless looping, so 0 here means loop forever, and
                            // n > 0 plays the sound n times.
                            if (loops == 0) {
                                channelPlayers[channel].setLoopCount(-1);
                            } else {
                                channelPlayers[channel].setLoopCount(loops);
                            }
                            // Rewinds so that a stopped player restarts from the beginning.
                            channelPlayers[channel].setMediaTime(0L);
                            channelPlayers[channel].start();
                            channelStates[channel] = 2;
                            // channelLoopCounts receives field 3, which queuePlay sets to 100.
                            channelLoopCounts[channel] = volume;
                            channelLoopLimits[channel] = loops;
                            channelPriorities[channel] = priority;
                            channelSoundIds[channel] = soundId;
                            break;
                        }
                        case 2: {
                            final int channel = i;
                            stopChannel(channel);
                            break;
                        }
                        // Stop keeps the player and drops to state 1, so replaying the same sound
                        // reuses it without a new prepare.
                        case 4: {
                            final int channel = i;
                            if (channelPlayers[channel] != null) {
                                channelPlayers[channel].stop();
                                channelStates[channel] = 1;
                            }
                            break;
                        }
                        case 1: {
                            final int channel = i;
                            preparePlayer(channel);
                            break;
                        }
                        // Pause applies only to a started channel.
                        case 5: {
                            final int channel = i;
                            if (channelStates[channel] == 2) {
                                if (channelPlayers[channel] != null) {
                                    channelPlayers[channel].stop();
                                    channelStates[channel] = 3;
                                }
                            }
                            break;
                        }
                        // Resume applies only to a paused channel; start after stop continues from
                        // the current media time.
                        case 6: {
                            final int channel = i;
                            if (channelStates[channel] == 3) {
                                if (channelPlayers[channel] != null) {
                                    channelPlayers[channel].start();
                                    channelStates[channel] = 2;
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception e) {
                }
                final int channel = i;
                queueHead[channel] = wrapIndex(queueHead[channel] + 1);
                queueCount[channel]--;
            }
        }
    }

    /**
     * Runs while playerThread is set, sleeping 66 ms between passes. Thread.sleep is static and
     * acts on the current thread, which here is the worker.
     */
    public final void run() {
        while (playerThread != null) {
            processQueue();
            try {
                playerThread.sleep(66);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * 400 is Player.STARTED; channel indexes of 2 or more answer false.
     */
    protected static boolean isPlaying(int channel) {
        if (!initialized) {
            return false;
        }
        if (channel < maxChannels) {
            if (channelPlayers[channel] != null) {
                if (channelPlayers[channel].getState() != 400) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A player that comes from a loaded slot is kept open for reuse, and only the reference is
     * dropped. Others are closed. The slot is taken from the sound id the channel holds.
     */
    private static void stopChannel(int channel) throws Exception {
        if (!initialized) {
            return;
        }
        if (channelPlayers[channel] != null) {
            channelPlayers[channel].stop();
            // deallocate releases the prefetched resources before the reference is dropped or the
            // player is closed.
            channelPlayers[channel].deallocate();
            int idx = channelSoundIds[channel];
            if (idx >= 0) {
                if (loadedPlayers[idx] != null) {
                    channelPlayers[channel] = null;
                    GameCore.freeMemory();
                    channelStates[channel] = 0;
                    return;
                }
            }
            channelPlayers[channel].close();
            channelPlayers[channel] = null;
            GameCore.freeMemory();
        }
        channelStates[channel] = 0;
    }

    /**
     * Queues a stop on both channels. When paused, the rings are drained at once on the calling
     * thread; otherwise the worker applies the stops on its next pass. Repeated calls before a
     * drain blank the older stops, but each still holds a ring slot, so once 7 are pending the
     * next one is dropped.
     */
    static void updateAll() {
        for (int i = 0; i < maxChannels; i++) {
            queueStop(i);
        }
        if (GameCore.paused) {
            processQueue();
        }
    }

    /**
     * Returns the last sound prepared or started on the channel, even after it has stopped, and -1
     * before any.
     */
    static int getChannelSoundId(int channel) {
        if (!initialized) {
            return -1;
        }
        if (channelSoundIds != null) {
            return channelSoundIds[channel];
        }
        return -1;
    }

    /**
     * Runs updateAll with any exception swallowed, then drains the rings again when paused.
     */
    static void safeUpdate() {
        try {
            updateAll();
            if (!GameCore.paused) {
                return;
            }
            processQueue();
        } catch (Exception ex) {
        }
    }
}
