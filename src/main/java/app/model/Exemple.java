/*
 * Holds one puzzle as a plain mutable bean: each setter stores its value unchanged and each getter
 * returns what was stored, with no checks, trimming or conversion. Fields start at the Java
 * defaults, so anything not yet set reads as 0, false or null. No value is derived from another,
 * so length is not computed from answer or text.
 */
package app.model;

/**
 * One puzzle of the local store, as QuizController reads it.
 */
public class Exemple {
    private int id;
    private int num;
    private String name;
    private String text;
    private String answer;
    private int status;
    private int star;
    private int length;
    private String hint;
    private String type;
    /**
     * Exposed through isNew() and setNew(boolean), the bean naming for a boolean property called
     * new, so tools that map by bean names see a property new rather than isNew.
     */
    private boolean isNew;
    private String dateInsert;
    private String author;
    private int penalty;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setDateInsert(String dateInsert) {
        this.dateInsert = dateInsert;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getPenalty() {
        return penalty;
    }
}
