/*
 * Checks FuelEntry's two forms: the semicolon line used by export and import, and the record kept
 * in a RecordStore. The dirty flag tells whether a parsed line was taken and whether a save went
 * through. One emulator runs for the whole class, since the record store calls need a started
 * MIDlet.
 */
package MiviFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** FuelEntry's CSV line and its record, the rules that export, import and the store rest on. */
public class FuelEntryTest {
	static FuelCalcMidlet midlet;

	@BeforeClass
	public static void startEmulator() {
		midlet = FuelCalcMidletTest.startMidlet();
	}

	@AfterClass
	public static void exitEmulator() {
		midlet.commandAction(midlet.getExitCommand(), midlet.getStrExit());
	}

	@Test
	public void csvLineBothWays() {
		FuelEntry entry = new FuelEntry("10200;05.03.09;10.5;20.25;note");
		// A parsed line starts dirty, that is, not yet saved.
		assertTrue(entry.dirty);
		assertEquals("10200;05.03.09;10.5;20.25;note", entry.toCsvLine());
		// A missing price reads as 0.0 and a missing note as empty.
		assertEquals("10200;05.03.09;10.5;0.0;", new FuelEntry("10200;05.03.09;10.5").toCsvLine());
		// without liters the line is not taken
		assertFalse(new FuelEntry("10200;05.03.09").dirty);
		// a note may hold the separator
		assertEquals("10200;05.03.09;10.5;20.25;a;b", new FuelEntry("10200;05.03.09;10.5;20.25;a;b").toCsvLine());
	}

	@Test
	public void recordSaveAndLoad() throws Exception {
		RecordStore store = RecordStore.openRecordStore("FuelEntryTest", true);
		FuelEntry saved = new FuelEntry(10200, FuelCalcMidletTest.march(5).getTime(), 10.5f, 20.25f, "заметка");
		assertTrue(saved.save(1, store));
		// An entry built with no arguments still saves, but with a zero date it later reads as not
		// loaded.
		assertTrue(new FuelEntry().save(2, store));
		FuelEntry loaded = new FuelEntry();
		assertTrue(loaded.load(1, store));
		assertEquals(saved.date, loaded.date);
		assertEquals(saved.toCsvLine(), loaded.toCsvLine());
		// a zero date, and a record that is not there, read as not loaded
		assertFalse(new FuelEntry().load(2, store));
		assertFalse(new FuelEntry().load(3, store));
		// with no date given the entry takes today's, so it loads
		assertTrue(new FuelEntry(10300, 0, 5f, 10f, "").save(3, store));
		assertTrue(new FuelEntry().load(3, store));
		store.closeRecordStore();
		// a store that refuses the record leaves the entry unsaved
		FuelEntry unsaved = new FuelEntry(10400, saved.date, 5f, 10f, "");
		// The store is already closed, so the save fails and the entry stays dirty.
		assertFalse(unsaved.save(1, store));
		assertTrue(unsaved.dirty);
		// The test store is removed so no record is left for later runs.
		RecordStore.deleteRecordStore("FuelEntryTest");
	}
}
