/*
 * A ServerResponse subclass that adds no fields or behaviour.
 */
package app.chat.message2;

import app.response.ServerResponse;

public class DefaultResponse extends ServerResponse {
}
