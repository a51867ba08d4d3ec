/*
 * Outcome callbacks for SimpleHttpTask: success body, failure status, or no network.
 */
package jp.quavono.util;

public interface SimpleHttpCallback {
    public void onSuccess(byte[] response);
    public void onFailure(int statusCode);
    public void onNetworkNoConnected();
}
