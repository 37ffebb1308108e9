/*
 * Ignores its input: the Context is not kept and both parse methods return null, so callers get no
 * ResponseType.
 */
package app.journalism.parser;

import android.content.Context;

import j.b.JsonArray;
import j.b.JsonObject;
import app.response.ResponseType;
import app.settings.parse.SettingsParser;

public class NoOpParser extends SettingsParser<ResponseType> {


    public NoOpParser(Context context) {
    }

    @Override
    public ResponseType parseObject(JsonObject jsonObject) {
        return null;
    }

    @Override
    public ResponseType parseArray(JsonArray jsonArray) {
        return null;
    }
}
