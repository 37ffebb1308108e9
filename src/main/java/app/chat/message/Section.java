package app.chat.message;

import app.response.ResponseType;
import app.response.ServerResponse;

import java.util.List;

/**
 * Server response holding a list of section items
 */
public class Section extends ServerResponse implements ResponseType {
    /**
     * Null until assigned; no constructor here creates the list.
     */
    public List<SectionItem> items;
}
