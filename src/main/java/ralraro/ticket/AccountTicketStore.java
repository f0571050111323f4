/*
 * Stores one encrypted login ticket for each account and login type in the LoginInfo table. Writes
 * always encrypt with the scheme for version 17, while reads choose the cipher from the row's
 * stored VERSION. Rows at version 15 or below are saved again when read, which moves them to the
 * current scheme.
 */
package ralraro.ticket;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ralraro.log.Log2;
import ralraro.crypto.AbstractCipher;
import ralraro.crypto.ConfigCipher;
import ralraro.crypto.DeviceIdCipher;
import ralraro.crypto.WifiCipher;
import ralraro.crypto.ZeroKeyCipher;

import com.tencent.base.Global;
import com.tencent.wns.data.B2Ticket;

public class AccountTicketStore extends TicketStoreBase {

	/** 数据存储帮助类 */
	private TicketDbHelper dbHelper;

	public AccountTicketStore(Context context) {
		dbHelper = new TicketDbHelper(context);
	}

	/**
	 * Used both for the database handle and for the ticket; it logs and returns true when either
	 * is missing.
	 */
	private boolean isInvalidArgs(String uin, Object obj) {
		if (obj == null || TextUtils.isEmpty(uin)) {
			Log2.error("Ticket/Account", "args is null", null);
			return true;
		}
		return false;
	}

	private void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				Log2.error("Ticket/Account", "cursor close err", e);
			}
		}
	}

	@Override
	public boolean saveTicket(String uin, B2Ticket b2Ticket, int loginType) {
		if (isInvalidArgs(uin, dbHelper.getDatabase())) {
			return false;
		}
		try {

			ContentValues contentValues = buildValues(uin, b2Ticket, loginType);
			if (contentValues == null) {
				return false;
			}
			// 尝试更新数据，否则插入
			String whereString = "account=?   and  LOGIN_TYPE=? ";
			// The account and login type are bound as arguments, so together they pick at most the
			// row this save replaces.
			upsert("LoginInfo", whereString,new String[] { uin, String.valueOf(loginType) },
					contentValues);
			return true;
		} catch (Exception e) {
			Log2.error("Ticket/Account", "db exception", e);
		}
		return false;

	}

	@Override
	public B2Ticket getTicket(String uin, int loginType) {
		Log2.verbose("Ticket/Account", "getB2Ticket ,uin=" + uin + ",type="
				+ loginType);
		SQLiteDatabase db = dbHelper.getDatabase();
		if (isInvalidArgs(uin, db)) {
			return null;
		}
		B2Ticket b2Ticket = null;
		Cursor cursor = null;
		try {

			cursor = db.rawQuery("select B2_KEY,GTKEY_B2,UID,VERSION,A2Hash from LoginInfo where "+ "account" +"=? "+ " and " + "LOGIN_TYPE" + "  =?", 
					new String[] { uin, String.valueOf(loginType) });

			// Only the first matching row is read; if no row matches, null is returned.
			if (cursor != null && cursor.moveToNext()) {

				int version = cursor.getInt(3);
				// Column 3 is VERSION, which must be read before any blob can be decrypted.
				AbstractCipher cipher = cipherFor(version, uin);
				b2Ticket = new B2Ticket();
				b2Ticket.setSigKey(cipher.decrypt(cursor.getBlob(0)));
				b2Ticket.setSessionKey(cipher.decrypt(cursor.getBlob(1)));
				b2Ticket.setExtra(cipher.decrypt(cursor.getBlob(2)));
				b2Ticket.setRefreshTime(cursor.getInt(4));
				b2Ticket.setIssueTime(Long.valueOf(uin));
				b2Ticket.setExpireTime(version);

				// 旧版本加密的票据用当前版本重新保存
				if (version <= 15) {
					// saveTicket encrypts with the version 17 scheme, so the next read of this row
					// uses DeviceIdCipher.
					saveTicket(uin, b2Ticket, loginType);
				}

			}
		} catch (Exception e) {
			Log2.error("Ticket/Account", "db exception", e);
		} catch (NoSuchMethodError e) {
			Log2.error("Ticket/Account", "db exception", e);
		} finally {
			closeCursor(cursor);
		}

		return b2Ticket;
	}

	@Override
	public boolean deleteTicket(String uin, int loginType) {
		SQLiteDatabase db = dbHelper.getDatabase();
		if (isInvalidArgs(uin, db)) {
			return false;
		}
		try {

			// The login type is an int concatenated into the clause, while the account is bound;
			// the result is true only if at least one row was removed.
			int n = db.delete("LoginInfo", "account" + "=?"
					+ "  and  " + "LOGIN_TYPE" + "="
					+ loginType, new String[] { uin });
			return n > 0;
		} catch (Exception e) {
			Log2.error("Ticket/Account", "db exception", e);
		}
		return false;
	}

	private ContentValues buildValues(String uin, B2Ticket b2Ticket,
			int loginType) {

		if (isInvalidArgs(uin, b2Ticket)) {
			return null;
		}

		ContentValues contentValues = new ContentValues();

		// 17 is the version stored below, and cipherFor maps it to DeviceIdCipher.
		AbstractCipher cipher = cipherFor(17, uin);

		contentValues.put("account", uin);
		contentValues.put("B2_KEY",
				cipher.encrypt(b2Ticket.getSigKey()));
		contentValues.put("GTKEY_B2",
				cipher.encrypt(b2Ticket.getSessionKey()));
		contentValues
				.put("UID", cipher.encrypt(b2Ticket.getExtra()));
		contentValues.put("VERSION", 17);
		contentValues.put("A2Hash", b2Ticket.getRefreshTime());

		contentValues.put("LOGIN_TYPE", loginType);

		return contentValues;
	}

	/**
	 * The version ranges are below 8, exactly 8, 9 to 15, and 16 or more; for example 12 selects
	 * ConfigCipher keyed by the account.
	 */
	private AbstractCipher cipherFor(int version, String uin) {
		if (version < 8) {
			return new ZeroKeyCipher();
		} else if (version == 8) {
			return new WifiCipher(Global.getContext());
		} else if (version <= 15) {
			return new ConfigCipher(Global.getContext(), uin);
		} else {
			return new DeviceIdCipher();
		}

	}

	private void upsert(String table, String whereString,
			String[] whereStrings, ContentValues cv) {
		SQLiteDatabase db = dbHelper.getDatabase();
		if (db == null || TextUtils.isEmpty(table) || cv == null) {
			Log2.error("Ticket/Account",
					"atomicUpdateOrInsert args illegal", null);
			return;
		}

		// Update first and insert only when no row matched. insertOrThrow throws on failure, and
		// saveTicket catches that and returns false.
		int updateResult = db.update(table, cv, whereString, whereStrings);
		if (updateResult <= 0) {
			// update不成功
			db.insertOrThrow(table, null, cv);
		}
	}

}
