/*
 * Builds the JSON strings that callers pass as the jsonString of ApiClient.sendAsync, one method
 * per request shape. Each method fills a fresh JSONObject and returns its text. Any exception is
 * printed and swallowed, so a failure returns whatever was added before it, down to {}. Some
 * methods turn a null argument into "" while others pass it to put, which on Android's org.json
 * drops that key.
 */
package app.api;

import app.glide.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tj.pgroup.logictj.app.App;

import app.glide.QuizController;

import app.model.HistoryEntry;

public class RequestJson {
    /**
     * Example: two entries give {"listHistory":[{"logic_id":..,"star":..},{...}]}; an empty list
     * gives {"listHistory":[]}. A null list throws in the loop and the method returns {}.
     */
    public static String historyJson(ArrayList<HistoryEntry> historyList) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();
            for (HistoryEntry entry : historyList) {
                JSONObject jo = new JSONObject();
                jo.put("logic_id", entry.getExempleId());
                jo.put("star", entry.getStar());
                jsonArray.put(jo);
            }
            jsonObject.put("listHistory", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * pos is sent as logic_id; a null answer hash goes out as an empty string so the key is always
     * present.
     */
    public static String answerJson(int pos, String logic_hash, String logic_answer_hash) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("logic_id", pos);
            jsonObject.put("logic_hash", logic_hash);
            jsonObject.put("logic_answer_hash", logic_answer_hash == null ? "" : logic_answer_hash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String loginJson(String usersLogin) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("login", usersLogin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String dateJson(String mDate) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null date is replaced by AppUtils.getCurrentDate(), so MyDate is never missing.
            jsonObject.put("MyDate", mDate == null ? AppUtils.getCurrentDate() : mDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Unlike loginPasswordJson, a null login or password is passed straight to put, which leaves
     * that key out of the result.
     */
    public static String credentialsJson(String login, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login", login);
            jsonObject.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public static String scoreJson(int score) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("score", score);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String loginPasswordJson(String login, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("login", login == null ? "" : login);
            jsonObject.put("password", password == null ? "" : password);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String userScoreJson(boolean isUser, int score) {
        JSONObject jsonObject = new JSONObject();
        try {
            // IsUser is sent as the string "true" or "false", not as a JSON boolean.
            jsonObject.put("IsUser", isUser ? "true" : "false");
            jsonObject.put("score", score);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public static String registrationJson(String firstname, String lastname, String login, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("firstname", firstname);
            jsonObject.put("lastname", lastname);
            jsonObject.put("login", login);
            jsonObject.put("password", password);
            // The score is read from QuizController when the JSON is built; if that throws, the
            // result has the four name and credential fields without score.
            jsonObject.put("score", QuizController.create(App.getInstance()).getScore());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
