/*
 * A checked exception that carries an integer code along with an optional message or cause.
 */
package app.errors;

public class CodedException extends Exception {
    public int code;

    public CodedException(int code) {
        this.code = code;
    }

    public CodedException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(int code, Throwable e) {
        super(e);
        this.code = code;
    }

}
