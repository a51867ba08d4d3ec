/*
 * Callback pair that reports fetched data as a string on success or a status code on failure.
 */
package jp.quavono.util;

public interface NearbyDataCallback{
	void onGetDataSuccess(String result);
	void onGetDataFailure(int statusCode);
}
