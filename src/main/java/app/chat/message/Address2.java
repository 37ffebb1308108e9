package app.chat.message;

/**
 * Postal address
 */
public class Address2 implements Cloneable {

    public String street;
    public String city;
    public String zip;
    public String state;
    public String country;

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /* Overriding method to return a clone of this Object */
    @Override
    public Object clone() {
        // Built via the constructor, so no CloneNotSupportedException can arise; all fields are
        // immutable strings, so the copy shares no mutable state.
        return new Address2(street, city, zip, state, country);
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /* Empty constructor */
    public Address2() {
    }

    /**
     * constructor
     *
     * @param street  street
     * @param city    city
     * @param zip     zip
     * @param state   state
     * @param country country
     */
    public Address2(String street, String city, String zip, String state, String country) {
        // Argument order is street, city, zip, state, country; clone passes them in this order.
        this.street = street;
        this.city = city;
        this.zip = zip;
        this.state = state;
        this.country = country;
    }
}
