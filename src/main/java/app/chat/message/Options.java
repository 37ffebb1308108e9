package app.chat.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Named option with its values
 */
public class Options {

    public String name;
    /**
     * Two separate lists, both null until assigned; nothing here keeps them in sync.
     */
    public List<String> values;
    public ArrayList<String> valueList;
}
