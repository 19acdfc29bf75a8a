/*
 * Shows the message of an exception in an alert and then prints its full stack trace to standard
 * error. Three known exception types show their own message; an invalid user token also gets a
 * button action that reloads the application. Other exceptions fall back to the localized message,
 * then to toString.
 */
package hk.com.torvoria.android.lib;

import hk.com.torvoria.android.lib.data.ConnectionFailException;
import hk.com.torvoria.android.lib.data.DiskWriteFailException;
import hk.com.torvoria.android.lib.data.InvalidUserTokenException;
import hk.com.torvoria.android.lib.view.WindowView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorDialogCallback implements Runnable {
    final Exception exp;
    final AbacusActivityHandler abacusActivityHandler;

    public ErrorDialogCallback(final Exception exp,
                               final AbacusActivityHandler abacusActivityHandler) {
        this.exp = exp;
        this.abacusActivityHandler = abacusActivityHandler;
    }

    public void run() {
        // The trace is captured before the alert so the same text can be printed afterwards.
        StringWriter stringWriter = new StringWriter();
        exp.printStackTrace(new PrintWriter(stringWriter));
        String exceptionDetailMsg = stringWriter.toString();

        WindowView.AlertButtonActionListener listener = null;

        String exMsg = null;
        if (exp instanceof ConnectionFailException) {
            ConnectionFailException failExp = (ConnectionFailException) exp;
            exMsg = failExp.getMessage();
        } else if (exp instanceof DiskWriteFailException) {
            DiskWriteFailException failExp = (DiskWriteFailException) exp;
            exMsg = failExp.getMessage();
        } else if (exp instanceof InvalidUserTokenException) {
            InvalidUserTokenException failExp = (InvalidUserTokenException) exp;
            exMsg = failExp.getMessage();
            // Only the token case attaches a listener; a failed reload is reported as a second,
            // plain alert that shows the exception's toString.
            listener = new WindowView.AlertButtonActionListener() {
                public void actionPerformed() {
                    try {
                        abacusActivityHandler.reloadApplication();
                    } catch (Exception ex) {
                        String message = ex.toString();
                        abacusActivityHandler.showAlert(message);
                    }
                }
            };
        } else if (exp.getLocalizedMessage() != null) {
            exMsg = exp.getLocalizedMessage();
        } else {
            exMsg = exp.toString();
        }

        // A null listener means the alert has no extra action.
        abacusActivityHandler.showAlert(exMsg, listener);

        //Print the stack trace to standard error
        System.err.println(exceptionDetailMsg);
    }
}
