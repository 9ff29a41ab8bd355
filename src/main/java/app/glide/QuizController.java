/*
 * Keeps the quiz's local state (exemples, profile and history) in the bundled database file,
 * running every read and write through one DatabaseHelper that opens and closes the database per
 * statement. Exemple status is an integer: unblockExemple turns 0 into 1, rows with 1 count as
 * open, and markSolved sets 2. Server JSON is merged on background threads by updateExemplesAsync
 * and syncHistoryAsync. Score changes are pushed to the server through ApiClient when a login is
 * stored. Most methods catch and log their own exceptions and return 0, null, an empty list or
 * nothing.
 */
package app.glide;

import android.content.Context;
import android.util.Log;

import app.api.ApiClient;
import app.api.RequestJson;
import app.api.ResponseCodes;
import app.model.Exemple;
import app.model.HistoryEntry;
import app.model.Profile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * класс обеспечивающий доступ к локальной бд и все изменения локальной бд проходят через него
 */
public class QuizController {
    private final String TAG = "Controller";

    private DatabaseHelper database;

    public static QuizController create(Context context) {
        return new QuizController(context);
    }

    public QuizController(Context context) {
        // Opens the database without forced update, so the helper uses version 1.
        this.database = new DatabaseHelper(context, "logic_tj_v5.db", false);
    }

    // экранирует одинарные кавычки для строкового литерала SQL
    private static String escapeSql(String value) {
        // Doubles each single quote so that it's becomes it''s inside a quoted SQL literal; null
        // is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    public void requestNewToken(Context context) {
        // Without a network connection no request is sent.
        if (!AppUtils.isNetworkConnected(context)) return;

        // getProfile may insert a blank profile row if none exists.
        Profile profile = this.getProfile();
        if (profile != null) {
            String login = profile.getLogin();
            String pass = profile.getPassword();
            // Sends the stored login and password asynchronously, tagged with REFRESH_TOKEN;
            // nothing is returned to the caller.
            ApiClient.create(null).sendAsync(ResponseCodes.REFRESH_TOKEN,
                    "https://server.example/index.php/api/Logic/GetNewToken",
                    RequestJson.loginPasswordJson(login, pass));
        }
    }

    public boolean hasProfile() {
        // A profile counts only when a row can be read and its login is non-null; getProfile may
        // insert an empty row here yet this still returns false.
        boolean hasProfile = false;
        try {
            Profile profile = this.getProfile();
            if (profile != null && profile.getLogin() != null) {
                hasProfile = true;
            }
        } catch (Exception ex) {
        }
        return hasProfile;
    }

    public int getUnopenedCount() {
        try {
            // An empty string from queryScalar after a failure makes parseInt throw, which lands
            // in the catch and returns 0.
            return Integer.parseInt(this.database.queryScalar("select count (id) from exemples where status=0"));
        } catch (Exception ex) {
            Log.e(this.TAG, "getUnopenedCount: " ,ex );
        }
        return 0;
    }

    public int getOpenCount() {
        try {
            // Counts open exemples; updateExemples and syncHistory use this to keep about five
            // open.
            return Integer.parseInt(this.database.queryScalar("select count (id) from exemples where status = 1"));
        } catch (Exception ex) {
            Log.e(this.TAG, "getOpenCount: " ,ex );
        }
        return 0;
    }

    public int getSolvedCount() {
        try {
            // Same pattern as the other counts, but failures return 0 without logging.
            return Integer.parseInt(this.database.queryScalar("select count (id) from exemples where status = 2"));
        } catch (Exception ex) {
        }
        return 0;
    }

    public void unblockExemple() {
        try {
            // Opens one status-0 exemple chosen by the subquery's limit 1; when none is left the
            // subquery yields NULL and no row changes.
            this.database.execute("update exemples set status = 1 where id = " +
                    "(select id from exemples where status = 0 limit 1)");
        } catch (Exception ex) {
            Log.e(this.TAG, "unblockExemple: ",ex);
        }
    }

    public void updateScore(int newscore) {
        try {
            // No where clause, so every profile row gets this score.
            this.database.execute("update profile set score = " + newscore);
        } catch (Exception ex) {
            Log.e(this.TAG, "updateScore: ", ex);
        }
    }

    public int getScore() {
        // A missing or empty score reads as 0; a non-numeric value makes parseInt throw to the
        // caller.
        String score = this.database.queryScalar("select score from profile");
        if (score != null && !score.isEmpty()){
            return Integer.parseInt(score);
        }else {return 0;}
    }

    public void updateExemplesAsync(String json) {
        // Each call starts a new thread; concurrent database access is serialized only by
        // DatabaseHelper's synchronized methods.
        new Thread(() -> this.updateExemples(json)).start();
    }

    //инсертит все задачки в бд которых нет исходя из ответа сервера.
    // если задачка уже есть, мы не трогаем ее статус и isnew, остальное всегда берем с сервера
    private void updateExemples(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            JSONArray joResult;
            String sql;
            Object[] args;
            String counter;
            // One timestamp is used as date_insert for every row in this batch.
            String date_insert = AppUtils.getCurrentDate();
            String status;

            String status_exemple;
            // Nothing is written when successful is false.
            if (jo.getBoolean("successful")) {
                joResult = jo.getJSONArray("result");
                for (int i = 0; i < joResult.length(); i++) {
                    JSONObject ex = joResult.getJSONObject(i);
                    long ex_id = ex.getLong("logic_id");
                    String[] idArgs = new String[]{String.valueOf(ex_id)};
                    String ex_text = ex.getString("logic_hash");
                    // The question text is passed through AppUtils.hexStringToBytes before
                    // storage, while the answer hash is stored as received.
                    ex_text = AppUtils.hexStringToBytes(ex_text);
                    String answer_text = ex.getString("logic_answer_hash");

                    // The open count is re-queried for each item, so new rows are opened until
                    // five are open. With 3 open and 4 new items, the first two are inserted with
                    // status 1 and the other two with 0.
                    if (this.getOpenCount() < 5) {
                        status_exemple = "1";
                    } else {
                        status_exemple = "0";
                    }
                    long star = ex.getLong("star");
                    long ex_len = ex.getLong("answer_length");
                    long id_hint = ex.getLong("hint_id");
                    String author = ex.getString("fullname");
                    counter = this.database.queryScalar("SELECT count(*) from exemples where id = ?", idArgs);
                    // An empty count means the lookup failed, and the item is treated as a new
                    // row.
                    if (counter.isEmpty() || Integer.parseInt(counter) <= 0) {
                        // status_exemple is placed directly in the SQL text since it is always "1"
                        // or "0"; each new row is flagged isnew = 1.
                        sql = "insert into exemples(id,text,answer,status,star,len,hint_id,isnew,date_insert,author) values (" +
                                "?,?,?," + status_exemple + ",?,?,?,1,?,?)";
                        args = new Object[]{ex_id, ex_text, answer_text, star, ex_len, id_hint, date_insert, author};
                    } else {
                        // Existing rows keep their local status and isnew because both are read
                        // back and written into the update unchanged. Text, answer, star, length,
                        // hint, date and author are overwritten from the server.
                        status = this.database.queryScalar("SELECT status from exemples where id = ?", idArgs);
                        String isNew = this.database.queryScalar("SELECT isnew from exemples where id = ?", idArgs);
                        sql = "update exemples set text = ?,answer = ?,status = " + Integer.parseInt(status) + ",star = ?,len = ?,hint_id = ?,isnew = " + Integer.parseInt(isNew) + ", date_insert = ?,author = ? where id = ?";
                        args = new Object[]{ex_text, answer_text, star, ex_len, id_hint, date_insert, author, ex_id};
                    }
                    // Each row is its own statement; an exception stops the loop, but rows already
                    // written stay.
                    this.database.execute(sql, args);
                }
                // Records the sync time in profile.date_update only after every item has been
                // processed.
                this.updateLastUpdate(AppUtils.getCurrentDate());
            }
            Log.d(TAG, "updateExemples: success");
        }catch (Exception e){
            Log.e(this.TAG, "updateExemples: error " + e.getMessage());
        }
    }

    public void addHistory(int id_exemple, int star, int num) {
        try {
            String sql;
            String historyCount = this.database.queryScalar("select count(*) from history where exemple_id = " + id_exemple);
            // One history row per exemple: the first answer inserts attempt 1, and later answers
            // overwrite star and date and add one to attempt.
            if (Integer.parseInt(historyCount) == 0) {
                // Status 0 marks the row as not yet synced; getPendingHistory selects such rows
                // and markHistorySynced sets them to 1.
                sql = "insert into history (exemple_id,star,attempt,date_answer,status,exemple_num) values (" + id_exemple + "," + star + ",1," + "'" + AppUtils.getCurrentDate() + "'" + "," + 0 + "," + num + ")";
            } else {
                sql = "update history set star = " + star + ", attempt = attempt + 1," + " date_answer = '" + AppUtils.getCurrentDate() + "' where exemple_id = " + id_exemple;
            }
            this.database.execute(sql);
        } catch (Exception ex) {
            Log.e(this.TAG, "addHistory: ", ex);
        }
    }

    public int getNextId(int currentId) {
        try {
            // Prefers the next id when that exemple is open. Example: from 7, an open 8 is
            // returned; if 8 is not open, the first open id the query finds is returned.
            int id = currentId + 1;
            String result = this.database.queryScalar("select id from exemples where id = " + id + " and status = 1");

            if (!result.equals("")) {
                return Integer.parseInt(result);
            }

            // With no open exemple, queryScalar returns an empty string, parseInt throws and the
            // method returns 1.
            return Integer.parseInt(this.database.queryScalar("select id from exemples where status = 1 limit 1"));

        } catch (Exception ex) {
            Log.e(this.TAG, "getNextId: ", ex);
        }
        return 1;
    }

    private void updateLastUpdate(String date){
        try {
            // Writes the date into every profile row.
            this.database.execute("update profile set date_update = '" + date + "'");
        } catch (Exception ex) {
            Log.e(this.TAG, "updateLastUpdate: " + ex.getMessage());
        }
    }

    public ArrayList<Exemple> getExemples(){
        ArrayList<Exemple> result = new ArrayList<>();
        try {
            // The column order in this select fixes the item indices used below.
            String[][] tab = this.database.queryRows("select id, status, num, isnew from exemples");
            if (tab != null && tab.length > 0) {
                for (String[] item : tab) {
                    Exemple exemple = new Exemple();
                    exemple.setId(Integer.parseInt(item[0]));
                    exemple.setStatus(Integer.parseInt(item[1]));
                    exemple.setNum(Integer.parseInt(item[2]));
                    // isnew is stored as 1 or 0, and only 1 maps to true.
                    exemple.setNew(Integer.parseInt(item[3]) == 1);
                    result.add(exemple);
                }
            }
        }catch (Exception ex){
            // A row that fails to parse ends the loop; rows added before it are still returned.
            Log.e(this.TAG, "getExemples: " + ex.getMessage());
        }
        return result;
    }

    public Exemple getExemple(int exempleId){
        // Stays null when the query fails or matches no row.
        Exemple result = null;
        try {
            // The inner join drops an exemple whose hint_id has no matching row in hints, so such
            // an id yields null.
            String query = "select id, name, text, answer, status, star, len, hint, type, isnew, date_insert, author, num from exemples inner join hints on id_hint = hint_id where id = " + exempleId;
            String[][] tab = this.database.queryRows(query);
            if (tab.length > 0) {
                result = new Exemple();
                result.setId(Integer.parseInt(tab[0][0]));
                result.setName(tab[0][1]);
                // Text is stored encoded and goes through DatabaseHelper.decode; the answer goes
                // through hexStringToBytes.
                result.setText(DatabaseHelper.decode(tab[0][2]));
                result.setAnswer(AppUtils.hexStringToBytes(tab[0][3]));
                result.setStatus(Integer.parseInt(tab[0][4]));
                result.setStar(Integer.parseInt(tab[0][5]));
                result.setLength(Integer.parseInt(tab[0][6]));
                result.setHint(tab[0][7]);
                result.setType(tab[0][8]);
                result.setNew(Integer.parseInt(tab[0][9]) == 1);
                result.setDateInsert(tab[0][10]);
                result.setAuthor(tab[0][11]);
                result.setNum(Integer.parseInt(tab[0][12]));
            }

            // Reading a new exemple clears its isnew flag in the database, while the returned
            // object still reports isNew true.
            if (result.isNew()){
               this.markAsOld(result.getId());
            }
        }
        catch (Exception ex){
            Log.e(this.TAG, "getExemple: " + ex.getMessage());
        }
        return result;
    }

    public void markAsOld(int id){
        try {
            // Clears the new flag; getExemple calls this the first time a new exemple is read.
            this.database.execute("update exemples set isnew = 0 where id = " + id);
        }
        catch (Exception ex){
            Log.e(this.TAG, "markAsOld: " ,ex);
        }
    }

    public void reopenExemple(int id){
        try {
            // Puts an exemple back to open, whatever its current status.
            this.database.execute("update exemples set status = 1 where id=" + id);
        }
        catch (Exception ex){
            Log.e(this.TAG, "reopenExemple: " + ex.getMessage());
        }
    }

    public void markSolved(int id) {
        try {
            Log.e(this.TAG, "markSolved: " + id);
            // Status 2 is solved; getHistory and getPendingHistory only return history for such
            // exemples.
            this.database.execute("update exemples set status = 2 where id = " + id);
        } catch (Exception ex) {
            Log.e(this.TAG, "markSolved: " ,ex);
        }
    }

    public void decrementStar(int id){
        try {
            // The decrement runs in SQL, so it applies to the stored value rather than to a value
            // read earlier.
            this.database.execute("update exemples set star = star - 1 where id = " + id);
        }
        catch (Exception ex){
            Log.e(this.TAG, "decrementStar: " ,ex);
        }
    }

    public void addScore(int score) {
        try {
            // The parentheses keep negative amounts valid: addScore(-3) builds score + (-3).
            this.database.execute("update profile set score = score + (" + score + ")");
            // Only when a stored login exists is the new total, re-read by getScore after the
            // update, sent to the server tagged RATING.
            if (hasProfile()) {
                ApiClient.create(null).sendAsync(ResponseCodes.RATING,
                        "https://server.example/index.php/api/Logic/GetRating",
                        RequestJson.userScoreJson(true, this.getScore()));
            }
        } catch (Exception ex) {
            Log.e(this.TAG, "addScore: " ,ex);
        }
    }

    public Profile getProfile(){
        Profile result = null;
        // select * relies on the table's column order, read by index below: id, name, surname,
        // login, password, date_update, score, rating.
        String sql = "select * from profile";
        try {
            String[][] tab = this.database.queryRows(sql);
            // An empty or failed read inserts a row holding only date_update and reads again, so
            // calling this can create the profile row.
            if (tab == null || tab.length == 0){
                this.database.execute("insert into profile(date_update) VALUES ('" + AppUtils.getCurrentDate() + "')");
                tab = this.database.queryRows(sql);
            }
            String[] line = tab[0];
            result = new Profile();
            result.setId(Integer.parseInt(line[0]));
            result.setName(line[1]);
            result.setSurname(line[2]);
            result.setLogin(line[3]);
            result.setPassword(line[4]);
            result.setDateUpdate(line[5]);
            result.setScore(Integer.parseInt(line[6]));
            result.setRating(Integer.parseInt(line[7]));
        }catch (Exception ex){
            // Any parse failure, such as a NULL score reaching parseInt, yields null.
            Log.e(this.TAG, "getProfile: " + ex.getMessage());
            result = null;
        }
        return result;
    }

    public void setProfile(String name, String surname,String login, String password, int score, int rating){
        try {
            String query = "select count(*) from profile";
            String result = this.database.queryScalar(query);
            // Updates every row when any exist, and otherwise inserts a row with id 1. Text values
            // go through escapeSql, while score and rating are concatenated as numbers.
            if (!result.isEmpty() && Integer.parseInt(result) > 0){
                query = "update profile set name='" + escapeSql(name) + "', surname='" + escapeSql(surname) + "',login='" + escapeSql(login) + "',password='" + escapeSql(password) + "',date_update='" + AppUtils.getCurrentDate() + "', score=" + score + ",rating=" + rating;
                this.database.execute(query);
            } else {
                // The insert leaves date_update unset, unlike the update branch, which stamps the
                // current date.
                query = "insert into profile (id,name,surname,login,password,score,rating) VALUES (1,'" + escapeSql(name) + "','" + escapeSql(surname) + "','" + escapeSql(login) + "','" + escapeSql(password) + "'," + score + "," + rating + ")";
                this.database.execute(query);
            }
        }
        catch (Exception ex){
            Log.e(this.TAG, "setProfile: ", ex);
        }
    }

    public ArrayList<HistoryEntry> getHistory() {
        ArrayList<HistoryEntry> result = new ArrayList<>();
        try {
            // Only history for solved exemples (status 2) is listed, ordered by exemple_num; the
            // index mapping below follows this select list.
            String query = "select h.id_history, h.exemple_id, h.star, h.attempt, h.status, h.exemple_num from history as h inner join exemples as e on h.exemple_id = e.id where e.status = 2 order by h.exemple_num";
            String[][] tab = this.database.queryRows(query);
            if (tab != null && tab.length > 0) {
                for (String[] item : tab) {
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.setId(Integer.parseInt(item[0]));
                    historyEntry.setExempleId(Integer.parseInt(item[1]));
                    historyEntry.setStar(Integer.parseInt(item[2]));
                    historyEntry.setAttempt(Integer.parseInt(item[3]));
                    historyEntry.setStatus(Integer.parseInt(item[4]));
                    historyEntry.setExempleNum(Integer.parseInt(item[5]));
                    result.add(historyEntry);
                }
            }
            return result;
        }
        catch (Exception ex){
            Log.e(this.TAG, "getHistory: " + ex.getMessage());
        }
        return result;
    }

    public ArrayList<HistoryEntry> getPendingHistory() {
        ArrayList<HistoryEntry> result = new ArrayList<>();
        try {
            // Adds h.status = 0, so entries already marked by markHistorySynced are left out.
            String query = "select h.id_history, h.exemple_id, h.star, h.attempt, h.status, h.exemple_num from history as h inner join exemples as e on h.exemple_id = e.id where e.status = 2 and h.status = 0 order by h.exemple_num";
            String[][] tab = this.database.queryRows(query);
            if (tab != null && tab.length > 0) {
                for (String[] item : tab) {
                    HistoryEntry historyEntry = new HistoryEntry();
                    historyEntry.setId(Integer.parseInt(item[0]));
                    historyEntry.setExempleId(Integer.parseInt(item[1]));
                    historyEntry.setStar(Integer.parseInt(item[2]));
                    historyEntry.setAttempt(Integer.parseInt(item[3]));
                    historyEntry.setStatus(Integer.parseInt(item[4]));
                    historyEntry.setExempleNum(Integer.parseInt(item[5]));
                    result.add(historyEntry);
                }
            }
            return result;
        }
        catch (Exception ex){
            Log.e(this.TAG, "getHistory: " + ex.getMessage());
        }
        return result;
    }

    public void markHistorySynced(ArrayList<HistoryEntry> entries){
        try {
            for (HistoryEntry entry:entries) {
                // Each entry is updated by its history id in its own statement; a failure stops
                // the loop, and earlier updates stay.
                String sql = "update history set status = 1 where id_history = " + entry.getId();
                this.database.execute(sql);
            }
        }
        catch (Exception ex){
            Log.e(this.TAG, "markHistorySynced: " + ex.getMessage());
        }
    }

    public void syncHistoryAsync(String json){
        // Runs the merge on a new thread so the caller is not blocked by the many database round
        // trips.
        new Thread(() -> this.syncHistory(json)).start();
    }

    //расставляем все юзверю по его истории на сервере в нашей олд сохранялке
    //markHistorySynced - ток при этом  не надо
    private void syncHistory(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // Nothing changes unless successful is true.
            if (object.getBoolean("successful")) {
                JSONArray array = object.getJSONArray("result");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject history = array.getJSONObject(i);
                    // getExemple also clears isnew and returns null for unknown ids, which are
                    // skipped.
                    Exemple exemple = this.getExemple(history.getInt("logic_id"));
                    if (exemple != null) {
                        int serverStar = history.getInt("star");
                        // addHistory inserts a row or bumps its attempt count with the server's
                        // star, then the exemple is forced to solved with that star.
                        this.addHistory(exemple.getId(), serverStar, exemple.getNum());
                        this.database.execute("update exemples set status = 2, isnew = 0, star = " + serverStar + " where id=" + exemple.getId());

                        // exemple holds the status read before the forced update. An exemple
                        // already solved locally earns serverStar minus getPenalty(), and any
                        // other exemple earns the full serverStar.
                        int earnedStars = serverStar;
                        if (exemple.getStatus() == 2){
                            earnedStars = serverStar - exemple.getPenalty();
                        }
                        // addScore may also send the new total to the server, once per item.
                        this.addScore(earnedStars);
                    }
                }

                // счёт не должен оставаться отрицательным
                if (this.getScore() < 0) {
                    // Adding the absolute value brings a negative score to exactly 0; for example,
                    // -4 plus 4.
                    this.addScore(Math.abs(this.getScore()));
                }

                int openCount = this.getOpenCount();

                // Opens exemples until five are open: with 2 open, unblockExemple runs 3 times,
                // and calls beyond the unopened supply change nothing.
                if (openCount < 5 && this.getUnopenedCount() > 0) {
                    for (int i = 1; i <= 5 - openCount; i++) {
                        this.unblockExemple();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(this.TAG, "syncHistory: " + ex.getMessage());
        }
    }
}
