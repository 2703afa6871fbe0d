/*
 * Drives the fuel-log MIDlet from start to exit inside a headless MicroEmulator, sending the same
 * command/displayable pairs the handset would and reading back the screen it leaves current. Each
 * test starts from an empty emulator home, so it sees no records or files from earlier tests. The
 * helpers build on each other: openNewFill types into the fill form, refuel also confirms it, and
 * rows opens the refuel list and reads its strings. restart exits and starts again without wiping
 * the home, so it checks what the MIDlet stored. CSV files for import and export are placed under
 * the emulated file system and compared byte for byte.
 */
package MiviFen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet inside MicroEmulator, delivering each choice as the handset does. */
public class FuelCalcMidletTest {
	/**
	 * Emulator home holding the emulated file system; the tests wipe it, create folders in it and
	 * read exported files from it.
	 */
	static final File EMULATOR = new File(System.getProperty("user.home"), ".microemulator");
	/**
	 * Folder the import reads fillings.csv from and the first place the export writes to; a test
	 * that removes it gets the export error screen.
	 */
	static final File OTHER = new File(EMULATOR, "filesystem/c:/other");
	/**
	 * Header line of the CSV, expected first on export and written first on import.
	 */
	static final String HEADER = "пробег;дата;литры;цена;примечание";
	FuelCalcMidlet midlet;

	static FuelCalcMidlet startMidlet() {
		// File-based record storage plus the file-system implementation let export, import and
		// restart touch real files; the running MIDlet is then taken from the bridge.
		Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system", "MiviFen.FuelCalcMidlet"});
		return (FuelCalcMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Depth first, so a folder is already empty when its own delete runs; listFiles gives null for
	 * a plain file or missing path, which ends the recursion, and the delete results are ignored.
	 */
	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	@Before
	public void start() {
		// Wiping before starting means no test sees records or files left by another.
		deleteTree(EMULATOR);
		OTHER.mkdirs();
		midlet = startMidlet();
	}

	@After
	public void exit() {
		// Leaving through the exit command, as the handset would, rather than just dropping the
		// MIDlet.
		midlet.commandAction(midlet.getExitCommand(), midlet.getStrExit());
	}

	Displayable shown() throws InterruptedException {
		// Waits 300 ms before reading the current screen, so a switch asked for by the last
		// command has had time to take effect.
		Thread.sleep(300);
		return Display.getDisplay(midlet).getCurrent();
	}

	String alertText() throws InterruptedException {
		return ((Alert) shown()).getString();
	}

	void type(TextField field, String text) {
		field.setString(text);
		// setString alone raises no event, so the listener is called by hand; that is what makes
		// the form recompute linked fields.
		midlet.itemStateChanged(field);
	}

	static Date march(int day) {
		// Every fill date falls in the same month; only the day changes, which keeps list labels
		// and periods predictable.
		return new GregorianCalendar(2009, Calendar.MARCH, day).getTime();
	}

	void openNewFill(String odometer, int day, String liters, String price) {
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrNewFill());
		midlet.getDtFillDate().setDate(march(day));
		type(midlet.getTxtOdometer(), odometer);
		type(midlet.getTxtLiters(), liters);
		type(midlet.getTxtPrice(), price);
	}

	void refuel(String odometer, int day, String liters, String price) {
		openNewFill(odometer, day, liters, price);
		// OK on the fill form either stores the entry and returns to the main form, or leaves an
		// error alert current.
		midlet.commandAction(midlet.getCmdOk(), midlet.getFormFillEdit());
	}

	void threeRefuels() {
		refuel("10000", 1, "40", "20");
		// 500 km after the first fill, then 600 km more: 1100 km in all over 20 days, the numbers
		// the statistics test checks.
		refuel("10500", 11, "35.5", "21");
		refuel("11100", 21, "30", "22");
	}

	String[] rows() throws InterruptedException {
		// Opening the list rebuilds it from the stored entries, so the strings read back reflect
		// what was saved.
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrRefuelList());
		List list = (List) shown();
		String[] rows = new String[list.size()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = list.getString(i);
		return rows;
	}

	void restart() throws InterruptedException {
		// Exits through the command, waits, and starts again without wiping the home, so only what
		// the MIDlet saved survives.
		exit();
		Thread.sleep(300);
		midlet = startMidlet();
	}

	static byte[] csv(String byteOrderMark, String... lines) throws Exception {
		// The mark goes before the first line, lines are joined with CRLF and there is no trailing
		// line break; passing an empty mark gives a file the import rejects.
		return (byteOrderMark + String.join("\r\n", lines)).getBytes("UTF-16BE");
	}

	void writeCsv(String... lines) throws Exception {
		Files.write(new File(OTHER, "fillings.csv").toPath(), csv("\uFEFF", lines));
	}

	void importCsv() {
		midlet.commandAction(midlet.getCmdOk(), midlet.getStrImport());
	}

	@Test
	public void startShowsMainForm() throws Exception {
		Displayable main = shown();
		assertEquals("Расход топлива", main.getTitle());
		assertEquals(5, midlet.getFormMain().size());
	}

	@Test
	public void newRefuelComputesSumAndIsListed() throws Exception {
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrNewFill());
		assertEquals("новая заправка:", shown().getTitle());
		assertEquals(6, midlet.getFormFillEdit().size());
		openNewFill("10000", 1, "40", "20");
		// 40 liters at 20 gives 800.0, and the sum field is then locked against editing.
		assertEquals("800.0", midlet.getTxtSumm().getString());
		assertTrue((midlet.getTxtSumm().getConstraints() & TextField.UNEDITABLE) != 0);
		midlet.commandAction(midlet.getCmdOk(), midlet.getFormFillEdit());
		assertEquals("Расход топлива", shown().getTitle());
		assertArrayEquals(new String[] {"01.03.09 10000"}, rows());
	}

	@Test
	public void litersAndSumFillEachOther() {
		openNewFill("10000", 1, "35.67", "42.64");
		// 35.67 times 42.64 is 1520.9688, shown as 1520.96, with the digits past two decimals
		// dropped.
		assertEquals("1520.96", midlet.getTxtSumm().getString());
		type(midlet.getTxtLiters(), "");
		// Clearing liters unlocks the sum, and typing a sum then fills liters: 1000 / 42.64 is
		// 23.45, shown as 23.4, with liters locked instead.
		assertTrue((midlet.getTxtSumm().getConstraints() & TextField.UNEDITABLE) == 0);
		type(midlet.getTxtSumm(), "1000");
		assertEquals("23.4", midlet.getTxtLiters().getString());
		assertTrue((midlet.getTxtLiters().getConstraints() & TextField.UNEDITABLE) != 0);
	}

	@Test
	public void badRefuelIsRefused() throws Exception {
		refuel("10000", 11, "40", "20");
		// Same odometer on a later day is refused; then an earlier date than the stored fill, an
		// empty liters field and a non-number price, each with its own alert, so only the first
		// fill remains.
		refuel("10000", 12, "40", "20");
		assertEquals("Пробег неверный!", alertText());
		refuel("10500", 10, "40", "20");
		assertEquals("Неверная дата!", alertText());
		refuel("10500", 12, "", "20");
		assertEquals("Ошибка данных!", alertText());
		refuel("10500", 12, "40", "-");
		assertEquals("Ошибка данных!", alertText());
		assertEquals(1, rows().length);
	}

	@Test
	public void listShowsRefuelsInOrder() throws Exception {
		threeRefuels();
		assertArrayEquals(new String[] {"01.03.09 10000", "11.03.09 10500", "21.03.09 11100"}, rows());
	}

	@Test
	public void detailsShowConsumptionSinceThePrevious() throws Exception {
		refuel("10000", 1, "40", "20");
		refuel("10500", 11, "35.6", "21");
		List list = midlet.getLstRefuels();
		rows();
		list.setSelectedIndex(0, true);
		midlet.commandAction(midlet.getCmdOpen(), list);
		// The first fill has no previous one, so it shows no consumption line.
		assertEquals("", midlet.getStrLocalStat().getText());
		list.setSelectedIndex(1, true);
		midlet.commandAction(midlet.getCmdOpen(), list);
		assertEquals(midlet.getFormDispRefuel(), shown());
		assertEquals("11.03.09 10500", midlet.getStrDateOdometer().getText());
		assertEquals("35.6*21.0=747.6", midlet.getStrPriceLiters().getText());
		// 500 km between the fills, and the later fill's 35.6 liters over those 500 km gives 7.12
		// per 100 km.
		assertEquals("500км, 7.12 л/100км", midlet.getStrLocalStat().getText());
	}

	@Test
	public void deleteLastAfterConfirmation() throws Exception {
		refuel("10000", 1, "40", "20");
		refuel("10500", 11, "40", "21");
		rows();
		midlet.commandAction(midlet.getCmdDelItem(), midlet.getLstRefuels());
		assertEquals("Подтверждение", shown().getTitle());
		// Cancel goes back to the list with both fills kept; only OK on the confirmation deletes
		// the last one.
		midlet.commandAction(midlet.getCmdCancel(), midlet.getFormAlertDelItem());
		assertEquals(2, ((List) shown()).size());
		midlet.commandAction(midlet.getCmdDelItem(), midlet.getLstRefuels());
		midlet.commandAction(midlet.getCmdOk(), midlet.getFormAlertDelItem());
		assertArrayEquals(new String[] {"01.03.09 10000"}, rows());
	}

	@Test
	public void statisticsOverAllRefuels() throws Exception {
		threeRefuels();
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrStatistic());
		assertEquals("статистика", shown().getTitle());
		assertEquals("1100", midlet.getStrTotalRun().getText());
		assertEquals("01.03.09-21.03.09", midlet.getStrTotalPeriod().getText());
		// Liters and cost cover the first two fills only: 40 + 35.5 = 75.5 liters and 800 + 745.5
		// = 1545.5, against 1100 km in total.
		assertEquals("75.5", midlet.getStrTotalLiter().getText());
		assertEquals("1545.5", midlet.getStrTotalCost().getText());
		// 75.5 / 1100 * 100 gives 6.86; 1545.5 / 75.5 gives 20.47; 1545.5 / 1100 gives 1.405,
		// shown as 1.4; 1100 km over 20 days gives 55.0.
		assertEquals("6.86", midlet.getStrTotalConsumption().getText());
		assertEquals("20.47", midlet.getStrTotalOneLiterPrice().getText());
		assertEquals("1.4", midlet.getStrTotalOneKmPrice().getText());
		assertEquals("55.0", midlet.getStrTotalKmPerDay().getText());
	}

	@Test
	public void deleteAllAfterConfirmation() throws Exception {
		refuel("10000", 1, "40", "20");
		// Restarting first means the delete acts on entries loaded from storage, not only on ones
		// added in this run.
		restart();
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrOptDeleteAll());
		assertEquals(midlet.getFormAlert(), shown());
		midlet.commandAction(midlet.getCmdOk(), midlet.getFormAlert());
		assertEquals("настройки", shown().getTitle());
		// Deleting all removes every record store, not just their contents.
		assertNull(RecordStore.listRecordStores());
		assertEquals(0, rows().length);
	}

	@Test
	public void exportWritesUtf16Csv() throws Exception {
		deleteTree(OTHER);
		midlet.commandAction(midlet.getCmdOk(), midlet.getStrExport());
		assertEquals("Ошибка:", shown().getTitle());
		OTHER.mkdirs();
		refuel("10000", 1, "40", "20");
		refuel("10500", 11, "35.6", "21");
		midlet.commandAction(midlet.getCmdOk(), midlet.getStrExport());
		assertEquals("Сохранено в файл:file:///c:/other/fillings.csv", alertText());
		assertArrayEquals(csv("\uFEFF", HEADER, "10000;01.03.09;40.0;20.0;", "10500;11.03.09;35.6;21.0;"),
				Files.readAllBytes(new File(OTHER, "fillings.csv").toPath()));
		// Once this folder exists the export goes there instead, and the message names that path.
		File card = new File(EMULATOR, "filesystem/e:/MSSEMC/Media files/other");
		card.mkdirs();
		midlet.commandAction(midlet.getCmdOk(), midlet.getStrExport());
		assertEquals("Сохранено в файл:file:///e:/MSSEMC/Media files/other/fillings.csv", alertText());
		assertTrue(new File(card, "fillings.csv").length() > 2);
	}

	@Test
	public void importAddsInOdometerOrder() throws Exception {
		refuel("10000", 1, "40", "20");
		refuel("11100", 21, "30", "22");
		// The second line has the same odometer as a stored fill and replaces it, so two lines
		// count as imported while the list grows by one.
		writeCsv(HEADER, "10500;11.03.09;35.5;21.0;mid", "11100;21.03.09;31.0;22.0;again");
		importCsv();
		assertEquals("Строк импортировано:2", alertText());
		assertArrayEquals(new String[] {"01.03.09 10000", "11.03.09 10500", "21.03.09 11100"}, rows());
		midlet.getLstRefuels().setSelectedIndex(2, true);
		midlet.commandAction(midlet.getCmdOpen(), midlet.getLstRefuels());
		assertEquals("31.0*22.0=682.0", midlet.getStrPriceLiters().getText());
	}

	@Test
	public void importRefusesBadOrMissingFile() throws Exception {
		importCsv();
		assertEquals("Не удалось найти файл fillings.csv в папках 'Прочее'", alertText());
		// Without the byte-order mark the file is refused as an unknown format and nothing is
		// added.
		Files.write(new File(OTHER, "fillings.csv").toPath(), csv("", HEADER, "10500;11.03.09;35.5;21.0;"));
		importCsv();
		assertTrue(alertText().startsWith("Неизвестный формат"));
		assertEquals(0, rows().length);
	}

	@Test
	public void aboutFromOptionsAndBack() throws Exception {
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrOptions());
		assertEquals("настройки", shown().getTitle());
		midlet.commandAction(midlet.getCmdOpen(), midlet.getStrOpAbout());
		assertEquals("О Программе", shown().getTitle());
		midlet.commandAction(midlet.getCmdBack(), midlet.getFormAbout());
		assertEquals("настройки", shown().getTitle());
		midlet.commandAction(midlet.getCmdBack(), midlet.getStrOptBack());
		assertEquals("Расход топлива", shown().getTitle());
	}

	@Test
	public void exitSavesForTheNextStart() throws Exception {
		threeRefuels();
		restart();
		assertArrayEquals(new String[] {"01.03.09 10000", "11.03.09 10500", "21.03.09 11100"}, rows());
	}

	@Test
	public void importBeforeStoredEntriesSurvivesRestart() throws Exception {
		threeRefuels();
		restart();
		// A fill dated between two stored ones must be placed in order and kept across a restart.
		writeCsv(HEADER, "10200;05.03.09;10.0;20.5;merged");
		importCsv();
		assertEquals("Строк импортировано:1", alertText());
		restart();
		assertArrayEquals(new String[] {"01.03.09 10000", "05.03.09 10200", "11.03.09 10500", "21.03.09 11100"}, rows());
	}
}
