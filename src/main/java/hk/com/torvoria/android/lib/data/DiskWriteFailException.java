/*
 * Checked exception whose getMessage returns the text given to the constructor.
 */
package hk.com.torvoria.android.lib.data;

public class DiskWriteFailException extends Exception{

    final String message;

    public DiskWriteFailException(String msg) {
        this.message = msg;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
