/*
 * Contract for settings parsers: turn a JSON object or array from the server into a response type.
 */
package app.settings.parse;

import app.response.ResponseType;

import j.b.JsonArray;
import j.b.JsonException;
import j.b.JsonObject;

public abstract class SettingsParser<T extends ResponseType> {

    public abstract ResponseType parseObject(final JsonObject o) throws JsonException;

    public abstract ResponseType parseArray(final JsonArray array);
}
