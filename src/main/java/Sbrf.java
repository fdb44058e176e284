/*
 * Runs a MIDP application that looks up Database entries by address or by metro station and shows
 * one entry's details. startApp cuts icons from a sprite sheet, opens the database and builds four
 * screens: a search form, a station list, a result list and a detail form. commandAction moves
 * between them, and the station list's size serves as the mode flag: it is empty after an address
 * search and filled after a station search. Details are found by rerunning the search that filled
 * the result list with resultField -1 and using the selected list position as an index into the
 * returned record numbers.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/*
 * Sbrf.java
 * The main class of the application
 */

public class Sbrf extends MIDlet implements CommandListener, ItemStateListener {
    
    // Commands
    public Command backCommand = new Command("Назад", Command.EXIT, 1);
    public Command exitCommand = new Command("Выход", Command.OK, 1);
    public Command findCommand = new Command("Найти", Command.OK, 1);
    public Command chooseCommand = new Command("Выбрать", Command.OK, 1);
    
    public Form searchForm, detailForm;
    public List resultList, stationList;

    public Database database; 
    /**
     * Tiles cut from icons.png, with icon.png stored in the extra last slot; the screens use
     * indexes 0 to 5, so the sheet needs at least six tiles.
     */
    public static Image[] icons;
    
    public void startApp() {
        
        // Loading icons
        try {
            Image buffer = Image.createImage("/icons.png");
            // Each tile is 16 pixels wide, so a 96-pixel sheet gives 6 tiles and an array of 7.
            icons = new Image[(buffer.getWidth() >> 4) + 1];
            icons[buffer.getWidth() >> 4] = Image.createImage("/icon.png");
            for (int i = 0; i < (buffer.getWidth() >> 4); i++) {
                Image temp;
                try {
                    // Trying to create direct graphics
                    Class.forName("com.nokia.mid.ui.DirectUtils");
                    temp = DirectUtils.createImage(16, 16, 0x00000000);
                }
                catch (ClassNotFoundException e) {
                    // The creation of direct graphics is failed
                    temp = Image.createImage(16, 16);
                }
                Graphics g = temp.getGraphics();
                // Drawing the sheet at x = -16*i puts tile i at the origin of the 16x16 image; for
                // i = 2 the sheet starts at -32.
                g.drawImage(buffer, -i << 4, 0, Graphics.TOP | Graphics.LEFT);
                icons[i] = Image.createImage(temp);
            }
        }
        catch (IOException e) {}

        // Loading database
        database = new Database(this, "/data.dbx");

        // Creation of form 'searchForm'
        searchForm = new Form("Банкомат");
        // commandAction and itemStateChanged read searchForm items by position, so the order must
        // stay: the choice group first, the text field second.
        ChoiceGroup cgSearchBy = new ChoiceGroup(null, Choice.EXCLUSIVE);
        cgSearchBy.append("Поиск по адресу", icons[0]);
        cgSearchBy.append("Поиск по метро", icons[1]);
        searchForm.append(cgSearchBy);
        TextField tfSearchPattern = new TextField("адрес", null, 50, TextField.ANY);
        searchForm.append(tfSearchPattern);
        searchForm.setItemStateListener(this);

        searchForm.addCommand(findCommand);
        searchForm.addCommand(exitCommand);
        searchForm.setCommandListener(this);
        
        // Creation of form 'detailForm'
        detailForm = new Form("Банкомат");
        StringItem tempItem;
        ImageItem tempImageItem;
        // detailForm alternates label ImageItems with empty StringItems, so the values sit at
        // positions 1, 3, 5, 7, 9 and 11, and commandAction fills them by position.
        tempImageItem = new ImageItem(null, icons[1], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Метро");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        tempImageItem = new ImageItem(null, icons[2], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Режим работы");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        tempImageItem = new ImageItem(null, icons[0], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Адрес");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        tempImageItem = new ImageItem(null, icons[3], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Место установки");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        tempImageItem = new ImageItem(null, icons[5], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Обслуживает");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        tempImageItem = new ImageItem(null, icons[4], ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_BEFORE, "Телефон");
        detailForm.append(tempImageItem);
        tempItem = new StringItem(null, null);
        detailForm.append(tempItem);

        detailForm.addCommand(backCommand);
        detailForm.setCommandListener(this);
        
        // Creation of list 'resultList'
        resultList = new List(null, Choice.IMPLICIT);
        resultList.addCommand(backCommand);
        resultList.setCommandListener(this);

        // Creation of list 'stationList'
        stationList = new List("Станции метро", Choice.IMPLICIT);
        stationList.addCommand(backCommand);
        stationList.setCommandListener(this);

        // Displaing form 'searchForm'
        Display.getDisplay(this).setCurrent(searchForm);
    }

    public void pauseApp() { }
    
    public void destroyApp(boolean unconditional) { }
    
    /**
     * Relabels the text field to match the chosen search mode; only changes to the choice group
     * are acted on.
     */
    public void itemStateChanged(Item item) {
        if (item == searchForm.get(0)) {
            if (((ChoiceGroup)searchForm.get(0)).getSelectedIndex() == 0) {
                ((TextField)searchForm.get(1)).setLabel("адрес");
            }
            else {
                ((TextField)searchForm.get(1)).setLabel("метро");
            }
        }
    }
    
    public void commandAction(Command command, Displayable displayable) {
        // Search by pattern from form 'searchForm'
        if (command == findCommand && displayable == searchForm) {
            // An empty pattern shows a warning Alert; with setCurrent(Alert) alone, the search
            // form comes back when the alert is dismissed.
            if (((TextField)searchForm.get(1)).getString().length() == 0) {
                Display.getDisplay(this).setCurrent(new Alert(null, "Введите информацию для поиска", null, AlertType.WARNING));
                return;
            }
            
            if (((ChoiceGroup)searchForm.get(0)).getSelectedIndex() == 0) {
                // Address search: matches field 0 and lists the matched field 0 strings
                // themselves.
                String[] elements = (String[])database.search(0, 0, ((TextField)searchForm.get(1)).getString());
                for (int i = 0; i < elements.length; i++) {
                    resultList.append(elements[i], icons[0]);
                }
                // chooseCommand is only offered when the list has something to choose.
                if (resultList.size() > 0) {
                    resultList.addCommand(chooseCommand);
                }
                else {
                    resultList.removeCommand(chooseCommand);
                }
                resultList.setTitle("Найдено: " + resultList.size());
                Display.getDisplay(this).setCurrent(resultList);
            }
            else {
                // Station search: matches field 3 and gets each matching record's field 3 string;
                // the linear scan below skips names already appended, since many records can name
                // the same station.
                String[] elements = (String[])database.search(3, 3, ((TextField)searchForm.get(1)).getString());
                for (int i = 0; i < elements.length; i++) {
                    int j = 0;
                    while (j < stationList.size() && elements[i].compareTo(stationList.getString(j)) != 0) j++;
                    if (j == stationList.size()) {
                        stationList.append(elements[i], icons[1]);
                    }
                }
                if (stationList.size() > 0) {
                    stationList.addCommand(chooseCommand);
                }
                else {
                    stationList.removeCommand(chooseCommand);
                }
                Display.getDisplay(this).setCurrent(stationList);
            }
        }
        
        // Search by metro station from form 'stationList'
        if (command == chooseCommand && displayable == stationList) {
            while (resultList.size() > 0) {
                resultList.delete(0);
            }
            // The chosen station name becomes the pattern for a substring search on field 3, and
            // each matching record's field 0 string is listed.
            String[] elements = (String[])database.search(0, 3, stationList.getString(stationList.getSelectedIndex()));
            for (int i = 0; i < elements.length; i++) {
                resultList.append(elements[i], icons[0]);
            }
            if (resultList.size() > 0) {
                resultList.addCommand(chooseCommand);
            }
            resultList.setTitle("Найдено: " + resultList.size());
            Display.getDisplay(this).setCurrent(resultList);
        }
        
        // Display search results from form 'resultList' in form 'detailForm'
        if (command == chooseCommand && displayable == resultList) {
            // Reruns the search that filled resultList, this time asking for record numbers; both
            // calls scan records in the same order with the same pattern, so list position n
            // matches result[n]. The pattern comes from the text field or from the selected
            // station, depending on whether stationList is empty.
            Short[] result = (Short[])(stationList.size() == 0 ? database.search(-1, 0, ((TextField)searchForm.get(1)).getString()) : database.search(-1, 3, stationList.getString(stationList.getSelectedIndex())));
            int record = result[resultList.getSelectedIndex()].shortValue();
            ((StringItem)detailForm.get(1)).setText(database.getString(3, record));
            ((StringItem)detailForm.get(3)).setText(database.getString(2, record));
            ((StringItem)detailForm.get(5)).setText(database.getString(0, record));
            ((StringItem)detailForm.get(7)).setText(database.getString(1, record));
            ((StringItem)detailForm.get(9)).setText((database.getIndex(4, record) & 0xFFFF) + ", " + database.getString(5, record));
            ((StringItem)detailForm.get(11)).setText(Integer.toString(((database.getIndex(6, record) & 0xFFFF) << 16) + (database.getIndex(7, record) & 0xFFFF)));
            Display.getDisplay(this).setCurrent(detailForm);
        }
        
        // Back from form 'detailForm'
        if (command == backCommand && displayable == detailForm) {
            // resultList still holds the list the detail came from.
            Display.getDisplay(this).setCurrent(resultList);
        }
        
        // Back from form 'stationList'
        if (command == backCommand && displayable == stationList) {
            Display.getDisplay(this).setCurrent(searchForm);
            // Clearing stationList after leaving it resets the mode flag to address search.
            while (stationList.size() > 0) {
                stationList.delete(0);
            }
        }
        
        // Back from form 'resultList'
        if (command == backCommand && displayable == resultList) {
            // A non-empty stationList means resultList came from a station choice, so Back returns
            // there; otherwise it returns to the search form.
            if (stationList.size() == 0) {
                Display.getDisplay(this).setCurrent(searchForm);
            }
            else {
                Display.getDisplay(this).setCurrent(stationList);
            }
            // Emptying resultList lets the next search start from an empty list.
            while (resultList.size() > 0) {
                resultList.delete(0);
            }
        }
        
        // Quit
        if (command == exitCommand) {
            // notifyDestroyed ends the MIDlet without a call to destroyApp, which is empty here.
            notifyDestroyed();
        }
    }
}
