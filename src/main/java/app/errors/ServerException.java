package app.errors;

import org.java_websocket.framing.CloseFrame;

public class ServerException extends CodedException {

    // A responseCode of 1 maps to code 1009, anything else to 1002.
    public ServerException(String message, int responseCode) {
        super(responseCode == 1 ? CloseFrame.TOOBIG : CloseFrame.PROTOCOL_ERROR, message);
    }

    /**
     * Wrapping a cause always gives code 1002.
     */
    public ServerException(Throwable cause) {
        super(CloseFrame.PROTOCOL_ERROR, cause);
    }

}
