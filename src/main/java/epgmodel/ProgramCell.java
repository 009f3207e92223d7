/*
 * Holds what the grid needs to draw and identify one programme: its id, its title, and its start
 * and end in epoch milliseconds. All of these are fixed at construction. EpgDataAdapter builds one
 * for each timeline entry it places.
 */
package epgmodel;

/**
 * A cell of the timeline grid: one programme, placed by its start and end (epoch ms).
 */
public class ProgramCell {

    private final int programId;
    private final String title;
    private final long startTime;
    private final long endTime;

    public ProgramCell(int programId, String title, long startTime, long endTime) {
        this.programId = programId;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** The programme's id_programmi, as ProgrammaTV.getIdProgramma() holds it. */
    public int getProgramId() {
        return programId;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
