/*
 * Shows a scrollable list of chat messages for one chat mode, with action tags on each entry and
 * four pop-up menus. setup and each menu action build a request string, send it through
 * GameCanvas.request and pass the reply to loadMessages. loadMessages rebuilds entries, entryTags
 * and totalRows and resets the scroll and the selection. paint lays each entry out as one header
 * row followed by its body lines, using scrollPos, totalRows and visibleRows, which scroll and
 * moveSelection change from key input. The reply and private-message forms are shown through
 * Game.display, and submitInput posts the text of whichever form state names.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageListScreen implements GameScreen {
    /**
     * Parallel to entryTags: entry n owns tag list entryTags[n]. loadMessages replaces both arrays
     * together, so their lengths always match.
     */
    private Message[] entries  = new Message[0];

    /**
     * Index of the first list row drawn. Rows are counted with one header row followed by
     * getLineCount body rows for each entry.
     */
    private short scrollPos;

    /**
     * totalRows is that row count summed over all entries. visibleRows is recomputed by paint from
     * the height and stays 0 after a reload until the next paint.
     */
    private short totalRows;
    private short visibleRows;

    /**
     * selectedIndex is the entry whose tag is framed, and selectedSub is the tag index within
     * entryTags[selectedIndex]. Both are reset to 0 on each successful load.
     */
    private short selectedIndex;
    private short selectedSub;

    /**
     * Chat type. It indexes Game.chatTypeNames and is sent as ty or lm; mode 1 changes which tags
     * and forms are offered.
     */
    private short mode;

    /**
     * Picks one of the four menus built in the constructor; 0 is the main menu. Keys reach the
     * list only while the menu at this index is closed.
     */
    private short menuIndex;

    /**
     * Set to 1 when replyForm is shown and to 2 when messageForm is shown, so submitInput knows
     * which form to read.
     */
    private short state;

    /**
     * Bit field taken from the third part of each reply; bits 0x2 and 0x4 widen who gets the X and
     * b tags in loadMessages.
     */
    private short flags;

    private int  viewWidth;
    private int  viewHeight;
    private ListMenu[] menus;
    /**
     * True once a downward scroll has clamped at the last page. paint then pins the scrollbar to
     * the bottom, and scroll uses it to step the selection instead of the view.
     */
    private boolean  atBottom;
    private Vector[] entryTags;
    private InputForm replyForm = new InputForm(new int[] { 200 }, new String[] { "Текст" });
    /**
     * Field 0 is sent as tar and field 1 as the hex-encoded mes body.
     */
    private InputForm messageForm = new InputForm(new int[] { 10, 200 }, new String[] {
               "Кому", "Текст" });

    /**
     * Clears the list and selection, reads the mode from args element 0 (an Integer) and loads the
     * newest page with mid=0 and dir=1. Any exception from the request or from parsing the reply
     * is shown as message text rather than thrown. Picking a chat type in the main menu calls this
     * again with the new mode.
     */
    public final void setup(int width, int height, Vector args) {
        this.entries = new Message[0];
        this.selectedIndex = 0;
        this.selectedSub = 0;
        this.atBottom = false;
        this.viewWidth = width;
        this.viewHeight = height;
        this.mode = ((Integer) args.elementAt(0)).shortValue();
        try {
            String s = new StringBuffer().append("a=gme&s=").append(Game.sessionKey).
                       append("&mid=0&ty=").append(
                       mode).append("&dir=").append(1).toString();
            s = GameCanvas.request(s, "");
            loadMessages(s, (short) 1);
        } catch(Exception e) {
            Game.canvas.showMessage(e.toString());
        }
    }

    public final void paint(Graphics g, int width, int height) {
        g.setColor(Game.textColor.getRgb());
        g.drawString(Game.chatTypeNames[this.mode],
                          (width -
                           Game.font.stringWidth(Game.chatTypeNames[this.mode])) /
                          2, 2, 0);
        // Rows are rowHeight + 1 pixels apart and one row is kept for the title. For example,
        // height 160 with rowHeight 15 gives 160 / 16 - 1 = 9 visible rows.
        this.visibleRows = (short) (height / (Game.rowHeight + 1) - 1);
        // The scrollbar is drawn only when the rows do not all fit. The track is height -
        // rowHeight pixels and the thumb is track * visibleRows / totalRows long, so 145 * 9 / 30
        // gives 43.
        if (this.visibleRows < this.totalRows) {
            g.setColor(Game.midGreyColor.getRgb());
            int i = height - Game.rowHeight;
            // At the bottom the thumb is pinned to the bottom edge instead of being placed from
            // scrollPos.
            if (this.atBottom) {
                g.fillRect(width - 3,
                                height - i * this.visibleRows / this.totalRows, 3,
                                i * this.visibleRows / this.totalRows);
            } else {
                g.fillRect(width - 3,
                                i * this.scrollPos / this.totalRows, 3,
                                i * this.visibleRows / this.totalRows);
            }
        }
        g.setColor(Game.lightGreyColor.getRgb());
        int l = 0;
        int j = 0;
        boolean inBody = false;
        if (this.entries.length > 0) {
            // Skip the rows above the scroll position
            for (int m = 0; m < this.scrollPos; m++) {
                // Uses the same walk as the drawing loop below. The first row of each entry is its
                // header, so entering an entry only sets inBody; later rows advance l through the
                // body and move to the next entry after getLineCount lines.
                if (!inBody) {
                    inBody = true;
                } else {
                    l++;
                    if (l == this.entries[j].getLineCount()) {
                        j++;
                        if (j == this.entries.length) {
                            break;
                        }
                        l = 0;
                        inBody = false;
                    }
                }
            }
            // Row m is drawn at y (m - scrollPos) * (rowHeight + 1), so the first row sits one row
            // below the title. Drawing stops after visibleRows rows or when the entries run out.
            int m = this.scrollPos + 1;
            while (m <= this.scrollPos + this.visibleRows &&
                   j != this.entries.length) {
                if (!inBody) {
                    // s is the full header text. It is used only for its width, since the tags
                    // start 6 pixels past it.
                    String s = new StringBuffer().append(">").append(this.entries[j].
                            getLabel()).
                               append(" ").append(this.entries[j].getTime(width)).
                               toString();

                    String s2 = ">";
                    g.drawString(s2, 2,
                                      (m - this.scrollPos) *
                                      (Game.rowHeight + 1), 0);
                    // The author label is coloured by the entry's power through rankColors, so
                    // power must be a valid index there.
                    int j1 = this.entries[j].getPower();
                    g.setColor(Game.rankColors[j1].getRed(),
                                    Game.rankColors[j1].getGreen(),
                                    Game.rankColors[j1].getBlue());

                    // The label is drawn on its own so it can take the rank colour. The time then
                    // goes after the combined width of ">" and the label with its trailing space.
                    String s3 = new StringBuffer().
                                append(this.entries[j].getLabel()).append(" ").
                                toString();
                    g.drawString(s3,
                              2 + Game.font.stringWidth(s2),
                              (m - this.scrollPos) *
                              (Game.rowHeight + 1), 0);
                    g.setColor(Game.lightGreyColor.getRed(),
                                    Game.lightGreyColor.getGreen(),
                                    Game.lightGreyColor.getBlue());

                    g.drawString(this.entries[j].getTime(width),
                                      2 +
                                      Game.font.stringWidth(new StringBuffer().
                            append(s2).append(s3).toString()),
                                      (m - this.scrollPos) *
                                      (Game.rowHeight + 1), 0);
                    g.setColor(Game.greenColor.getRgb());
                    // Tags are drawn left to right in green, with 6 pixels between them.
                    int k1 = Game.font.stringWidth(s) + 6;
                    for (int n2 = 0; n2 < this.entryTags[j].size(); n2++) {
                        g.drawString((String) this.entryTags[j].elementAt(n2),
                                          k1,
                                          (m - this.scrollPos) *
                                          (Game.rowHeight + 1), 0);
                        k1 += Game.font.stringWidth((String) this.entryTags[j].
                                elementAt(n2)) + 6;
                        }
                        // The red frame around the selected tag repeats the tag layout up to
                        // selectedSub to find its x position.
                        if (j == this.selectedIndex) {
                            g.setColor(200, 0, 0);
                            int n2 = Game.font.stringWidth(s) + 6;
                            for (int i3 = 0; i3 < this.selectedSub; i3++) {
                                n2 += Game.font.stringWidth((String) this.entryTags[
                                        j].elementAt(i3)) + 6;
                            }
                            g.drawRect(n2 - 1,
                                            (m - this.scrollPos) *
                                            (Game.rowHeight + 1),
                                            Game.font.stringWidth((String)
                                    this.entryTags[j].elementAt(this.
                                    selectedSub)) + 2,
                                            Game.rowHeight);
                        }
                        g.setColor(Game.lightGreyColor.getRed(),
                                        Game.lightGreyColor.getGreen(),
                                        Game.lightGreyColor.getBlue());

                        // The header used up this row, so the following rows print body lines of
                        // entry j.
                        inBody = true;
                    } else {
                        g.drawString(this.entries[j].getLine(l), 1,
                                          (m - this.scrollPos) *
                                          (Game.rowHeight + 1), 0);

                        l++;
                        if (l == this.entries[j].getLineCount()) {
                            j++;
                            if (j == this.entries.length) {
                                break;
                            }
                            l = 0;
                            inBody = false;
                        }
                    }
                    ++m;
                }
            }
            // Drawn last, so the menu is painted over the list rows.
            this.menus[this.menuIndex].paint(g, width, height);
        }

        /**
         * With the current menu closed, keys 1 and 3 step between the selected entry's tags, keys
         * 2 and 4 scroll by 2 rows, keys 6 and 7 scroll by 10, and key 0 acts on the selected tag.
         * With the menu open, keys 2 and 4 move its cursor and key 0 activates the item.
         */
        public final void handleKey(int key) {
            if (!this.menus[this.menuIndex].isOpen()) {
                switch (key) {
                case 1:
                    moveSelection(-1);
                    break;
                case 2:
                    scroll(-2);
                    break;
                case 3:
                    moveSelection(1);
                    break;
                case 4:
                    scroll(2);
                    break;
                case 6:
                    scroll(-10);
                    break;
                case 7:
                    scroll(10);
                    break;
                case 0:

                    if (this.entries.length == 0) {
                        return;
                    }
                    // "<" opens menu 1 in mode 1, and in other modes opens the message form
                    // addressed to the entry's label. "X" opens menu 3, whose Подтвердить item
                    // sends a=dme for this entry. "b" opens menu 2, whose items are sent as the
                    // ban reason.
                    if (this.entryTags[this.selectedIndex].elementAt(this.
                            selectedSub).equals("<")) {
                        if (this.mode == 1) {
                            this.menuIndex = 1;
                            this.menus[this.menuIndex].open(0);
                        } else {
                            this.messageForm.setText(0,
                                    this.entries[this.selectedIndex].
                                    getLabel());
                            this.messageForm.setText(1, "");
                            this.state = 2;
                            Game.display.setCurrent(this.messageForm.
                                    getForm());
                        }
                    } else if (this.entryTags[this.selectedIndex].elementAt(this.
                            selectedSub).equals("X")) {
                        this.menuIndex = 3;
                        this.menus[this.menuIndex].open(0);
                    } else if (this.entryTags[this.selectedIndex].elementAt(this.
                            selectedSub).equals("b")) {
                        this.menuIndex = 2;
                        this.menus[this.menuIndex].open(0);
                    }
                }
                return;
            }
            switch (key) {
            case 2:
                this.menus[this.menuIndex].moveCursor(-1);
                break;
            case 4:
                this.menus[this.menuIndex].moveCursor(1);
                break;
            case 0:
                activateMenuItem();
            }
        }

    public final void handleSoftKey(short key) {
        Vector args;
        // Key 9 opens the current menu or activates its item. Key 10 closes an open menu and
        // returns to the main menu, or otherwise leaves for SCREEN_MAP.
        if (key == 9) {
            if (!this.menus[this.menuIndex].isOpen()) {
                this.menus[this.menuIndex].open(0);
            } else {
                activateMenuItem();
            }
        }
        if (key == 10) {
            if (this.menus[this.menuIndex].isOpen()) {
                this.menus[this.menuIndex].close();
                this.menuIndex = 0;
            } else {
                args = new Vector(1);
                args.addElement(new Integer(0));
                Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, args);
            }
        }
    }

    /**
     * Closes the current menu but keeps menuIndex, unlike soft key 10, which also returns to menu
     * 0.
     */
    public final void closeMenu() {
        this.menus[this.menuIndex].close();
    }

    /**
     * Posts the text of the form that state names and rebuilds the list from the reply with
     * loadMessages. The form fields are cleared only after that reload.
     */
    public final void submitInput() {
        if (this.state == 1) {
            char[] chars = this.replyForm.getChars(0);
            String s = "";
            // Each char is encoded with Game.toHex and appended. Code points from 1024 up are
            // first lowered by 896, so 1040 is sent as 144. The cast to short makes chars above
            // 32767 negative, so those are not lowered.
            for (int i = 0; i < chars.length; i++) {
                if ((short) chars[i] >= 1024) {
                    chars[i] = (char) ((short) chars[i] - 896);
                }
                s = new StringBuffer().append(s).append(Game.toHex((short) chars[i])).
                    toString();
            }
            // Replies always go to tar=Neutral with lm=1, whatever the current mode.
            String s1 = new StringBuffer().append("a=ame&s=").append(
                    Game.sessionKey).append("&tar=").append("Neutral").append(
                    "&lm=").append(1).toString();
            s1 = GameCanvas.request(s1,
                                        new StringBuffer().append("mes=").append(
                    s).toString());
            loadMessages(s1, (short) 1);
            this.replyForm.clearText(0);
        } else {
            String s2 = this.messageForm.getText(0);
            // Unlike the reply path, this body is encoded in one call to Game.toHexText.
            String s3 = Game.toHexText(this.messageForm.getText(1));
            String s4;
            // gmid carries the id of the first loaded entry, or 0 when the list is empty.
            if (this.entries.length > 0) {
                s4 = new StringBuffer().append("a=ame&s=").append(Game.
                        sessionKey).append("&tar=")
                    .append(s2).append("&lm=").append(this.mode).append(
                            "&gmid=").append(this.entries[0].getId()).toString();
            } else {
                s4 = new StringBuffer().append("a=ame&s=").append(Game.
                        sessionKey).append("&tar=")
                    .append(s2).append("&lm=").append(this.mode).append(
                            "&gmid=0").toString();
            }
            s4 = GameCanvas.request(s4,
                                        new StringBuffer().append("mes=").append(
                    s3).toString());
            loadMessages(s4, (short) 1);
            this.messageForm.clearText(0);
            this.messageForm.clearText(1);
        }
    }

    /**
     * Steps of more than one, and any step in an empty list, are ignored. The tag index wraps
     * within the selected entry's tags, so with 3 tags index 2 + 1 becomes 0.
     */
    private void moveSelection(int step) {
        if (Math.abs(step) > 1 || this.entries.length == 0) {
            return;
        }
        this.selectedSub = (short) (this.selectedSub + step);
        if (this.selectedSub < 0) {
            this.selectedSub = (short) (this.selectedSub + this.entryTags[this.
                                        selectedIndex].size());
        } else if (this.selectedSub == this.entryTags[this.selectedIndex].size()) {
            this.selectedSub = (short) (this.selectedSub - this.entryTags[this.
                                        selectedIndex].size());
        }
    }

    /**
     * Dispatches on the selected item's text alone, so the same text works in any menu. Only the
     * ban-reason branch checks menuIndex. Items that match no branch, outside menu 2, leave the
     * menu open and change nothing.
     */
    private void activateMenuItem() {
        Vector args;
        String s = this.menus[this.menuIndex].selectedItem();
        if (s.equals("Написать")) {
            this.menus[this.menuIndex].close();
            // Mode 1 writes through the one-field reply form. Other modes use the addressed
            // message form, with both of its fields cleared.
            if (this.mode == 1) {
                this.state = 1;
                this.replyForm.clearText(0);
                Game.display.setCurrent(this.replyForm.getForm());
            } else {
                this.state = 2;
                this.messageForm.clearText(0);
                this.messageForm.clearText(1);
                Game.display.setCurrent(this.messageForm.getForm());
            }
        } else if (s.equals("Обновить")) {
            // Same request as setup: the newest page, with mid=0 and dir=1.
            String s2 = new StringBuffer().append("a=gme&s=").append(Game.
                    sessionKey).append("&mid=0&ty=")
                .append(this.mode).append("&dir=").append(1).toString();
            s2 = GameCanvas.request(s2, "");
            loadMessages(s2, (short) 1);
        } else if (s.equals("Пред. стр.")) {
            String s5;
            // With no entries there is no id to page from, so both paging items fall back to the
            // newest page.
            if (this.entries.length == 0) {
                s5 = new StringBuffer().append("a=gme&s=").append(Game.
                        sessionKey).append("&mid=0&ty=")
                    .append(this.mode).append("&dir=").append(1).toString();
            } else {
                // Previous page asks from the last entry's id with dir=2. Next page asks from
                // the first entry's id with dir=3 and loads in reverse order.
                s5 = new StringBuffer().append("a=gme&s=").append(Game.
                        sessionKey).append("&mid=")
                    .append(this.entries[this.entries.length - 1].getId()).
                    append("&ty=").append(this.mode).append("&dir=").append(2).
                    toString();
            }
            s5 = GameCanvas.request(s5, "");
            loadMessages(s5, (short) 1);
        } else if (s.equals("След. стр.")) {
            String s6;
            if (this.entries.length == 0) {
                s6 = new StringBuffer().append("a=gme&s=").append(Game.
                        sessionKey).append("&mid=0&ty=")
                    .append(this.mode).append("&dir=").append(1).toString();
            } else {
                s6 = new StringBuffer().append("a=gme&s=").append(Game.
                        sessionKey).append("&mid=")
                    .append(this.entries[0].getId()).append("&ty=").append(this.
                        mode).append("&dir=").append(3).toString();
            }
            s6 = GameCanvas.request(s6, "");
            // Order 2 makes loadMessages store this reply's entries back to front.
            loadMessages(s6, (short) 2);
        } else if (s.equals("Ответить")) {
            this.menus[this.menuIndex].close();
            this.menuIndex = 0;
            // Prefilled with the selected entry's label followed by ", ". State 1 makes
            // submitInput post the text as a reply to tar=Neutral.
            this.replyForm.setText(0,
                                   new StringBuffer().append(
                    this.entries[this.selectedIndex].getLabel()).append(", ").
                                   toString());
            this.state = 1;
            Game.display.setCurrent(this.replyForm.getForm());
        } else if (s.equals("Личное сообщ.")) {
            this.menus[this.menuIndex].close();
            this.menuIndex = 0;
            this.messageForm.setText(0,
                                     this.entries[this.selectedIndex].getLabel());
            this.messageForm.setText(1, "");
            this.state = 2;
            Game.display.setCurrent(this.messageForm.getForm());
        } else if (!s.equals("Назад") && !s.equals("Отмена")) {
            if (s.equals("Подтвердить")) {
                String s7;
                // gmid is the first entry's id plus one.
                s7 = new StringBuffer().append("a=dme&s=").append(Game.sessionKey)
                    .append("&mid=")
                    .append(this.entries[this.selectedIndex].getId()).append(
                            "&lm=").append(this.mode).append("&gmid=")
                    .append(this.entries[0].getId() + 1).
                    toString();
                s7 = GameCanvas.request(s7, "");
                // Reset before the reload, because an error reply leaves the old entries and
                // selectedIndex in place.
                this.selectedSub = 0;
                loadMessages(s7, (short) 1);
            } else if (s.equals(Game.chatTypeNames[1])) {
                args = new Vector(1);
                args.addElement(new Integer(1));
                setup(this.viewWidth, this.viewHeight, args);
            } else if (s.equals(Game.chatTypeNames[2])) {
                args = new Vector(1);
                args.addElement(new Integer(2));
                setup(this.viewWidth, this.viewHeight, args);
            } else if (s.equals(Game.chatTypeNames[3])) {
                args = new Vector(1);
                args.addElement(new Integer(3));
                setup(this.viewWidth, this.viewHeight, args);
            } else if (this.menuIndex == 2) {
                // Ban the selected author with the chosen reason
                String s3;
                String s8;
                s8 = new StringBuffer().append("a=ban&s=").append(Game.
                        sessionKey).
                    append("&us=").append(this.entries[this.selectedIndex].
                                          getLabel()).append("&re=").append(
                            Game.toHexText(s)).toString();
                s3 = GameCanvas.request(s8, "");
                String[] result;
                // A first field of 0 means the second field indexes Game.errorMessages. The menu
                // closes either way, and the list is not reloaded after a ban.
                if (Short.parseShort((result = Game.splitString(s3, ";"))[0]) == 0) {
                    Game.canvas.showMessage(Game.errorMessages[Integer.
                            parseInt(result[1])]);
                }
                this.menus[this.menuIndex].close();
                this.menuIndex = 0;
            }
        } else {
            this.menus[this.menuIndex].close();
            this.menuIndex = 0;
        }

    }

    /**
     * Moves scrollPos by amount rows, clamps it, then selects the first entry whose header is at
     * or below the new top. Going down, reaching the last page sets atBottom, and a further down
     * step selects the next entry instead of scrolling. Going up from the bottom, the selection
     * first steps back one entry at a time while it lies below the first shown entry.
     */
    private void scroll(int amount) {
        boolean advanceSelection = false;
        short s;
        short rows;
        if (amount > 0) {
            // Example with totalRows 30, visibleRows 9 and amount 2: from scrollPos 20 the limit
            // 30 - 9 - 2 + 1 = 20 is met, so the view clamps to 21 instead of moving to 22.
            if (this.scrollPos >= this.totalRows - this.visibleRows - amount + 1) {
                if (this.atBottom) {
                    advanceSelection = true;
                }
                this.scrollPos = (short) (this.totalRows - this.visibleRows);
                this.atBottom = true;
            } else {
                this.scrollPos = (short) (this.scrollPos + amount);
            }
        } else if (amount < 0) {
            if (this.scrollPos < -amount) {
                this.scrollPos = 0;
            } else if (this.atBottom) {
                s = 0;
                rows = 0;
                // s stops at the first entry starting at or after scrollPos. While selectedIndex
                // is past s, an up key only moves the selection and keeps atBottom set.
                while (s < this.entries.length && rows < this.scrollPos) {
                    rows += this.entries[s].getLineCount() + 1;
                    s++;
                }
                if (s < this.selectedIndex) {
                    this.selectedIndex--;
                    this.selectedSub = 0;
                    return;
                } else {
                    this.scrollPos = (short) (this.scrollPos + amount);
                    this.atBottom = false;
                }
            } else {
                this.scrollPos = (short) (this.scrollPos + amount);
            }
        }
        // Find the first entry at the scroll position
        s = 0;
        rows = 0;
        // With line counts 2, 3 and 1, the entries start at rows 0, 3 and 7. scrollPos 3 gives s =
        // 1, and scrollPos 4 gives s = 2.
        while (s < this.entries.length && rows < this.scrollPos) {
            rows += this.entries[s].getLineCount() + 1;
            s++;
        }
        // When scrollPos is past every entry start, s equals entries.length and the selection
        // stays as it was.
        if (s < this.entries.length) {
            if (advanceSelection) {
                // The step down stops at the last entry.
                if (this.selectedIndex < this.entries.length - 1) {
                    this.selectedSub = 0;
                    this.selectedIndex++;
                }
            } else {
                this.selectedSub = 0;
                this.selectedIndex = s;
            }
        }
    }

    /**
     * Parses a reply of parts separated by ";". A status of 0 in part 0 means part 1 indexes
     * Game.errorMessages, and the current entries are kept. Otherwise part 1 above 0 shows the
     * new-messages notice, part 2 becomes flags, and each later part is one entry of
     * comma-separated fields. The menu is closed and reset to 0 before anything else, even for an
     * error reply.
     */
    private void loadMessages(String response, short order) {
        this.menus[this.menuIndex].close();
        this.menuIndex = 0;
        String[] parts = Game.splitString(response, ";");
        if (Short.parseShort(parts[0]) == 0) {
            Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(
                    parts[1])]);
        } else {
            if (Short.parseShort(parts[1]) > 0) {
                Game.canvas.showMessage("Есть новые личные сообщения");
            }
            this.flags = Short.parseShort(parts[2]);
            this.entryTags = new Vector[parts.length - 3];
            this.entries = new Message[parts.length - 3];
            for (int i = 3; i < parts.length; i++) {
                String[] fields = Game.splitString(parts[i], ",");
                int n = i - 3;
                // Order 2 fills the arrays back to front. With six parts, part 3 goes to slot 2
                // and part 5 to slot 0.
                if (order == 2) {
                    n = parts.length - i - 1;
                }
                // Action tags: "<" reply, "X" delete, "b" ban
                this.entryTags[n] = new Vector();
                // Every entry gets at least one tag: "<" when someone else wrote it, or "X" when
                // the author is the player. So elementAt(selectedSub) with selectedSub 0 always
                // finds an element.
                if (!fields[1].equals(Game.playerName)) {
                    this.entryTags[n].addElement("<");
                }
                if (fields[1].equals(Game.playerName) || (this.flags & 0x4) != 0 ||
                    (this.flags & 0x2) != 0 || this.mode != 1) {
                    this.entryTags[n].addElement("X");
                }
                // "b" needs mode 1 and an entry by another author. It also needs either flag 0x2,
                // or flag 0x4 with bit 0x2 clear in the entry's field 2.
                if ((((this.flags & 0x4) != 0 &&
                      (Short.parseShort(fields[2]) & 0x2) == 0) ||
                     (this.flags & 0x2) != 0) && this.mode == 1 &&
                    !fields[1].equals(Game.playerName)) {
                    this.entryTags[n].addElement("b");
                }
                // The width given to Message is viewWidth less 5, which keeps clear of the 3-pixel
                // scrollbar that paint draws at the right edge.
                this.entries[n] = new Message(Integer.parseInt(fields[0]),
                                                fields[1],
                                                Integer.parseInt(fields[2]),
                                                Short.parseShort(fields[3]),
                                                Short.parseShort(fields[4]),
                                                Short.parseShort(fields[5]),
                                                Short.parseShort(fields[6]),
                                                fields[7],
                                                this.viewWidth - 3 - 2, true);
            }
            // The list restarts at the top. totalRows counts one header row plus the body lines
            // for each entry, the same layout paint walks.
            this.atBottom = false;
            this.totalRows = 0;
            for (int k = 0; k < this.entries.length; k++) {
                this.totalRows = (short) (this.totalRows + 1 +
                                          this.entries[k].
                                          getLineCount());
            }
            this.scrollPos = 0;
            this.visibleRows = 0;
            this.selectedIndex = 0;
            this.selectedSub = 0;
        }
    }

    /**
     * Builds the four menus that menuIndex selects: 0 is the main menu, 1 holds the reply choices,
     * 2 holds Game.categoryKeys used as ban reasons, and 3 is the delete confirmation.
     */
    public MessageListScreen() {
        this.menus = new ListMenu[4];
        this.menus[0] = new ListMenu(new String[] { "Обновить", "Написать",
                                    "Пред. стр.", "След. стр.",
                                    Game.chatTypeNames[1],
                                    Game.chatTypeNames[2],
                                    Game.chatTypeNames[3] });
        this.menus[1] = new ListMenu(new String[] { "Ответить", "Личное сообщ.",
                                    "Назад" });
        this.menus[2] = new ListMenu(Game.categoryKeys);
        this.menus[3] = new ListMenu(new String[] { "Отмена", "Подтвердить" });
        this.menuIndex = 0;
    }
}
