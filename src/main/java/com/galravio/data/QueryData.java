/*
 * Stores and reads string records keyed by type and name through DataProvider's content uri,
 * keeping the free-form value in the content column. Every method goes through the
 * ContentResolver, so DataProvider.uri must already have been set when the provider was created.
 * update and deletePosition rely on the existence check select(type, name) to decide whether to
 * replace or remove rows.
 */
package com.galravio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galravio.utils.LogSwitch;

import java.util.ArrayList;
import java.util.List;

/** 数据查询 */
public class QueryData
{

	private final String TAG = getClass().getSimpleName();
	private final Context context;

	public QueryData(Context context)
	{
		this.context = context;
	}

	/** content作为扩展空间 */
	public void insert(String type, String name, String update)
	{
		ContentValues value = new ContentValues();
		value.put("type", type);
		value.put("name", name);
		value.put("content", update);
		context.getContentResolver().insert(DataProvider.uri, value);

		LogSwitch.v(TAG, "insert", "value=" + value.toString());
	}

	public List<String> select(String type)
	{
		LogSwitch.v(TAG, "select", null);

		// 根据条件查询
		String[] column = { "type", "name", "content" };
		String condition = "type = ? ";
		String[] parm = { type };
		List<String> list = new ArrayList<>();

		// 实例化cursor
		Cursor cursor = context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);

		if (cursor != null && cursor.getCount() > 0)
		{
			for (int j = 0; j < cursor.getCount(); j++)
			{
				cursor.moveToPosition(j); // 移动光标到指定行
				// Index 2 is content because the projection lists type, name and content in that
				// order. The list follows the cursor's row order and is empty when no row matches.
				list.add(cursor.getString(2)); // 读取content列
			}
		}

		cursor.close();
		return list;
	}

	public boolean select(String type, String name)
	{
		LogSwitch.v(TAG, "select", null);

		boolean is;
		String[] column = { "type", "name", "content" };
		String condition = "type = ? and name = ?";
		String[] parm = { type, name };

		// 实例化cursor
		Cursor cursor = context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);

		// True when at least one row has this type and name; duplicate rows also count as a match.
		if (cursor != null && cursor.getCount() > 0)
		{
			is = true;
			cursor.close(); // 最后要关闭游标
		} else
		{
			is = false;
			cursor.close();
		}

		return is;
	}

	public String selectLast(String type, String name)
	{
		LogSwitch.v(TAG, "select", null);

		String backString = null;

		// 根据条件查询
		String[] column = { "type", "name", "content" };
		String condition = "type = ? and name = ?";
		String[] parm = { type, name };
		Cursor cursor = context.getContentResolver().query(DataProvider.uri, column, condition, parm, null);

		// 读取最后一行:
		if (cursor != null && cursor.getCount() > 0)
		{
			// No sort order is given, so the last row is whichever comes last in the order the
			// cursor returns. The method returns null when no row matches.
			cursor.moveToLast();
			backString = cursor.getString(2);
		}

		cursor.close();
		return backString;
	}

	public void update(String type, String name, String update)
	{
		LogSwitch.v(TAG, "update", "insert");

		String condition;

		// Any row of this type named "Login" is removed before writing. For example,
		// update("user", "token", "abc") first deletes the ("user","Login") rows, then deletes
		// every ("user","token") row and inserts one row with content "abc". That leaves exactly
		// one row for the pair.
		if (select(type, "Login"))
		{
			condition = "type = ? and name = ?";
			String[] parm = { type, "Login" };
			context.getContentResolver().delete(DataProvider.uri, condition, parm);
		}

		if (select(type, name))
		{
			condition = "type = ? and name = ?";
			String[] parm = { type, name };
			context.getContentResolver().delete(DataProvider.uri, condition, parm);
			insert(type, name, update);
		} else
		{
			insert(type, name, update);
		}
	}

	public void deletePosition(String type, String name)
	{
		// Removes every row of the given type whose name is "LastPostion".
		if (select(type, "LastPostion"))
		{
			String condition = "type = ? and name = ?";
			String[] parm = { type, "LastPostion" };
			context.getContentResolver().delete(DataProvider.uri, condition, parm);
		}

	}
}
