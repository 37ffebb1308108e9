package app.exception;

/**
 * errorCode stays 0 and errorMessage stays null when a constructor does not set them.
 */
public class ServiceException extends Exception {

    public int errorCode;
    public String errorMessage;

    /**
     * Constructor class to create a new instance of {@link ServiceException} class.
     *
     * @param errorMessage String errorMessage to be initialized.
     */
    public ServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor class to create a new instance of {@link ServiceException} class.
     *
     * @param errorCode int errorCode to be initialized.
     */
    public ServiceException(int errorCode) {
        // getMessage() is null here. The only information is errorCode.
        this.errorCode = errorCode;
    }

    /**
     * Constructor class to create a new instance of {@link ServiceException} class.
     *
     * @param errorCode    int errorCode to be initialized.
     * @param errorMessage String errorMessage to be initialized.
     */
    public ServiceException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Constructor class to create a new instance of {@link ServiceException} class.
     *
     * @param u     String message passed to the superclass.
     * @param error String error to be passed as a parameter.
     */
    public ServiceException(String u, String error) {
        // getMessage() returns u while errorMessage holds the error text, such as a 400 response
        // body.
        super(u);
        this.errorMessage = error;
    }
}
