/**
 * Sound playback by numbered slots.
 */
public interface Selectable {
    /**
     * Each slot holds one loaded sound: load it, queue it to play, stop playback, ask whether it
     * is playing, unload it, and switch sound on or off.
     */
    void unloadSound(int slot);
    void queueSound(int group, int slot);
    void loadSound(int slot, int resId, int loopCount, int priority);
    void stopSound(int slot);
    boolean isSoundPlaying(int slot);
    void setEnabled(boolean enabled);
}
