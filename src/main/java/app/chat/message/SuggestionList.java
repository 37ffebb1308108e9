package app.chat.message;

import app.response.ResponseType;
import app.response.ServerResponse;

import java.util.List;

public class SuggestionList extends ServerResponse implements ResponseType {
    public List<Suggestion> items;

    public SuggestionList() {

    }

    public Suggestion getItem(int index) {
        return index < items.size() ? items.get(index) : null;
    }
}
