/*
 * Keeps one app configuration record in a local SQLite table, stored as Base64 text through
 * NetworkHelper. getConfig reads the first row, or builds and inserts a default record when none
 * exists, and saveConfig writes a changed config back over it. Both methods are synchronized on
 * the class and also on the shared lock object, so reads, first-time inserts and updates never
 * interleave across threads. Callers load with getConfig, change the returned object, then pass it
 * to saveConfig.
 */
package com.mellevex.tibeiv.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellevex.tibeiv.MyApplication;
import com.mellevex.tibeiv.model.AppConfig;

import java.util.UUID;

public final class ConfigStore {

	/**
	 * Second lock held inside the class-level monitor, so the check-then-insert in getConfig and
	 * the update in saveConfig always run one at a time.
	 */
	private static final Object OBJECT = new Object();
	
	/**
	 * 获取默认的浏览器包名称
	 */
	private static final String getBrowserPackages() {
		// Builds one comma-separated string with no spaces, starting with no leading comma, which
		// becomes the default selected-apps value for a new config.
		StringBuilder sb = new StringBuilder();
		sb.append("com.android.chrome");

		sb.append(",").append("com.instagram.android");
		sb.append(",").append("com.facebook.katana");
		sb.append(",").append("com.facebook.orca");
		sb.append(",").append("com.whatsapp");
		sb.append(",").append("com.google.android.gm");
		sb.append(",").append("com.android.vending");

		sb.append(",").append("com.android.browser");
		sb.append(",").append("com.tencent.mtt"); // QQ浏览器
		sb.append(",").append("com.UCMobile"); // UC
		sb.append(",").append("sogou.mobile.explorer"); // 搜狗

		sb.append(",").append("com.baidu.browser.apps"); // 百度
		sb.append(",").append("com.qihoo.browser"); // 360
		sb.append(",").append("com.ijinshan.browser_fast"); // 猎豹
		sb.append(",").append("org.mozilla.firefox"); // 新Firefox
		sb.append(",").append("com.oupeng.browser");
		sb.append(",").append("com.opera.mini.android");
		sb.append(",").append("com.vivo.browser");
		return sb.toString();
	}

	/**
	 * 获取配置信息，不存在时创建默认配置
	 */
	public static final synchronized AppConfig getConfig() {
		synchronized (OBJECT) {
			try {
				SQLiteDatabase db = MyApplication.getDb();
				Cursor cursor = db.query("rhx", null, null, null, null, null,
						null);
				AppConfig result = null;
				// Only the first row is read, because getConfig inserts a single row and
				// saveConfig updates every row without a filter.
				if (cursor.moveToNext()) {
					String configJSON = cursor.getString(cursor
							.getColumnIndex("srrhbt"));
					result = new AppConfig()
							.parseJson(NetworkHelper.decodeString(configJSON));
				}
				cursor.close();

				// Reached when the table has no rows yet, so the default config is created and
				// stored once; later calls take the read branch above.
				if (result == null) {
					result = new AppConfig();
					result.setConfigVersion(1);
					result.setAppFilterMode(1);

					result.setSelectedApps(getBrowserPackages());

					ContentValues cv = new ContentValues();
					// A fresh random UUID is stored beside the encoded config in the inserted row.
					cv.put("pwpfa", UUID.randomUUID().toString());
					cv.put("srrhbt",
							NetworkHelper.encodeString(result.toString()));
					db.insert("rhx", null, cv);
				}

				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only after an exception, so callers get null and must check for it before
			// using the config.
			return null;
		}
	}

	/**
	 * 更新配置
	 */
	public static final synchronized void saveConfig(AppConfig config) {
		synchronized (OBJECT) {
			if (config != null) {
				try {
					SQLiteDatabase db = MyApplication.getDb();
					ContentValues cv = new ContentValues();
					cv.put("srrhbt",
							NetworkHelper.encodeString(config.toString()));
					// A null where-clause updates every row; nothing is inserted, so when
					// getConfig has never run and the table is empty, the save writes nothing.
					db.update("rhx", cv, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
