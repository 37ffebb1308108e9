/*
 * Holds one stock quote, built either from strings with the price parsed to a float or from the
 * current row of a database cursor.
 */
package app.chat.message;

import android.database.Cursor;

/**
 * Class encapsulating Stock quote data.
 */
public class StockQuote {

    public String symbol;
    public float price;
    public String sector;
    public String lastTradedPrice;

    public int id;
    public String companyName;
    public String companyUrl;
    public int shareChange;
    public String percentGain;

    public StockQuote() {
    }

    public StockQuote(int id, String symbol, String price, String sector, String lastTradedPrice) {
        this.id = id;
        this.symbol = symbol;
        // Float.parseFloat needs numeric text: "12.5" gives 12.5f, while "abc" throws
        // NumberFormatException and null throws NullPointerException.
        this.price = Float.parseFloat(price);
        this.sector = sector;
        this.lastTradedPrice = lastTradedPrice;
    }

    /**
     * Constructor to take values based on cursor pointer data.
     *
     * @param cursor - Cursor
     */
    public StockQuote(Cursor cursor) {

        // A null or closed cursor leaves every field at its default: null strings and zero
        // numbers.
        if (cursor == null) {
            return;
        }
        if (cursor.isClosed()) {
            return;
        }
        // Only the row the cursor already points at is read, and the cursor is not moved, so the
        // caller must position it first; symbol, price, sector and id stay unset on this path.
        if (cursor.getCount() > 0) {
            companyName = cursor.getString(cursor.getColumnIndex("companyName"));

            String companyCode = cursor.getString(cursor.getColumnIndex("companyCode"));
            shareChange = cursor.getInt(cursor.getColumnIndex("shareGainLose"));
            percentGain = cursor.getString(cursor.getColumnIndex("percentGain"));
            lastTradedPrice = cursor.getString(cursor.getColumnIndex("lastTradedPrice"));
            companyUrl = cursor.getString(cursor.getColumnIndex("companyURL"));
        }
    }

    public int getId() {
        return id;
    }
}
