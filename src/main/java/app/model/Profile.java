/*
 * Holds the local user's profile as a plain bean whose setters store values unchanged; the only
 * derived value is the full name, built on each call from name and surname.
 */
package app.model;

/**
 * The local user's row of the profile table; the login is the e-mail.
 */
public class Profile {
    private int id;
    private String name;
    private String surname;
    private String login;
    private String password;
    /**
     * Starts as an empty string, not null, so getPhone returns "" for a profile whose phone was
     * never given.
     */
    private String phone = "";
    private String dateUpdate;
    private int score;
    private int rating;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getFullName() {
        // For name "Карим" and surname "Каримов" this gives "Карим Каримов"; a null name gives
        // null whatever the surname.
        return name == null ? null : name + " " + surname;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public String getDateUpdate() {
        return dateUpdate;
    }

    public void setDateUpdate(String dateUpdate) {
        this.dateUpdate = dateUpdate;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
