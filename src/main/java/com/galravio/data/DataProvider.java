/*
 * Exposes one SQLite table through a ContentProvider. onCreate builds the SqlHelper, and the
 * helper's constructor calls initData, so the table name, the public static uri and the UriMatcher
 * exist only after the provider has been created. Every query, insert, update and delete depends
 * on them. A path ending in a number targets one row by id_auto, and any other path acts on the
 * whole table, filtered by the caller's selection. Delete, update and insert each notify observers
 * of the uri.
 */
package com.galravio.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.galravio.utils.LogSwitch;

/*
 *  内容提供者（ContentProvider）
 */
public class DataProvider extends ContentProvider
{

	private final String TAG = getClass().getSimpleName();
	private SqlHelper helper;
	public static Uri uri;// 供外部调用
	private UriMatcher matcher;
	private String nameTable;
	private String namePackage;

	@Override
	public boolean onCreate()
	{
		// 数据库帮助实体
		helper = new SqlHelper(getContext());
		return false;
	}

	@Override
	public String getType(Uri uri)
	{
		return uri.toString();
	}

	@Override
	public Uri insert(Uri uri, ContentValues value)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		long id = db.insert(nameTable, null, value);
		// SQLiteDatabase.insert returns -1 on failure, so in that case the returned uri ends in
		// -1.
		Uri newUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(newUri, null);

		LogSwitch.v(TAG, "insert", null);
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int match = matcher.match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		int x = 0;

		switch (match)
		{
		case 2:
			String id = uri.getPathSegments().get(1);

			if (selection != null)
				selection = "(" + selection + ") and id_auto=" + id;
			else
				selection = "id_auto=" + id;
			break;

		default:
			break;
		}

		x = db.delete(nameTable, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		LogSwitch.v(TAG, "delete", null);
		return x;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		SQLiteDatabase db = helper.getReadableDatabase();
		query.setTables(nameTable);
		int match = matcher.match(uri);

		// Narrows to one id the same way delete does. No grouping is applied, and sortOrder is
		// passed straight through.
		switch (match)
		{
		case 2:
			String id = uri.getPathSegments().get(1);

			if (selection != null)
				selection = "(" + selection + ") and id_auto=" + id;
			else
				selection = "id_auto=" + id;
			break;

		default:
			break;
		}

		LogSwitch.v(TAG, "query", null);
		return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = helper.getReadableDatabase();
		int x;
		int match = matcher.match(uri);

		switch (match)
		{
		case 2:
			String id = uri.getPathSegments().get(1);

			if (selection != null)
				selection = "(" + selection + ") and id_auto=" + id;
			else
				selection = "id_auto=" + id;
			break;

		default:
			break;
		}
		// With code 1 and a null selection, every row in the table is updated.
		x = db.update(nameTable, values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);

		LogSwitch.v(TAG, "update", null);
		return x;
	}

	/**
	 * 初始化表名、Uri及匹配规则
	 */
	private void initData()
	{
		namePackage = getContext().getPackageName();
		nameTable = "BasicSir";
		uri = Uri.parse("content://" + namePackage + "/" + nameTable);
		// With NO_MATCH, an unknown uri makes match return -1, and the switches treat that the
		// same as the plain table uri.
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(namePackage, nameTable, 1);
		matcher.addURI(namePackage, nameTable + "/#", 2);
	}

	private class SqlHelper extends SQLiteOpenHelper
	{
		public SqlHelper(Context context)
		{
			// Sets the database file name and schema version 1; raising the version number
			// triggers onUpgrade.
			super(context, "radish.db", null, 1);
			initData();
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			LogSwitch.w(TAG, "onCreated", null);
			// The type, name and content columns all hold text, and id_auto is the key that the
			// "/#" uris select on.
			String sql = "create table if not exists " + nameTable + "(id_auto integer primary key autoincrement,type char(10), name char(20),content char(500))";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Drops the table and rebuilds it, so an upgrade discards all stored rows.
			db.execSQL("drop table " + nameTable);
			this.onCreate(db);
			LogSwitch.w(TAG, "onUpgraded", null);
		}
	}
}
