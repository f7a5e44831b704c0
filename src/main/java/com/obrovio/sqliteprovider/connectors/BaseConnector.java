/*
 * Wraps one SQLite handle in mDb, opened from a file path and optionally keyed with the
 * constructor's string. The transaction and table-existence methods do nothing or return false
 * while no database is open, getTableInfo throws, and the check overloads assume an open handle.
 * The remaining helpers turn column text into numbers with defaults.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.Context;
import android.database.Cursor;

import com.obrovio.sqliteprovider.connectors.entities.ColumnInfo;
import com.obrovio.sqliteprovider.connectors.entities.TableInfo;

import java.io.File;

import org.sqlite.database.SQLException;
import org.sqlite.database.sqlite.SQLiteDatabase;

public class BaseConnector {

	String mKey;
	SQLiteDatabase mDb = null;


	public BaseConnector(String key) {
		mKey = key;
	}

	public void open(Context context, String databasePath)
	{

	}

	public void open(String databasePath)
	{
		mDb = SQLiteDatabase.openOrCreateDatabase(
			new File(databasePath)
			, null);


		if (mKey != null && mKey.length() > 0)
			mDb.execSQL(String.format("PRAGMA key = '%s'" ,mKey.replace("'", "''") ));
	}

	public void close()
	{

		if (mDb != null)
			mDb.close();
	}

	public boolean isOpen()
	{
		if (mDb != null)
			return mDb.isOpen();
		else
			return false;
	}

	public void beginTransaction()
	{
		if (mDb != null && mDb.isOpen())
			mDb.beginTransaction();
	}

	public void endTransaction()
	{
		// The inTransaction test skips an endTransaction that has no matching beginTransaction.
		if (mDb != null && mDb.isOpen() && mDb.inTransaction())
			mDb.endTransaction();
	}

	public void setTransactionSuccessful()
	{
		if (mDb != null && mDb.isOpen())
			mDb.setTransactionSuccessful();
	}

	static class Queries {
		public static String getTable(String tableName)
		{
			return String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", tableName.replace("'", "''"));
		}

		public static String getTableInfo(String tableName)
		{
			return String.format("PRAGMA table_info(%s)", tableName);
		}
	}

	protected boolean checkIfTableExists(String tableName)
	{
		if (mDb != null && mDb.isOpen()) {
			String QueryTable = Queries.getTable(tableName);
			Cursor cursor = mDb.rawQuery(QueryTable, null);
			boolean tableExists = cursor.moveToFirst();
			cursor.close();

			return tableExists;
		}
		return false;
	}

	protected TableInfo getTableInfo(String tableName)
	{
		if (mDb == null || mDb.isOpen() == false)
			throw new SQLException("La base de datos no est\u00e1 abierta.");

		TableInfo tableInfo = null;
		String QueryTableInfo = Queries.getTableInfo(tableName);
		Cursor cursor = mDb.rawQuery(QueryTableInfo, null);
		if (cursor.moveToFirst())
		{
			tableInfo = new TableInfo();
			do
			{
				ColumnInfo colInfo = new ColumnInfo();
				colInfo.setCid(cursor.getInt(0));
				colInfo.setName(cursor.getString(1));
				colInfo.setType(cursor.getString(2));
				colInfo.setNotnull(cursor.getInt(3));
				colInfo.setDflt_value(cursor.getString(4));
				colInfo.setPk(cursor.getInt(5));
				tableInfo.add(colInfo);
 			} while (cursor.moveToNext());
		}
		cursor.close();

		return tableInfo;
	}

	protected boolean check(String query)
	{
		Cursor c = mDb.rawQuery(query, null);
		boolean r = c.moveToFirst();
		c.close();

		return r;
	}

	protected boolean check(String query, String[] args)
	{
		Cursor c = mDb.rawQuery(query, args);
		boolean r = c.moveToFirst();
		c.close();

		return r;
	}

	protected boolean check(String table, String where, String[] args)
	{
		// Only rowid is selected because the result just signals whether any row matches; a null
		// where matches every row.
		Cursor c = mDb.query(table,
				new String[] { "rowid" },
				where,
				args,
				null,
				null,
				null
		);
		boolean r = c.moveToFirst();
		c.close();

		return r;
	}


	/**
	 * Null, empty or unparsable text yields defValor, so "12" gives 12 while "12a" gives the
	 * default; getLong and getDouble follow the same rule.
	 */
	protected int getInteger(String val, int defValor)
	{
		int ret = defValor;

		if (val != null && val.length() > 0)
		{
			try
			{
				ret = Integer.parseInt(val);
			}
			catch(NumberFormatException ex)
			{
				ret = defValor;
			}
		}

		return ret;
	}

	protected long getLong(String val, long defValor)
	{
		long ret = defValor;

		if (val != null && val.length() > 0)
		{
			try
			{
				ret = Long.parseLong(val);
			}
			catch(NumberFormatException ex)
			{
				ret = defValor;
			}
		}

		return ret;
	}

	protected double getDouble(String val, double defValor)
	{
		double ret = defValor;

		if (val != null && val.length() > 0)
		{
			try
			{
				ret = Double.parseDouble(val);
			}
			catch(NumberFormatException ex)
			{
				ret = defValor;
			}
		}

		return ret;
	}

	protected boolean getBoolean(String val)
	{
		// True only for "true" in any letter case; null and all other text give false.
		return Boolean.parseBoolean(val);
	}

	protected Object getEnum(String val, Class enumType, Object defValor)
	{
		Object ret = Enum.valueOf(enumType, val);

		return ret;
	}
}
