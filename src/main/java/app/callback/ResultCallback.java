/*
 * Callback that carries one success or failure flag back.
 */
package app.callback;

public interface ResultCallback {

    void onResult(boolean result);
    
}
