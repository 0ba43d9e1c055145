/*
 * Shows one page of a server ranking table: the unit ranking (type 1) or the castle ranking (type
 * 2), chosen by the Integer that comes first in setup's data. setup and runMenuAction both send an
 * "a=gr" request with the type, a start offset and pageSize, and store the reply's comma-separated
 * values as a flat list in rows. paint reads rows in groups of two values per line for type 2 and
 * four for type 1, and right-aligns the numeric columns after first measuring their widest
 * entries. loaded stays false until setup succeeds, and until then only the title and the menu are
 * drawn.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RatingPage implements GameScreen {

    private Vector rows;
    /**
     * Lines per page: the screen height in rows minus two, which leaves room for the title and the
     * header. For example, a 200 px screen with 20 px rows gives 8.
     */
    private short pageSize;
    private short type;
    /**
     * Zero-based rank of the first line shown; the labels in paint start at offset + 1.
     */
    private int offset;
    private boolean loaded;
    private String header;
    private String title;
    private ListMenu menu = new ListMenu(new String[]{"Обновить", "След. стр.", "Пред. стр."});

    public final void setup(int width, int height, Vector data) {
        loaded = false;
        String request, response;
        String[] temp;

        type = ((Integer) data.firstElement()).shortValue();
        if (type == 1) {
            title = "Рейтинг юнитов";
            header = "Опыт, уровень, тип, владелец";
        } else if (type == 2) {
            title = "Рейтинг замка";
            header = "Сумма уровней зданий";
        }        
        offset = 0;

        pageSize = (short) (height / Game.rowHeight - 2);
        try {
            request = "a=gr&ty=" + type + "&pl=" + offset + "&c=" + pageSize;
            response = GameCanvas.request(request, "");

            temp = Game.splitString(response, ";");

            // Status 0 means failure, and the second field then indexes Game.errorMessages; loaded
            // stays false.
            if (Short.parseShort(temp[0]) == 0) {
                Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(temp[1])]);
                return;
            }
            temp = Game.splitString(temp[1], ",");
            rows = new Vector();
            for (int i = 0; i < temp.length; i++) {
                rows.addElement(temp[i]);
            }
        } catch (Exception ex) {
            Game.canvas.showMessage(ex.toString());
            return;
        }
        loaded = true;
    }

    public final void paint(Graphics g, int width, int height) {
        int y = 2;
        g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
        g.fillRect(0, 0, width, height);
        g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        g.setFont(Game.font);

        // Draw title
        g.drawString(title, (width - Game.font.stringWidth(title)) / 2, y, 0);
        
        // Draw menu
        if (!loaded) {
            menu.paint(g, width, height);
            return;
        }
        y += Game.rowHeight;
        g.setColor(Game.lightGreyColor.getRed(), Game.lightGreyColor.getGreen(), Game.lightGreyColor.getBlue());
        g.drawString(header, (width - Game.font.stringWidth(header)) / 2, y, 0);
        y += Game.rowHeight;

        int w1, w2, w3, tempWidth;
        w1 = w2 = w3 = 0;
        // w1 is the width of the widest rank label on the page, so all labels end at the same x
        // and the next column starts at 2 + w1 + 5.
        for (int i = offset + 1; i <= offset + pageSize; i++) {
            tempWidth = Game.font.stringWidth(i + ".");
            if (tempWidth > w1) {
                w1 = tempWidth;
            }
        }
        if (type == 2) {
            for (int i = 0; i < pageSize; i++) {
                // Type 2 lines hold two values, and only the first of each pair is measured, since
                // it is the one right-aligned in the second column.
                if (i << 1 >= rows.size()) {
                    break;
                }

                tempWidth = Game.font.stringWidth((String) rows.elementAt(i << 1));
                if (tempWidth > w2) {
                    w2 = tempWidth;
                }
            }
        } else if (type == 1) {
            for (int i = 0; i < pageSize; i++) {
                // Type 1 lines hold four values: value 2 sets the column width w2 and value 1 sets
                // w3. Measuring stops once a full group of four no longer fits.
                if ((i << 2) + 3 >= rows.size()) {
                    break;
                }
                tempWidth = Game.font.stringWidth((String) rows.elementAt(i * 4 + 2));
                if (tempWidth > w2) {
                    w2 = tempWidth;
                }
                tempWidth = Game.font.stringWidth((String) rows.elementAt(i * 4 + 1));
                if (tempWidth > w3) {
                    w3 = tempWidth;
                }
            }
        }

        for (int i = 0; i < pageSize; i++) {
            String s = (i + offset + 1) + ".";
            g.drawString(s, 2 + w1 - Game.font.stringWidth(s), y, 0);

            // A line's values are drawn only when its whole group is present, so a short last page
            // shows just the rank labels on its remaining lines.
            if (type == 2 && (i << 1) + 1 < rows.size()) {
                g.drawString((String) rows.elementAt(i << 1), 2 + (w1 + 5) + w2 - Game.font.stringWidth((String) rows.elementAt(i << 1)), y, 0);
                g.drawString((String) rows.elementAt((i << 1) + 1), 2 + (w1 + 5) + (w2 + 5), y, 0);
            } else if (type == 1 && (i << 2) + 3 < rows.size()) {
                g.drawString((String) rows.elementAt((i << 2) + 2), 2 + (w1 + 5) + w2 - Game.font.stringWidth((String) rows.elementAt((i << 2) + 2)), y, 0);
                g.drawString((String) rows.elementAt((i << 2) + 1), 2 + (w1 + 5) + (w2 + 5) + w3 - Game.font.stringWidth((String) rows.elementAt((i << 2) + 1)), y, 0);
                // Value 0 of each type 1 group is an index into Game.unitNames and is followed by
                // value 3 after a space. The text is drawn left-aligned at 2 + (w1 + 5) + (w2 + 5)
                // + (w3 + 5).
                g.drawString(Game.unitNames[Short.parseShort((String) rows.elementAt((i << 2) + 0))] + " " + (String) rows.elementAt((i << 2) + 3), 2 + (w1 + 5) + (w2 + 5) + (w3 + 5), y, 0);
            }
            y += Game.rowHeight;
        }

        menu.paint(g, width, height);

    }

    public final void handleKey(int key) {
        // Keys act only while the menu is open.
        if (menu.isOpen()) {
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

        // Soft key 10 closes the menu or returns to SCREEN_MAP with Integer 0.
        if (key == 10) {
            if (menu.isOpen()) {
                menu.close();
            } else {
                params = new Vector(1);
                params.addElement(new Integer(0));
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

    private void runMenuAction() {
        String cmd, request, response;
        String[] temp;
        cmd = menu.selectedItem();
        // -1 marks an unmatched item, for which no request is sent.
        int targetOffset = -1;
        if (cmd.equals("Обновить")) {
            targetOffset = 0;
        } else if (cmd.equals("След. стр.")) {
            targetOffset = offset + pageSize;
        } else if (cmd.equals("Пред. стр.")) {
            // Stepping back clamps at zero. For example, with offset 5 and pageSize 8 the previous
            // page starts at 0, not at -3.
            if (offset >= pageSize) {
                targetOffset = offset - pageSize;
            } else {
                targetOffset = 0;
            }
        }
        if (targetOffset >= 0) {
            try {
                request = "a=gr&ty=" + type + "&pl=" + targetOffset + "&c=" + pageSize;
                response = GameCanvas.request(request, "");
                temp = Game.splitString(response, ";");
                if (Short.parseShort(temp[0]) == 0) {
                    Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(temp[1])]);
                    return;
                }
                temp = Game.splitString(temp[1], ",");
                rows = new Vector();
                // A list of one value or fewer leaves rows empty.
                if (temp.length > 1) {
                    for (int i = 0; i < temp.length; i++) {
                        rows.addElement(temp[i]);
                    }
                }
                // offset moves and the menu closes only after a successful reply. On an error
                // reply the old offset and rows are kept and the menu stays open.
                offset = targetOffset;
                menu.close();
            } catch (Exception ex) {
                Game.canvas.showMessage(ex.toString());
                return;
            }
        }
    }

}
