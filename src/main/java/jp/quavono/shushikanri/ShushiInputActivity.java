/*
 * Shows an entry form for one day's balance record. The day comes from the launching intent; the
 * user types branch, machine, bet, refund and memo. The save button writes one row into funds and
 * closes the screen. Both amounts must parse as whole numbers before anything is written;
 * otherwise a toast appears and the form stays open. The close button finishes without saving.
 */
package jp.quavono.shushikanri;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.quavono.R;
import jp.quavono.db.DBHelper;

/**
 * 収支表の入力画面。extra "date" (yyyy-MM-dd) の日の収支を1件保存します。
 */
public class ShushiInputActivity extends Activity implements View.OnClickListener {

	/**
	 * Set once in onCreate from the intent and bound into the insert. bindString does not accept
	 * null, so the launching intent must carry this extra.
	 */
	private String date;
	private TextView btnClose;
	private TextView btnSave;
	private EditText txtBranch;
	private EditText txtMachine;
	private EditText txtBet;
	private EditText txtRefund;
	private EditText txtMemo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_shushi_input);

		date = getIntent().getStringExtra("date");
		((TextView) findViewById(R.id.shushi_input_date)).setText(getString(R.string.label_shushi_input_date, date));

		txtBranch = (EditText) findViewById(R.id.shushi_input_branch);
		txtMachine = (EditText) findViewById(R.id.shushi_input_machine);
		txtBet = (EditText) findViewById(R.id.shushi_input_bet);
		txtRefund = (EditText) findViewById(R.id.shushi_input_refund);
		txtMemo = (EditText) findViewById(R.id.shushi_input_memo);

		btnClose = (TextView) findViewById(R.id.shushi_input_btn_close);
		btnClose.setOnClickListener(this);
		btnSave = (TextView) findViewById(R.id.shushi_input_btn_save);
		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// 閉じる
		if (view == btnClose) {
			finish();
		}
		// 保存
		if (view == btnSave) {
			int bet;
			int refund;
			try {
				// trim allows surrounding spaces, so " 500 " gives 500. An empty field or "1.5"
				// throws and lands in the catch. A negative value such as "-300" parses and is
				// stored.
				bet = Integer.parseInt(txtBet.getText().toString().trim());
				refund = Integer.parseInt(txtRefund.getText().toString().trim());
			} catch (NumberFormatException e) {
				// 金額が数値でなければ保存しない
				Toast.makeText(this, getString(R.string.toast_message_shushi_input_amount), Toast.LENGTH_SHORT).show();
				return;
			}

			// D_funds が読む列の順 (id は自動採番)
			DBHelper dbHelper = new DBHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			// modified is filled by SQLite with the device's local time at the moment of the
			// insert, not by Java.
			SQLiteStatement st = db.compileStatement("insert into `funds` (`date`, `branch_name`, `machine_name`, `bet`, `refund`, `memo`, `modified`) values (?, ?, ?, ?, ?, ?, datetime('now','localtime'))");
			st.bindString(1, date);
			st.bindString(2, txtBranch.getText().toString());
			st.bindString(3, txtMachine.getText().toString());
			// The int amounts widen to long without loss.
			st.bindLong(4, bet);
			st.bindLong(5, refund);
			st.bindString(6, txtMemo.getText().toString());
			st.executeInsert();
			// Marking success before endTransaction makes it commit the insert; without this call
			// endTransaction would roll the insert back.
			db.setTransactionSuccessful();
			db.endTransaction();
			// The database is closed right after this single write, so the activity holds no
			// connection.
			db.close();
			finish();
		}
	}
}
