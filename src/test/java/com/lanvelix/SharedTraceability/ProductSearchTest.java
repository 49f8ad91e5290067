/*
 * Covers product search from the scan menu. Results come back as one RadioGroup inside
 * ProductSearch_Layout, with each option listing the item ID and name. Tapping an option finishes
 * the search, and the menu, once back in front, shows the picked item and stores its quantity.
 * search types the keywords, clicks, and waits until pDialog is cleared. A third test runs
 * MultiRecordHandler directly on indented XML.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;

public class ProductSearchTest extends AppTest {

	static void search(ProductSearch s, String keywords) {
		type(s, R.id.ProductSearch_Keywords, keywords);
		click(s, R.id.ProductSearch_Button);
		await(() -> s.pDialog == null);
	}

	@Test
	public void pickedSearchResultIsShownOnTheMenu() {
		ActivityController<ScanMenu3> menu = login("alice@example.com", "apple-pie");
		click(menu.get(), R.id.Search3);
		// The menu is paused and stopped as it would be under another activity, so back(menu) can
		// restart and resume it later.
		leave(menu);
		ProductSearch s = next(menu.get(), ProductSearch.class).get();
		search(s, "crate");
		RadioGroup rg = (RadioGroup) ((LinearLayout) s.findViewById(R.id.ProductSearch_Layout)).getChildAt(0);
		assertEquals("Item ID: LOT-1001\nItem Name: Gala apples crate\nItem ID: LOT-1002\nItem Name: Pear crate\n", texts(rg));

		// A second search replaces the earlier RadioGroup instead of adding another one, so the
		// layout still has a single child.
		search(s, "pear");
		rg = (RadioGroup) ((LinearLayout) s.findViewById(R.id.ProductSearch_Layout)).getChildAt(0);
		assertEquals(1, ((LinearLayout) s.findViewById(R.id.ProductSearch_Layout)).getChildCount());
		assertEquals("Item ID: LOT-1002\nItem Name: Pear crate\n", texts(rg));
		rg.getChildAt(0).performClick();
		assertTrue(s.isFinishing());
		back(menu);
		assertTrue(texts(menu.get().findViewById(R.id.mainLayout3)).contains("LOT-1002\nITEM DESCRIPTION: \nPear crate"));
		assertEquals("25", prefs().getString("productQty", ""));
	}

	@Test
	public void strippedKeywordsAndServerErrorGiveAlerts() {
		ProductSearch s = start(ProductSearch.class, null).get();
		// Keywords made only of quote, angle-bracket, ampersand and apostrophe characters count as
		// empty.
		search(s, "\"<>&'");
		assertEquals("Please, enter keywords to search for an item.", alert());
		prefs().edit().putString("account_id", "NO-SUCH").commit();
		search(s, "crate");
		assertEquals("received error from server: Unknown account", alert());
	}

	@Test
	public void indentedRecordsKeepTheirValuesAsSent() throws Exception {
		MultiRecordHandler h = new MultiRecordHandler("record");
		// The whitespace between tags must not end up in the field values.
		String xml = "<root>\n  <record>\n    <productID>LOT-1</productID>\n    <productName>Pear crate</productName>\n  </record>\n</root>\n";
		new GenericParser(new ByteArrayInputStream(xml.getBytes("UTF-8")), h).parse();
		assertEquals("LOT-1", h.list.get(0).get("productID"));
		assertEquals("Pear crate", h.list.get(0).get("productName"));
	}
}
