/**
 * Three four-element preset tables: two flag arrays and step offsets.
 */
interface Presets {
   boolean[] enabledFlags = new boolean[]{false, true, false, false};
   int[] stepOffsets = new int[]{0, 3, 0, 0};
   boolean[] disabledFlags = new boolean[]{false, false, false, false};
}
