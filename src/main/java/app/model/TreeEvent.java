/*
 * Parses one helper question from JSON into a key, a helper text and a list of choices, and writes
 * it back as JSON, optionally with the chosen answer added. The constructor is the only parse
 * step; answerFlag, title, subtitle and selectedIndex are not in the JSON and are set on the
 * object afterwards. toJsonWithAnswer builds on toJson, so both emit the same question keys.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A question a helper asks in a chat message (the message's "Questions" JSON):
 * {"QuestionKey":"q1","HelperText":"Pick one","Options":[{"NodeId":"n1","Text":"Yes",
 * "IfChildNode":"N","IsTextInput":"N"}]}. toJsonString gives the same form back. answerFlag is "Y"
 * once answered, title and subtitle are the message's id and sent date, and selectedIndex the
 * picked choice (-1 for none).
 */
public class TreeEvent {
    public String key;
    public String helperText;
    public ArrayList<Choice> choices;
    public int selectedIndex = -1;
    public String answerFlag;
    public String title;
    public String subtitle;

    /**
     * Throws JSONException when json is not an object. Missing keys give null texts and no
     * choices.
     */
    public TreeEvent(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // optString with a null fallback keeps an absent key as null instead of an empty string,
        // so toJson can leave it out again.
        key = object.optString("QuestionKey", null);
        helperText = object.optString("HelperText", null);
        choices = new ArrayList<>();
        JSONArray options = object.optJSONArray("Options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                // Options entries that are not objects are skipped, so choice indexes count only
                // the valid options; for example, ["x", {...}] gives one choice at index 0.
                JSONObject option = options.optJSONObject(i);
                if (option != null) {
                    choices.add(new Choice(option.optString("NodeId", null), option.optString("Text", null),
                            option.optString("IfChildNode", null), option.optString("IsTextInput", null)));
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    public boolean isAnswered() {
        // Any case of "y" counts; a null flag means not answered.
        return "Y".equalsIgnoreCase(answerFlag);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null key, helper text or choice field
            // is omitted rather than written out.
            object.put("QuestionKey", key);
            object.put("HelperText", helperText);
            JSONArray options = new JSONArray();
            for (Choice choice : choices) {
                options.put(new JSONObject()
                        .put("NodeId", choice.nodeId)
                        .put("Text", choice.text)
                        .put("IfChildNode", choice.ifChildNode)
                        .put("IsTextInput", choice.textInput));
            }
            object.put("Options", options);
        } catch (JSONException e) {
            // put only fails for non-finite numbers, which this object never holds
        }
        return object;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * The question with the answer: "AnswerNodeId" is the choice's node and "AnswerText" the typed
     * text, or the choice's own text when typed is null.
     */
    public JSONObject toJsonWithAnswer(int index, String typed) {
        JSONObject object = toJson();
        // index must be a valid choice position; any value outside 0 to size minus one, including
        // -1 for no selection, throws IndexOutOfBoundsException.
        Choice choice = choices.get(index);
        try {
            object.put("AnswerNodeId", choice.nodeId);
            // An empty typed string is kept as the answer; only null falls back to the choice
            // text.
            object.put("AnswerText", typed != null ? typed : choice.text);
        } catch (JSONException e) {
            // only strings are put
        }
        return object;
    }

    /** 1 for true, 0 for false. */
    public static int boolToFlag(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * One answer choice. ifChildNode "Y" means a follow-up question comes after it, and a text
     * input choice takes the typed text as the answer.
     */
    public static class Choice {
        public String nodeId;
        public String text;
        public String ifChildNode;
        public String textInput;

        public Choice(String nodeId, String text, String ifChildNode, String textInput) {
            this.nodeId = nodeId;
            this.text = text;
            this.ifChildNode = ifChildNode;
            this.textInput = textInput;
        }

        public boolean isTextInput() {
            return "Y".equalsIgnoreCase(textInput);
        }
    }
}
