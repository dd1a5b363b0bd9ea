package app.errors;

/**
 * Always code 1002, the same code ServerException uses, so the code alone cannot tell them apart.
 */
public class ProtocolException extends CodedException {

    public ProtocolException() {
        super(1002);
    }

    public ProtocolException(String message) {
        super(1002, message);
    }
}
