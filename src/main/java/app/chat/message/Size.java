package app.chat.message;

/**
 * Width and height as floats, both 0 until assigned.
 */
public class Size {
    public float width;
    public float height;

    public Size() {
    }
}
