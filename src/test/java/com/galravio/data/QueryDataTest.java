package com.galravio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
		Robolectric.setupContentProvider(DataProvider.class, "com.galravio.vmparty");
		data = new QueryData(RuntimeEnvironment.getApplication());
	}

	@Test
	public void updateKeepsOneRowPerTypeAndNameAndDropsThatTypesLogin() {
		data.insert("User", "Login", "old login");
		data.insert("Other", "Login", "kept");
		data.update("User", "alice", "a1");
		data.update("User", "alice", "a2");

		assertEquals(Arrays.asList("a2"), data.select("User"));
		assertFalse(data.select("User", "Login"));
		assertEquals("kept", data.select2("Other", "Login"));
	}

	@Test
	public void selectListsAllOfATypeInTheOrderWritten() {
		data.insert("User", "alice", "a");
		data.insert("Group", "g", "not a user");
		data.insert("User", "bob", "b");
		data.insert("User", "carol", "c");

		assertEquals(Arrays.asList("a", "b", "c"), data.select("User"));
	}

	@Test
	public void select2TakesTheLastMatchingRowOrNull() {
		data.insert("User", "LastPostion", "first");
		data.insert("User", "LastPostion", "second");

		assertEquals("second", data.select2("User", "LastPostion"));
		assertNull(data.select2("User", "nobody"));
	}

	@Test
	public void deletePositionRemovesOnlyLastPosition() {
		data.insert("User", "LastPostion", "22.5,113.9");
		data.insert("User", "alice", "a");
		data.insert("Other", "LastPostion", "other's");

		data.deletePosition("User", "LastPostion");

		assertNull(data.select2("User", "LastPostion"));
		assertEquals("a", data.select2("User", "alice"));
		assertEquals("other's", data.select2("Other", "LastPostion"));
	}
}
