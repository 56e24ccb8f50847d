package unnamed;

/**
 * Runs on the event thread (LoginDialog.runLater) to put the login dialog before the user
 * again for another attempt: its fields are enabled, it is readied (prepareForShow) and shown,
 * and the focus goes to the password, or to Cancel when the dialog only shows that it is
 * connecting.
 */
class DialogResetTask implements Runnable {

    private final LoginDialog dialog;

    DialogResetTask(LoginDialog dialog) {
        this.dialog = dialog;
    }

    public final void run() {
        // The fields are enabled before the dialog is shown, so they are editable when it appears.
        LoginDialog.setFieldsEnabledOf(dialog, true);
        dialog.prepareForShow();
        dialog.setVisible(true);
        // Focus is requested after setVisible, since a component that is not showing cannot take
        // focus.
        if (LoginDialog.isConnecting(dialog))
            dialog.cancelButton.requestFocus();
        else
            dialog.passwordField.requestFocus();
    }
}
