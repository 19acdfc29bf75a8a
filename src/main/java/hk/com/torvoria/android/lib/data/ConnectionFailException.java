/*
 * Checked exception whose getMessage returns the text given to the constructor.
 */
package hk.com.torvoria.android.lib.data;

public class ConnectionFailException extends Exception {

    final String message;

    public ConnectionFailException(String msg) {
        this.message = msg;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
