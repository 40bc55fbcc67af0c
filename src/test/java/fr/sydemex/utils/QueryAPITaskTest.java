/*
 * Checks that QueryAPITask.removeElement deletes each table whose class contains the given word or
 * whose id matches, along with every table nested inside it, and keeps the other markup.
 */
package fr.sydemex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryAPITaskTest {

	@Test
	public void removeElementTakesNestedTablesWithTheirParent() {
		String html = "<p>a</p><table class=\"infobox vcard\"><tr><td><table><tr><td>in</td></tr></table>"
				+ "<table class=\"x\"></table></td></tr></table><p>b</p><table class=\"wide\"><tr><td>kept</td></tr></table>";
		assertEquals("<p>a</p><p>b</p><table class=\"wide\"><tr><td>kept</td></tr></table>",
				QueryAPITask.removeElement(html, "table", null, "infobox"));
		assertEquals("<p>a</p><p>b</p>",
				QueryAPITask.removeElement("<p>a</p><table id=\"toc\"><tr><td>1</td></tr></table><p>b</p><table id=\"toc\"></table>", "table", "toc", null));
		// A matched table that is never closed makes the whole result null.
		assertNull(QueryAPITask.removeElement("<table class=\"navbox\"><table></table>", "table", null, "navbox"));
	}
}
