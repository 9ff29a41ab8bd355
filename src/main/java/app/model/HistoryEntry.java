/*
 * Carries one history row as a plain bean: the puzzle's id and number, the stars earned, the
 * attempt count and a status, each stored and returned unchanged with no validation.
 */
package app.model;

/**
 * One solved puzzle of the history table: its stars, attempts and whether it was sent (status 1).
 */
public class HistoryEntry {
    private int id;
    private int exempleId;
    private int exempleNum;
    private int star;
    /**
     * A plain count with no bound enforced; a fresh entry reads 0 until setAttempt is called.
     */
    private int attempt;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getExempleId() {
        return exempleId;
    }

    public void setExempleId(int exempleId) {
        this.exempleId = exempleId;
    }

    public int getExempleNum() {
        return exempleNum;
    }

    public void setExempleNum(int exempleNum) {
        this.exempleNum = exempleNum;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
