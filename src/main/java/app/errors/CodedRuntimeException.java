/*
 * An unchecked exception with an integer code, which is 0 when no code is given.
 */
package app.errors;

public class CodedRuntimeException extends RuntimeException {
    public int code;

    public CodedRuntimeException() {
        code = 0;
    }

    public CodedRuntimeException(int code) {
        this.code = code;
    }
}
