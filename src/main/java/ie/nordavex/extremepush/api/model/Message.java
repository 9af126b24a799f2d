/*
 * Parses a push message's JSON into public fields and writes them back as JSON; that JSON travels
 * inside notification intents from UrlUtils to PushConnector. Missing text fields stay null, data
 * keeps its values as strings, and each action becomes a MessageAction.
 */
package ie.nordavex.extremepush.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A push message as the server sends it, in JSON; toString gives JSON that reads back the same.
 * Its id is a number as text and is also the id of its notification.
 */
public class Message {
    public String id;
    public String type;
    public String title;
    public String text;
    public String url;
    public String deeplink;
    public String channel;
    /** The picture shown: for a carousel, the current item's. */
    public String image;
    /**
     * Never null: it stays empty when the JSON has no data object.
     */
    public HashMap<String, String> data = new HashMap<>();
    public ArrayList<MessageAction> actions = new ArrayList<>();
    /** The carousel's items, each with an "image" and a "deeplink"; null when it has none. */
    public JSONArray carousel;

    public Message(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // The null fallback leaves a missing key as null rather than an empty string.
            id = object.optString("id", null);
            type = object.optString("type", null);
            title = object.optString("title", null);
            text = object.optString("text", null);
            url = object.optString("url", null);
            deeplink = object.optString("deeplink", null);
            channel = object.optString("channel", null);
            image = object.optString("image", null);
            JSONObject dataObject = object.optJSONObject("data");
            if (dataObject != null) {
                for (Iterator<String> keys = dataObject.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns a non-string value into text, so a number 5 is stored as
                    // "5".
                    data.put(key, dataObject.getString(key));
                }
            }
            JSONArray actionArray = object.optJSONArray("actions");
            // When the actions array is missing, the loop does not run and the list stays empty.
            for (int i = 0; actionArray != null && i < actionArray.length(); i++) {
                actions.add(new MessageAction(actionArray.getJSONObject(i)));
            }
            carousel = object.optJSONArray("carousel");
        } catch (JSONException e) {
            // Malformed JSON or a bad action entry becomes an unchecked exception that carries the
            // input text.
            throw new IllegalArgumentException("Not a message: " + json, e);
        }
    }

    @Override
    public String toString() {
        try {
            JSONArray actionArray = new JSONArray();
            for (MessageAction action : actions) {
                actionArray.put(action.toJson());
            }
            // putOpt skips null fields, so keys that were missing stay missing, while data and
            // actions are always written, even when empty.
            return new JSONObject().putOpt("id", id).putOpt("type", type).putOpt("title", title).putOpt("text", text)
                    .putOpt("url", url).putOpt("deeplink", deeplink).putOpt("channel", channel).putOpt("image", image)
                    .put("data", new JSONObject(data)).put("actions", actionArray).putOpt("carousel", carousel)
                    .toString();
        } catch (JSONException e) {
            // Wrapped unchecked so that toString keeps its plain signature.
            throw new IllegalStateException(e);
        }
    }
}
