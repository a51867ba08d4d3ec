/*
 * Receives the string result once a data-clearing task has finished.
 */
package jp.quavono.db;

public interface DataClearCallback {
	void onSuccess(String response);
}
