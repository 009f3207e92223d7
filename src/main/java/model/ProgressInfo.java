/*
 * Both values are fixed at construction. For example, an hour-long programme that is 20 minutes in
 * has max 60 and progress 20.
 */
package model;

/**
 * How far a programme on air has run: max is its length and progress the time elapsed, both in
 * minutes.
 */
public class ProgressInfo {

    private final int max;
    private final int progress;

    public ProgressInfo(int max, int progress) {
        this.max = max;
        this.progress = progress;
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }
}
