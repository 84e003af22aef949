package jp.braretix.android.kpku.network;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONデータ解析ロジックを提供するクラス
 */
public class ParseDealer {

    /**
     * JSONデータから正常通信か否かの情報を取得します
     * @param body JSONデータ
     * @return 正常通信か否か
     * @throws Exception JSONデータ解析失敗
     */
    public static String getIsSuccessful(String body) throws Exception {
        // Each getter parses the whole body again. A missing key, or a body that is not a JSON
        // object, makes org.json throw, and that reaches the caller as the declared Exception.
        JSONObject jobj = new JSONObject(body);
        // Callers count only the exact string "true" as success.
        return jobj.getString("is_successful");
    }

    /**
     * JSONデータからエラーコード情報を取得します
     * @param body JSONデータ
     * @return エラーコード
     * @throws Exception JSONデータ解析失敗
     */
    public static String getCode(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getString("code");
    }

    /**
     * JSONデータから比較用時刻情報を取得します
     * @param body JSONデータ
     * @return 比較用時刻
     * @throws Exception JSONデータ解析失敗
     */
    public static String getGmt(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getString("gmt");
    }

    /**
     * JSONデータからユーザIDを取得します
     * @param body JSONデータ
     * @return ユーザID
     * @throws Exception JSONデータ解析失敗
     */
    public static String getUserUuid(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("user").getString("uuid");
    }

    /**
     * JSONデータからユーザ名を取得します
     * @param body JSONデータ
     * @return ユーザ名
     * @throws Exception JSONデータ解析失敗
     */
    public static String getUserName(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("user").getString("name");
    }

    /**
     * JSONデータからEメールアドレスを取得します
     * @param body JSONデータ
     * @return Eメールアドレス
     * @throws Exception JSONデータ解析失敗
     */
    public static String getUserEmail(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("user").getString("email");
    }

    /**
     * JSONデータからメッセージ情報を取得します
     * @param body JSONデータ
     * @return メッセージ
     * @throws Exception JSONデータ解析失敗
     */
    public static String getResultMessage(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("result").getString("message");
    }

    /**
     * JSONデータからログイントークン情報を取得します
     * @param body JSONデータ
     * @return ログイントークン
     * @throws Exception JSONデータ解析失敗
     */
    public static String getResultLoginToken(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("result").getString("login_token");
    }

    /**
     * JSONデータからバス時刻リビジョンを取得します
     * @param body JSONデータ
     * @return 時刻リビジョン
     * @throws Exception JSONデータ解析失敗
     */
    public static String getBustimeRevision(String body) throws Exception {
        // This is a regex, not a JSON parse: the value runs from the colon to the first comma
        // after it. For {"revision":12,"a":1} it yields "12". A quoted value keeps its quotes and
        // a space after the colon is kept. A revision that is the last key, with no comma after
        // it, is not found.
        Pattern pattern = Pattern.compile("\"revision\":(.*?),");
        Matcher matcher = pattern.matcher(body);
        // Returns on the first match, so the earliest "revision" key in the text wins, at any
        // nesting depth.
        while (matcher.find()) {
            return matcher.group(1);
        }
        // Empty string when the body holds no match.
        return "";
    }

    /**
     * JSONデータからアイテムリストを取得します
     * @param body JSONデータ
     * @return アイテムリスト
     * @throws Exception JSONデータ解析失敗
     */
    public static JSONArray getResultItems(String body) throws Exception {
        JSONObject jobj = new JSONObject(body);
        return jobj.getJSONObject("result").getJSONArray("items");
    }

    /**
     * JSONデータから時刻更新確認データを取得します
     * @param body JSONデータ
     * @return 時刻更新確認データ
     */
    public static HashMap<String, String> busTimeUpdateCheck(String body) {
        HashMap<String, String> hash = new HashMap<String, String>();
        Pattern pattern = Pattern.compile("\"revision\":(.*?),");
        Matcher matcher = pattern.matcher(body);
        // Every match overwrites the same key, so the last "revision" in the text wins. With no
        // match the map is returned empty.
        while (matcher.find()) {
            hash.put("revision", matcher.group(1));
        }
        return hash;
    }

}
