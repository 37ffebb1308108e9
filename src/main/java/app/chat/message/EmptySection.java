package app.chat.message;

import app.response.ResponseType;
import app.response.ServerResponse;

/**
 * Server response without fields of its own
 */
public class EmptySection extends ServerResponse implements ResponseType {
}
