/*
 * A coded exception that always uses the WebSocket protocol-error close code.
 */
package app.errors;

import org.java_websocket.framing.CloseFrame;

public class ProtocolException extends CodedException {

    public ProtocolException() {
        super(CloseFrame.PROTOCOL_ERROR);
    }

    public ProtocolException(String message) {
        super(CloseFrame.PROTOCOL_ERROR, message);
    }
}
