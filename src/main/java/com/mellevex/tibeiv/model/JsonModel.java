/*
 * Base for models that parse themselves from JSON text. toJsonObject returns null by default, and
 * toString prints the JSON when a subclass supplies it, otherwise Object's default form.
 */
package com.mellevex.tibeiv.model;

import org.json.JSONObject;

public abstract class JsonModel<T> {
    public abstract T parseJson(String str);
    public JSONObject toJsonObject() {
        return null;
    }

    @Override
    public String toString()
    {
        JSONObject object = toJsonObject();
        if (object != null) {
            return object.toString();
        }
        return super.toString();
    }
}
