package co.mellevel.lib.net;

/**
 * Thrown when the API answers 401 or 403: the user is not (or no longer) authorized.
 */
public class AuthorizeException extends RuntimeException {
    /**
     * Unchecked, so it passes through callers that declare no throws clause.
     */
    public AuthorizeException(String message) {
        super(message);
    }
}
