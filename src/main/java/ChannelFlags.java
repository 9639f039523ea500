/**
 * Four-slot per-channel mute, level and active arrays, starting false or zero.
 */
interface ChannelFlags {

    boolean[] channelMuted = new boolean[] {
        false, false, false, false
    };
    int[] channelLevels = new int[] {
        0, 0, 0, 0
    };
    boolean[] channelActive = new boolean[] {
        false, false, false, false
    };
}
