/*
 * Holds one button's fields, read from a JSON object and written back to one when Message.toString
 * runs.
 */
package ie.nordavex.extremepush.api.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notification button. Text fields that the message leaves out read "null".
 */
public class MessageAction {
    public String id;
    public String title;
    public String url;
    public String deeplink;
    public String mode;
    public String dismiss;
    public JSONObject intent;

    public MessageAction(JSONObject json) {
        // String.valueOf makes every text field a non-null reference and turns a number into text,
        // so an id of 7 becomes "7".
        id = String.valueOf(json.opt("id"));
        title = String.valueOf(json.opt("title"));
        url = String.valueOf(json.opt("url"));
        deeplink = String.valueOf(json.opt("deeplink"));
        mode = String.valueOf(json.opt("mode"));
        dismiss = String.valueOf(json.opt("dismiss"));
        intent = json.optJSONObject("intent");
    }

    /**
     * Package-private for Message.toString; intent is left out when it is null, and the other
     * fields are always written.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("url", url).put("deeplink", deeplink)
                .put("mode", mode).put("dismiss", dismiss).putOpt("intent", intent);
    }
}
