// Stand-in for the UC game SDK (not rebuilt): see UCGameSDK.
package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {

    public UCCallbackListenerNullException(String message) {
        super(message);
    }
}
