/*
 * Shows a server-supplied list of attack records one at a time, with attacker and defender facts
 * drawn side by side, and lets the player page through them. setup, the refresh item and the
 * previous-page item all send an "a=gh" request and pass the reply to parseEntries, which rebuilds
 * entries and resets count and index. paint and moveIndex read those three fields. When count is
 * at or below zero, only the title and the menu are drawn. Keys move between entries while the
 * menu is closed and drive the menu while it is open.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AttackHistoryPage implements GameScreen {

    /**
     * Records from the last successful reply, in reply order; index selects the one shown.
     */
    private AttackRecord[] entries;

    private short index;
    /**
     * Starts at -1 and is reset to -1 at the start of every parse, so a failed or error reply
     * leaves paint drawing only the title and the menu.
     */
    private short count = -1;

    private ListMenu menu = new ListMenu(new String[]{"Показать на карте", "Пред. стр.", "Обновить"});

    public final void setup(int width, int height, Vector data) {
        // A failing request or an unparsable reply is caught here and shown as a message, and
        // count then stays at or below zero.
        try {
            String request = "a=gh&s=" + Game.sessionKey + "&hid=0";
            String response = GameCanvas.request(request, "");
            parseEntries(response);
        } catch (Exception ex) {
            Game.canvas.showMessage(ex.toString());
        }
    }

    public final void paint(Graphics g, int width, int height) {
        g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
        g.fillRect(0, 0, width, height);
        int y = 2;
        g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        g.setFont(Game.font);
        String title = "История нападений";
        g.drawString(title, (width - Game.font.stringWidth(title)) / 2, y, 0);
        y += Game.rowHeight;

        // Covers both the unloaded state (-1) and a reply with no records (0), where entries would
        // be empty.
        if (count <= 0) {
            menu.paint(g, width, height);
            return;
        }

        // hour and minute are zero-padded to two digits and joined by ':'. For example, 7 and 5
        // give "07:05 ", followed by day and the abbreviation at index month.
        String s = "";
        if (entries[index].hour < 10) {
            s = s + "0";
        }
        s = s + entries[index].hour;
        s = s + ":";
        if (entries[index].minute < 10) {
            s = s + "0";
        }
        s = s + entries[index].minute;
        s = s + " ";
        s = s + entries[index].day;
        s = s + Game.monthAbbreviations[entries[index].month];
        // Centered by the width of the text without zero padding
        g.drawString(s, (width - Game.font.stringWidth(entries[index].hour + ":" + entries[index].minute + " "
                + entries[index].day + Game.monthAbbreviations[entries[index].month])) / 2, y, 0);
        y += Game.rowHeight;

        // The rows below are split into two half-width columns, and each string is centred in its
        // own half. attackerType and defenderType must be valid indexes into unitNames.
        g.drawString(Game.unitNames[entries[index].attackerType], (width / 2 - Game.font.stringWidth(Game.unitNames[entries[index].attackerType])) / 2, y, 0);
        g.drawString(Game.unitNames[entries[index].defenderType], width / 2 + (width / 2 - Game.font.stringWidth(Game.unitNames[entries[index].defenderType])) / 2, y, 0);
        y += Game.rowHeight;

        g.drawString(entries[index].attackerName, (width / 2 - Game.font.stringWidth(entries[index].attackerName)) / 2, y, 0);
        g.drawString(Game.playerName, width / 2 + (width / 2 - Game.font.stringWidth(Game.playerName)) / 2, y, 0);
        y += Game.rowHeight;

        g.drawString(entries[index].attackerCell.toDisplayString(), (width / 2 - Game.font.stringWidth(entries[index].attackerCell.toDisplayString())) / 2, y, 0);
        g.drawString(entries[index].defenderCell.toDisplayString(), width / 2 + (width / 2 - Game.font.stringWidth(entries[index].defenderCell.toDisplayString())) / 2, y, 0);
        y += Game.rowHeight;

        // The images are indexed from attackerType-1 and defenderType-1, so both must be at least
        // 1. They are centred on an assumed 40 px width, and y then moves 42 px.
        g.drawImage(Game.unitImages[entries[index].attackerType - 1], (width / 2 - 40) / 2, y, 0);
        g.drawImage(Game.unitImages[entries[index].defenderType - 1], width / 2 + (width / 2 - 40) / 2, y, 0);
        y += 42;

        s = entries[index].attackerLevel + "ур.";
        g.drawString(s, (width / 2 - Game.font.stringWidth(s)) / 2, y, 0);
        s = entries[index].defenderLevel + "ур.";
        g.drawString(s, width / 2 + (width / 2 - Game.font.stringWidth(s)) / 2, y, 0);
        y += Game.rowHeight;

        // The text and the hp icon are centred together, with 10 px reserved for the image,
        // which starts right after the text. For example, a 120 px half and 30 px text give x=40
        // and the image at 70.
        s = "-" + entries[index].attackerHpLost;
        g.drawString(s, (width / 2 - Game.font.stringWidth(s) - 10) / 2, y, 0);
        s = "-" + entries[index].defenderHpLost;
        g.drawString(s, width / 2 + (width / 2 - Game.font.stringWidth(s) - 10) / 2, y, 0);
        
        g.drawImage(Game.hpIcon, (width / 2 - Game.font.stringWidth("-" + entries[index].attackerHpLost) - 10) / 2 + Game.font.stringWidth("-" + entries[index].attackerHpLost), y + 2, 0);
        g.drawImage(Game.hpIcon, width / 2 + (width / 2 - Game.font.stringWidth("-" + entries[index].defenderHpLost) - 10) / 2 + Game.font.stringWidth("-" + entries[index].defenderHpLost), y + 2, 0);
        y += Game.rowHeight;

        s = entries[index].attackerHp + "";
        g.drawString(s, (width / 2 - Game.font.stringWidth(s) - 10) / 2, y, 0);
        s = entries[index].defenderHp + "";
        g.drawString(s, width / 2 + (width / 2 - Game.font.stringWidth(s) - 10) / 2, y, 0);
        g.drawImage(Game.hpIcon, (width / 2 - Game.font.stringWidth(entries[index].attackerHp + "") - 10) / 2 + Game.font.stringWidth(entries[index].attackerHp + ""), y + 2, 0);
        g.drawImage(Game.hpIcon, width / 2 + (width / 2 - Game.font.stringWidth(entries[index].defenderHp + "") - 10) / 2 + Game.font.stringWidth(entries[index].defenderHp + ""), y + 2, 0);

        // One-based position counter on the bottom row. For example, index 1 of 5 records reads
        // "2/5".
        g.drawString((index + 1) + "/" + count, (width - Game.font.stringWidth((index + 1) + "/" + count)) / 2, height - Game.rowHeight, 0);

        menu.paint(g, width, height);
    }

    public final void handleKey(int key) {
        if (!menu.isOpen()) {
            // Keys 1 and 2 step back, keys 3 and 4 step forward, and key 0 opens the menu; other
            // codes are ignored.
            switch (key) {
                case 0: {
                    menu.open(0);
                    break;
                }
                case 1: {
                    moveIndex(-1);
                    break;
                }
                case 2: {
                    moveIndex(-1);
                    break;
                }
                case 3: {
                    moveIndex(1);
                    break;
                }
                case 4: {
                    moveIndex(1);
                    break;
                }
            }
        } else {
            // With the menu open, key 0 runs the selected item and keys 2 and 4 move its cursor.
            switch (key) {
                case 0: {
                    runMenuAction();
                    break;
                }
                case 2: {
                    menu.moveCursor(-1);
                    break;
                }
                case 4: {
                    menu.moveCursor(1);
                    break;
                }
            }
        }
    }

    public final void handleSoftKey(short key) {
        Vector params;        
        // Soft key 10 first closes an open menu, and only with the menu closed does it leave for
        // the map screen in reserve mode. Soft key 9 runs the selected item or opens the menu.
        if (key == 10) {
            if (menu.isOpen()) {
                menu.close();
            } else {                
                params = new Vector(1);
                params.addElement(MapScreen.MODE_RESERVE);
                Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
            }
        } else if (key == 9) {
            if (menu.isOpen()) {
                runMenuAction();
            } else {
                menu.open(0);
            }
        }       
    }

    public final void closeMenu() {
        menu.close();
    }

    public final void submitInput() {
    }

    /**
     * Moves index by one step, clamped to 0..count-1, and ignores steps larger than one. With
     * count at or below zero neither branch moves it. For example, with count 3 and index 2,
     * moveIndex(1) leaves index at 2.
     */
    private void moveIndex(int i) {
        if (Math.abs(i) > 1) {
            return;
        } else if (i < 0) {
            if (index == 0) {
                return;
            } else {
                index -= 1;
            }
        } else {
            if (index >= count - 1) {
                return;
            } else {
                index += 1;
            }
        }
    }

    private void runMenuAction() {
        Vector params;
        String request;
        String cmd = menu.selectedItem();

        // Items are matched by their displayed label, so a label changed in the menu array must
        // also be changed here.
        if (cmd.equals("Показать на карте")) {
            menu.close();
            // With no records there is no cell to show, so the menu closes and the screen stays.
            if (count <= 0) {
                return;
            }            
            params = new Vector(2);
            params.addElement(MapScreen.MODE_MOVE);
            // The map receives the entry's defender cell.
            params.addElement(entries[index].defenderCell);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
            
        } else if (cmd.equals("Пред. стр.")) {
            menu.close();
            
            // The previous page is requested by passing the id of the last record in the current
            // list as hid. With no records it falls back to the same request that setup and the
            // refresh item send.
            if (count > 0) {
                request = "a=gh&s=" + Game.sessionKey + "&hid=" + entries[entries.length - 1].id;
            } else {
                request = "a=gh&s=" + Game.sessionKey + "&hid=0";
            }
            String response = GameCanvas.request(request, "");
            parseEntries(response);
                     
        } else if (cmd.equals("Обновить")) {
            menu.close();
            request = "a=gh&s=" + Game.sessionKey + "&hid=0";
            String response = GameCanvas.request(request, "");
            parseEntries(response);       
        }
    }

    /**
     * Reads the reply as ';'-separated fields whose first field is a status. Status 0 means the
     * second field indexes Game.errorMessages. Otherwise every later field is one record of 19
     * comma-separated values.
     */
    private void parseEntries(String response) {
        String[] entrieStrings, tempSplit;

        // Cleared first, so that an error reply or an exception thrown partway leaves the page in
        // the empty state instead of showing a stale count over a half-filled array.
        count = -1;
        String temp = Game.splitString(response, ";")[0];

        if (Short.parseShort(temp) == 0) {
            Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(Game.splitString(response, ";")[1])]);
            return;
        }

        entrieStrings = Game.splitString(response, ";");
        // One slot per field after the status, so a reply holding only the status yields zero
        // records.
        entries = new AttackRecord[entrieStrings.length - 1];
        for (int i = 1; i < entrieStrings.length; i++) {
            tempSplit = Game.splitString(entrieStrings[i], ",");
            // Values 6 and 7, and values 13 and 14, are paired into Points, and value 8 is kept as
            // text; all other values are parsed as short or int, so a malformed value throws
            // NumberFormatException out of this method.
            entries[i - 1] = new AttackRecord(Integer.parseInt(tempSplit[0]), Short.parseShort(tempSplit[1]), Short.parseShort(tempSplit[2]), Short.parseShort(tempSplit[3]), Short.parseShort(tempSplit[4]),
                    Short.parseShort(tempSplit[5]), new Point(Integer.parseInt(tempSplit[6]), Integer.parseInt(tempSplit[7])), tempSplit[8], Short.parseShort(tempSplit[9]), Short.parseShort(tempSplit[10]),
                    Short.parseShort(tempSplit[11]), Integer.parseInt(tempSplit[12]), new Point(Integer.parseInt(tempSplit[13]), Integer.parseInt(tempSplit[14])), Short.parseShort(tempSplit[15]),
                    Short.parseShort(tempSplit[16]), Short.parseShort(tempSplit[17]), Integer.parseInt(tempSplit[18]));
        }
        // count and index are set only after every record has parsed.
        count = (short) entries.length;
        index = 0;
    }

}
