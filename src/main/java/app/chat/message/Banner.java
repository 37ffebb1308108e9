package app.chat.message;

import app.response.ResponseType;
import app.response.ServerResponse;

/**
 * Server response carrying a link text
 */
public class Banner extends ServerResponse implements ResponseType {

    /**
     * No constructor here sets it, so it starts null.
     */
    public String linkText;

}
