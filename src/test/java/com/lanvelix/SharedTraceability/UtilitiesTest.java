/*
 * Checks Utilities.GetID: plain text comes back unchanged, the trimmed ID element comes back from
 * XML, and XML with an unclosed ID gives N/A.
 */
package com.lanvelix.SharedTraceability;

import static org.junit.Assert.assertEquals;

import com.lanvelix.common.Utilities;

import org.junit.Test;

public class UtilitiesTest extends AppTest {
	@Test
	public void scanResultIdFromTextOrXml() {
		assertEquals("LOT-1001", Utilities.GetID("LOT-1001"));
		assertEquals("LOT-7", Utilities.GetID("<?xml version=\"1.0\"?><item><ID> LOT-7 </ID><name>x</name></item>"));
		assertEquals("N/A", Utilities.GetID("<?xml version=\"1.0\"?><item><ID>LOT-7</item>"));
	}
}
