/*
 * Checks that ObjectArrayList behaves as a java.util.List. One test copies, converts, trims and
 * clears an empty list; the other handles null entries and duplicates with contains, remove and
 * removeAll.
 */
package ogc.gml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The list that holds an element's children and attributes answers as a java.util.List.
 */
public class ObjectArrayListTest
{
	@Test
	public void emptyListIsCopiedClearedAndTrimmed()
	{
		ObjectArrayList<String> list = new ObjectArrayList<String>();
		assertEquals(0, new ArrayList<String>(list).size());
		// Even for an empty list, toArray must return an array of the passed array's runtime type.
		assertEquals(String[].class, list.toArray(new String[0]).getClass());
		list.trim();
		list.add("a");
		list.remove(0);
		list.clear();
		assertTrue(list.isEmpty());
	}

	@Test
	public void nullsAndDuplicatesAreFoundAndRemoved()
	{
		ObjectArrayList<String> list = new ObjectArrayList<String>(Arrays.asList(null, "a", "b", "a", null));
		assertTrue(list.contains("b"));
		assertTrue(list.remove("b"));
		// removeAll returns false when nothing was removed.
		assertFalse(list.removeAll(Arrays.asList("c")));
		// Both copies of "a" go, leaving only the two nulls in their original order.
		assertTrue(list.removeAll(Arrays.asList("a")));
		assertArrayEquals(new Object[] { null, null }, list.toArray());
	}
}
