/*
 * Plain data holder for a card's name, description, image link and link.
 */
package app.chat.message;

/**
 * Card data.
 */
public class Card {

    public String name;
    public String description;
    public String imageUrl;
    public String url;

    public String getName() {
        return name;
    }
}
