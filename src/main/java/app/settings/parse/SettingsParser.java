package app.settings.parse;

import app.response.ResponseType;

import j.b.a_2;
import j.b.b_2;
import j.b.c_2;

/**
 * Turns a parsed server payload, either an object or an array, into a response.
 */
public abstract class SettingsParser<T extends ResponseType> {

    public abstract ResponseType parseObject(final c_2 o) throws b_2;

    public abstract ResponseType parseArray(final a_2 array);
}
