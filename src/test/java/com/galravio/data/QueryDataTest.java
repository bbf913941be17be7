/*
 * Tests QueryData against DataProvider, registered under the authority com.galravio.vmparty. Each
 * test writes rows of type, name and content and reads them back through select, selectLast and
 * deletePosition. The last test goes through a ContentResolver directly to check row URIs and bulk
 * update and delete.
 */
package com.galravio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** QueryData over the app's own provider (content://com.galravio.vmparty/BasicSir). */
@RunWith(RobolectricTestRunner.class)
public class QueryDataTest {
	private QueryData data;

	@Before
	public void createProviderAsTheDeviceWould() {
		// Registering under the authority lets QueryData's resolver calls reach the provider, as
		// on a device. Robolectric gives each test its own provider.
		Robolectric.setupContentProvider(DataProvider.class, "com.galravio.vmparty");
		data = new QueryData(RuntimeEnvironment.getApplication());
	}

	@Test
	public void updateKeepsOneRowPerTypeAndNameAndDropsThatTypesLogin() {
		data.insert("User", "Login", "old login");
		data.insert("Other", "Login", "kept");
		data.update("User", "alice", "a1");
		// The second update for User/alice replaces the first, so select returns only "a2". The
		// User Login row is gone, while Other's Login row stays.
		data.update("User", "alice", "a2");

		assertEquals(Arrays.asList("a2"), data.select("User"));
		assertFalse(data.select("User", "Login"));
		assertEquals("kept", data.selectLast("Other", "Login"));
	}

	@Test
	public void selectListsAllOfATypeInTheOrderWritten() {
		data.insert("User", "alice", "a");
		// A Group row between the User rows shows that select filters by type and keeps insertion
		// order.
		data.insert("Group", "g", "not a user");
		data.insert("User", "bob", "b");
		data.insert("User", "carol", "c");

		assertEquals(Arrays.asList("a", "b", "c"), data.select("User"));
	}

	@Test
	public void selectLastTakesTheLastMatchingRowOrNull() {
		data.insert("User", "LastPostion", "first");
		data.insert("User", "LastPostion", "second");

		assertEquals("second", data.selectLast("User", "LastPostion"));
		// A name with no row gives null rather than an exception.
		assertNull(data.selectLast("User", "nobody"));
	}

	@Test
	public void deletePositionRemovesOnlyLastPosition() {
		data.insert("User", "LastPostion", "22.5,113.9");
		data.insert("User", "alice", "a");
		data.insert("Other", "LastPostion", "other's");

		// Only the row whose type and name both match is removed; the test's asserts check a
		// same-named row of another type and another name of the same type.
		data.deletePosition("User", "LastPostion");

		assertNull(data.selectLast("User", "LastPostion"));
		assertEquals("a", data.selectLast("User", "alice"));
		assertEquals("other's", data.selectLast("Other", "LastPostion"));
	}

	@Test
	public void rowUrisReachTheirRowAndUpdateOnlyUpdates() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		data.insert("User", "alice", "a");
		ContentValues bob = new ContentValues();
		bob.put("type", "User");
		bob.put("name", "bob");
		bob.put("content", "b");
		// Inserting through the resolver returns the new row's URI, which later calls use.
		Uri row = resolver.insert(DataProvider.uri, bob);

		// The selection matches both User rows, yet one row comes back, so the row URI narrows the
		// query to bob's row.
		try (Cursor cursor = resolver.query(row, new String[] { "content" }, "type=? or name=?", new String[] { "User", "x" }, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("b", cursor.getString(0));
		}
		ContentValues content = new ContentValues();
		content.put("content", "c");
		// Update on the table URI with no selection touches every row: both User rows, so 2.
		assertEquals(2, resolver.update(DataProvider.uri, content, null, null));
		assertEquals(Arrays.asList("c", "c"), data.select("User"));
		assertEquals(1, resolver.delete(row, "name=?", new String[] { "bob" }));
		assertEquals(Arrays.asList("c"), data.select("User"));
	}
}
