package app.exception;

/**
 * Thrown for HTTP 401, so callers can handle a failed login apart from other service errors.
 */
public class UnauthorizedException extends ServiceException {

    /**
     * Constructor class to create a new instance of {@link UnauthorizedException} class.
     *
     * @param msg String msg to be initialized.
     */
    public UnauthorizedException(String msg) {
        super(msg);
    }
}
