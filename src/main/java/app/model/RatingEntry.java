/*
 * Holds one leaderboard line as a plain bean: order, fullName and score are stored and returned
 * unchanged, and the own-row flag uses the isUser/setUser pair, so bean tools see a property named
 * user.
 */
package app.model;

/**
 * One row of the server's leaderboard; isUser marks the logged-in user's own row.
 */
public class RatingEntry {
    private int order;
    private String fullName;
    private int score;
    private boolean isUser;

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public boolean isUser() {
        return isUser;
    }

    public void setUser(boolean isUser) {
        this.isUser = isUser;
    }
}
