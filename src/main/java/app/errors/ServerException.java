package app.errors;

public class ServerException extends CodedException {

    // A responseCode of 1 maps to code 1009, anything else to 1002.
    public ServerException(String message, int responseCode) {
        super(responseCode == 1 ? 1009 : 1002, message);
    }

    /**
     * Wrapping a cause always gives code 1002.
     */
    public ServerException(Throwable cause) {
        super(1002, cause);
    }

}
