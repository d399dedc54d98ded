package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model backed by the JSON document it was read from. It is parcelled as that JSON text and
 * prints it in toString, so a model can be stored and read back from its string form.
 */
public abstract class Model implements Parcelable {
    private JSONObject jsonObject;

    /**
     * An empty document, so toString gives "{}".
     */
    public Model() {
        jsonObject = new JSONObject();
    }

    public Model(JSONObject jsonObject) throws JSONException {
        // This calls the subclass's setJSONObject before the subclass's field initializers run. A
        // field given a value in its declaration would overwrite what setJSONObject set, so
        // subclass fields are declared without one.
        setJSONObject(jsonObject);
    }

    protected Model(Parcel in) {
        try {
            // Reads back the text writeToParcel wrote; unreadable text leaves the document null.
            setJSONObject(new JSONObject(in.readString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setJSONObject(JSONObject jsonObject) throws JSONException {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * The identity of the model: two models of one class with the same identifier are equal.
     */
    protected abstract String generateIdentifier();

    /**
     * The server writes a missing text as "null" or leaves it empty; both read as null.
     */
    protected String nullifyIfNull(String value) {
        if (value == null || value.length() == 0 || "null".equals(value)) {
            return null;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        String identifier = generateIdentifier();
        // Without an identifier the whole document decides.
        return identifier != null ? identifier.equals(((Model) o).generateIdentifier()) : toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        String identifier = generateIdentifier();
        // Agrees with equals: the same identifier, or the same text when there is none, gives the
        // same hash.
        return identifier != null ? identifier.hashCode() : toString().hashCode();
    }

    @Override
    public String toString() {
        // Gives "null" when the document is null.
        return String.valueOf(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }
}
