package jp.quavono.db;

/**
 * onSuccess receives the response, branch and table. onFailure receives only the branch.
 */
public interface GetDataCallback {
	void onSuccess(String response, int branch, String table);
	void onFailure(int branch);
}
