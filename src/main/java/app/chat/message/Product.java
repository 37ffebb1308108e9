package app.chat.message;

/**
 *  Product entry; equality is decided by the category
 */
public class Product implements Cloneable {

    public String id;
    public String category;
    public String label;
    public String region;
    public String source;
    public String code;

    /**
     * Constructor
     * @param id String
     * @param code String
     * @param category String
     * @param label String
     * @param region String
     * @param source String
     */
    public Product(String id, String code, String category, String label, String region, String source) {

        this.id = id;
        this.code = code;
        this.category = category;
        this.label = label;
        this.region = region;
        this.source = source;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    /* Overriding method to return a clone of this Object */
    @Override
    public Object clone() {
        // Argument order is id, code, category, label, region, source, not the field declaration
        // order.
        return new Product(id, code, category, label, region, source);
    }

    /* Empty constructor */
    public Product() {

    }

    @Override
    public boolean equals(Object obj) {
        // Only category decides equality.
        String value = null;
        if (obj instanceof Product) {
            value = ((Product) obj).category;
        }
        // Equal only when both categories are non-null and equal. A Product with a null category
        // equals nothing, not even itself.
        return ((value != null) && (category != null)) && category.equals(value);
    }
}
