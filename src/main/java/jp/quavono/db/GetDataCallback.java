package jp.quavono.db;

/**
 * onSuccess receives the action, index and result. onFailure receives only the index.
 */
public interface GetDataCallback {
	void onSuccess(String action, int index, String result);
	void onFailure(int index);
}
