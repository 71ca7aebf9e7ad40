/*
 * Models a question with its answer, either read from JSON or created locally from text alone. A
 * local question carries id 0, no answer and the current time. Serialization sends back only the
 * id and question text, and equality combines the id with the update time.
 */
package com.elrelia.model;

import com.wellavan.ioc.Container;
import com.wellavan.request.JSONSerializable;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements Serializable, JSONSerializable {
    private static final long serialVersionUID = 8354175792717484472L;
    private static final String JSON_ID = "id";
    private static final String JSON_UPDATED_AT = "updated_at";
    private static final String JSON_QUESTION = "question";
    private static final String JSON_ANSWER = "answer";

    private final long id;
    private final String question;
    private final String answer;
    private DateTime updatedAt;

    public static Question withQuestion(String question) {
        return new Question(
                0,
                question,
                null,
                DateTime.now()
        );
    }

    public static Question fromJSON(JSONObject json) throws JSONException {
        // id, question, answer and updated_at are all required here, and an absent key makes the
        // parse throw.
        return new Question(
                json.getLong(JSON_ID),
                json.getString(JSON_QUESTION),
                json.getString(JSON_ANSWER),
                DateTime.parse(json.getString(JSON_UPDATED_AT), Container.obtain(DateTimeFormatter.class))
        );
    }

    Question(long id, String question, String answer, DateTime updatedAt) {
        this.id = id;
        this.answer = answer;
        this.question = question;
        this.updatedAt = updatedAt;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ID, id);
        json.put(JSON_QUESTION, question);
        return json;
    }

    public long getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Question question = (Question) o;
        if (id != question.id)
            return false;
        // The same id with a different update time counts as a different question. updatedAt must
        // be non-null on this side.
        return updatedAt.equals(question.updatedAt);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its two halves. Leaving updatedAt out keeps
        // this consistent with equals.
        return (int) (id ^ (id >>> 32));
    }
}
