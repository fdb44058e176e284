/*
 * Drives the Sbrf MIDlet through its screens in a headless MicroEmulator and checks what each
 * screen shows against the bundled data file. Each test gets a fresh MIDlet from start. It then
 * calls commandAction or itemStateChanged directly, with the command and displayable a user would
 * trigger. It reads the resulting screen through current, which waits for the display's event
 * queue. The search and choose helpers fill the form and pick list entries. One test instead
 * defines a second Sbrf through a class loader whose resource streams give one byte per read or
 * skip, and searches a Database built on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Each job of the MIDlet, run in MicroEmulator headless on the real Sbrf and data.dbx
 */
public class SbrfTest {
    /**
     * MIDlet that start obtains from the emulator before every test; each test drives and inspects
     * only this instance.
     */
    private Sbrf sbrf;

    @Before
    public void start() {
        // The system class loader option lets the emulator load Sbrf through the loader the test
        // itself uses, which the cast on the next line depends on.
        Headless.main(new String[] {"--usesystemclassloader", "Sbrf"});
        sbrf = (Sbrf) MIDletBridge.getCurrentMIDlet();
    }

    // The displayable made current once the display has handled all pending events
    private Displayable current() throws Exception {
        Display display = Display.getDisplay(sbrf);
        FutureTask<Displayable> task = new FutureTask<>(display::getCurrent);
        // The task joins the display's serial queue behind any screen changes still pending, and
        // get gives up with a TimeoutException after five seconds instead of hanging the test.
        display.callSerially(task);
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * Mode is the choice group index: 0 searches addresses and 1 metro stations, the order checked
     * in startShowsSearchForm; findCommand then fires as if pressed on the form.
     */
    private void search(int mode, String pattern) {
        ((ChoiceGroup) sbrf.searchForm.get(0)).setSelectedIndex(mode, true);
        ((TextField) sbrf.searchForm.get(1)).setString(pattern);
        sbrf.commandAction(sbrf.findCommand, sbrf.searchForm);
    }

    /**
     * Selects the entry whose text equals element; if none matches, chooseCommand still fires with
     * whatever the list already had selected.
     */
    private void choose(List list, String element) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(element)) {
                list.setSelectedIndex(i, true);
            }
        }
        sbrf.commandAction(sbrf.chooseCommand, list);
    }

    /**
     * Copies the list's strings in display order so whole screens can be compared with
     * assertArrayEquals.
     */
    private static String[] elements(List list) {
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.getString(i);
        }
        return result;
    }

    /**
     * Reaches the detail form of one ATM the way a user would: metro search, station, then
     * address.
     */
    private void showKomsomolskaya() {
        search(1, "ская");
        choose(sbrf.stationList, "Комсомольская");
        choose(sbrf.resultList, "Комсомольская пл., 3");
    }

    @Test
    public void startShowsSearchForm() throws Exception {
        assertSame(sbrf.searchForm, current());
        assertEquals("Банкомат", sbrf.searchForm.getTitle());
        ChoiceGroup searchBy = (ChoiceGroup) sbrf.searchForm.get(0);
        assertEquals("Поиск по адресу", searchBy.getString(0));
        assertEquals("Поиск по метро", searchBy.getString(1));
        assertEquals("адрес", sbrf.searchForm.get(1).getLabel());
    }

    @Test
    public void switchingSearchModeRelabelsTextField() {
        ChoiceGroup searchBy = (ChoiceGroup) sbrf.searchForm.get(0);
        searchBy.setSelectedIndex(1, true);
        sbrf.itemStateChanged(searchBy);
        assertEquals("метро", sbrf.searchForm.get(1).getLabel());
        searchBy.setSelectedIndex(0, true);
        sbrf.itemStateChanged(searchBy);
        assertEquals("адрес", sbrf.searchForm.get(1).getLabel());
    }

    @Test
    public void searchByAddress() throws Exception {
        // An empty pattern brings up an Alert instead of searching, and the result list stays
        // empty.
        search(0, "");
        Displayable warning = current();
        assertTrue(warning instanceof Alert);
        assertEquals("Введите информацию для поиска", ((Alert) warning).getString());
        assertEquals(0, sbrf.resultList.size());

        search(0, "Арбат");
        assertSame(sbrf.resultList, current());
        // The title counts the matches, here the two addresses containing Арбат.
        assertEquals("Найдено: 2", sbrf.resultList.getTitle());
        assertArrayEquals(new String[] {"ул. Арбат, 35", "ул. Новый Арбат, 11"}, elements(sbrf.resultList));
    }

    @Test
    public void searchByMetroThenAtmsAtStation() throws Exception {
        search(1, "ская");
        assertSame(sbrf.stationList, current());
        assertEquals("Станции метро", sbrf.stationList.getTitle());
        // Stations keep the data file's order rather than being sorted, so Смоленская precedes
        // Арбатская.
        assertArrayEquals(new String[] {"Смоленская", "Арбатская", "Комсомольская"}, elements(sbrf.stationList));

        choose(sbrf.stationList, "Комсомольская");
        assertSame(sbrf.resultList, current());
        assertEquals("Найдено: 2", sbrf.resultList.getTitle());
        assertArrayEquals(new String[] {"Комсомольская пл., 3", "Комсомольская пл., 5"}, elements(sbrf.resultList));
    }

    @Test
    public void detailsOfAtm() throws Exception {
        showKomsomolskaya();
        assertSame(sbrf.detailForm, current());
        String[] expected = {"Комсомольская", "круглосуточно", "Комсомольская пл., 3",
            "Ярославский вокзал", "7813, Красносельское отделение", "9758800"};
        // Items alternate label and value, so values sit at odd indexes: i = 0 reads item 1, and i
        // = 5 reads item 11, the number 9758800.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((StringItem) sbrf.detailForm.get(2 * i + 1)).getText());
        }

        // "ул. Русаковская, 3" is contained in "ул. Русаковская, 31", which comes first
        sbrf.commandAction(sbrf.backCommand, sbrf.detailForm);
        // Each back steps one screen up, so the search form is current again before the address
        // search.
        sbrf.commandAction(sbrf.backCommand, sbrf.resultList);
        sbrf.commandAction(sbrf.backCommand, sbrf.stationList);
        search(0, "Русаковская");
        choose(sbrf.resultList, "ул. Русаковская, 3");
        // Item 7 is the fourth value; it must belong to the address chosen, not to the longer one
        // that also contains it.
        assertEquals("Торговый центр", ((StringItem) sbrf.detailForm.get(7)).getText());
        sbrf.commandAction(sbrf.backCommand, sbrf.detailForm);
        sbrf.commandAction(sbrf.backCommand, sbrf.resultList);
        // The same address reached through its station must open the same details as the address
        // search.
        search(1, "Сокол");
        choose(sbrf.stationList, "Сокольники");
        choose(sbrf.resultList, "ул. Русаковская, 3");
        assertEquals("Торговый центр", ((StringItem) sbrf.detailForm.get(7)).getText());
    }

    // A phone's resource stream may read and skip fewer bytes than asked
    @Test
    public void databaseReadsStreamGivingOneByteAtATime() throws Exception {
        // Defines its own Sbrf from the parent's class file, so resource lookups made through that
        // class reach the getResourceAsStream override; every other class comes from the parent.
        ClassLoader oneByte = new ClassLoader(getClass().getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("Sbrf")) {
                    return super.loadClass(name, resolve);
                }
                try {
                    byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("Sbrf.class").toURI()));
                    return defineClass(name, code, 0, code.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping len at one makes each read return at most one byte, so a reader
                        // that assumes a full buffer gets truncated data.
                        return super.read(b, off, Math.min(len, 1));
                    }

                    public long skip(long n) throws IOException {
                        // Likewise each skip advances at most one byte, so only a caller that
                        // loops on the returned count reaches its offset.
                        return super.skip(Math.min(n, 1));
                    }
                };
            }
        };
        // The Database gets the Sbrf instance made by the one-byte loader and must still return
        // the same two addresses that the metro search shows for this station.
        Database database = new Database((MIDlet) oneByte.loadClass("Sbrf").getDeclaredConstructor().newInstance(), "/data.dbx");
        assertArrayEquals(new String[] {"Комсомольская пл., 3", "Комсомольская пл., 5"}, database.search(0, 3, "Комсомольская"));
    }

    @Test
    public void backReturnsThroughScreensAndEmptiesLists() throws Exception {
        showKomsomolskaya();
        sbrf.commandAction(sbrf.backCommand, sbrf.detailForm);
        assertSame(sbrf.resultList, current());
        sbrf.commandAction(sbrf.backCommand, sbrf.resultList);
        assertSame(sbrf.stationList, current());
        sbrf.commandAction(sbrf.backCommand, sbrf.stationList);
        assertSame(sbrf.searchForm, current());

        // Searches after going back show only fresh results: Сокольники alone, with nothing left
        // from the earlier "ская" search.
        search(1, "Сокол");
        assertArrayEquals(new String[] {"Сокольники"}, elements(sbrf.stationList));
        sbrf.commandAction(sbrf.backCommand, sbrf.stationList);

        search(0, "Арбат");
        assertEquals(2, sbrf.resultList.size());
        // A result list reached by address search goes back straight to the search form, skipping
        // the station list.
        sbrf.commandAction(sbrf.backCommand, sbrf.resultList);
        assertSame(sbrf.searchForm, current());
    }

    @Test
    public void exitDestroysMidlet() {
        assertNotNull(MIDletBridge.getMIDletContext(sbrf));
        // exitCommand destroys the MIDlet, after which the bridge holds no context for it.
        sbrf.commandAction(sbrf.exitCommand, sbrf.searchForm);
        assertNull(MIDletBridge.getMIDletContext(sbrf));
    }

    @Test
    public void searchIgnoresCaseOfCyrillic() throws Exception {
        // Lower case input still matches Тверская, so case is ignored for Cyrillic letters as
        // well.
        search(0, "тверская");
        assertArrayEquals(new String[] {"ул. Тверская, 13"}, elements(sbrf.resultList));
        sbrf.commandAction(sbrf.backCommand, sbrf.resultList);

        search(1, "охотный ряд");
        assertArrayEquals(new String[] {"Охотный Ряд"}, elements(sbrf.stationList));
    }
}
