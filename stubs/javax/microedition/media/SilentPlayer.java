// Stand-in for the phone's audio device (kept out of the MIDlet jar): a Player that makes no sound
// but keeps its state, loop count and media time as a real one does.
package javax.microedition.media;

class SilentPlayer implements Player {
    private final String type;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long mediaTime = 0;

    SilentPlayer(String type) {
        this.type = type;
    }

    private void check() {
        if (state == CLOSED)
            throw new IllegalStateException("closed");
    }

    public void realize() {
        check();
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public void prefetch() {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public void start() {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        check();
        if (state == STARTED)
            state = PREFETCHED;
    }

    public void deallocate() {
        check();
        if (state != UNREALIZED)
            state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        check();
        return mediaTime = Math.max(0, now);
    }

    public long getMediaTime() {
        return mediaTime;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        check();
        // A count of zero throws IllegalStateException in this stub, whereas MMAPI throws
        // IllegalArgumentException for it.
        if (count == 0 || state == STARTED)
            throw new IllegalStateException("loop count " + count);
        loopCount = count;
    }

    /**
     * Listeners are dropped here, so no events such as STARTED or END_OF_MEDIA ever arrive, unlike
     * an MMAPI player.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String name) {
        return null;
    }
}
