package app.callback;

public interface ViewCallback {

    /**
     * Called after the view-only policy dialog has closed.
     */
    void onClose();

}
