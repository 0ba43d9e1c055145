/*
 * Shows a scrollable list of wrapped text items under a title, then returns to a screen chosen by
 * the caller. setup reads a flat data vector, wraps each text into a Message and adds up their
 * line counts in totalHeight. paint and moveScroll use totalHeight, visibleCount and scrollOffset,
 * all counted in lines rather than items. visibleCount is recomputed on each paint, so moveScroll
 * clamps against the value from the last paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextListPage implements GameScreen {

    private String title;
    private Vector options;
    private Integer pageId;
    private Message[] items;
    private short totalHeight;
    private short visibleCount;
    private short scrollOffset;

    /**
     * Expected data layout: the title, an Integer screen id, an Integer n followed by n option
     * objects, then an Integer m followed by m text strings.
     */
    public final void setup(int width, int height, Vector data) {
        short idx = 0;
        title = (String) data.elementAt(idx++);
        pageId = (Integer) data.elementAt(idx++);

        int optionCount = ((Integer) data.elementAt(idx++)).intValue();
        options = new Vector(optionCount);
        for (int i = 0; i < optionCount; i++) {
            options.addElement(data.elementAt(idx));
            idx++;
        }

        int itemCount = ((Integer) data.elementAt(idx++)).intValue();
        items = new Message[itemCount];
        totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            // The wrap width leaves room for the 3 px scrollbar column at the right edge, plus 2
            // px.
            items[i] = new Message(0, "", 0, (short) 0, (short) 0, (short) 0, (short) 0, (String) data.elementAt(idx), width - 3 - 2, false);
            idx++;
            totalHeight += items[i].getLineCount();
        }
    }

    public final void paint(Graphics g, int width, int height) {
        // Draw title
        g.setColor(Game.textColor.getRgb());
        g.drawString(title, (width - Game.font.stringWidth(title)) / 2, 2, 0);

        // Draw scrollbar
        visibleCount = (short) (height / (Game.rowHeight + 1) - 1);
        if (visibleCount < totalHeight) {
            g.setColor(Game.midGreyColor.getRgb());
            // The thumb's top and length are the scroll offset and the visible count, scaled to
            // the screen height less one row. With 22 lines, 11 visible and offset 11 on that
            // screen, both come to 185 * 11 / 22 = 92.
            g.fillRect(width - 3, (height - Game.rowHeight) * (scrollOffset) / totalHeight, 3, (height - Game.rowHeight) * visibleCount / totalHeight);
        }

        int itemIdx = 0, lineIdx = 0;
        g.setColor(Game.lightGreyColor.getRgb());
        if (items.length == 0) {
            return;
        }
        // Walks scrollOffset lines through the items to find the item and the line at the top of
        // the view.
        for (int i = 0; i < scrollOffset; i++) {
            lineIdx++;
            if (lineIdx == items[itemIdx].getLineCount()) {
                itemIdx++;
                if (itemIdx == items.length) {
                    break;
                }
                lineIdx = 0;
            }
        }
        for (int i = scrollOffset + 1; i <= scrollOffset + visibleCount; i++) {
            g.drawString(items[itemIdx].getLine(lineIdx), 1, (i - scrollOffset) * (Game.rowHeight + 1), 0);
            lineIdx++;
            if (lineIdx == items[itemIdx].getLineCount()) {
                itemIdx++;
                if (itemIdx == items.length) {
                    break;
                }
                lineIdx = 0;
            }
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case 2: {
                moveScroll(-2);
                break;
            }
            case 4: {
                moveScroll(2);
                break;
            }
        }
    }

    public final void handleSoftKey(short key) {
        if (key == 10) {
            // Goes back to the screen given in setup and passes the options vector as its data.
            Game.canvas.switchScreen(pageId, options);
        }
    }

    public final void closeMenu() {
    }

    public final void submitInput() {
    }

    private void moveScroll(int value) {
        if (value > 0) {
            // Bottom clamp. For example, with 22 lines, 11 visible, offset 10 and a step of 2, the
            // test 10 >= 10 holds and the offset snaps to 11, the last full view.
            if (scrollOffset >= totalHeight - visibleCount - value + 1) {
                scrollOffset = (short) (totalHeight - visibleCount);
                return;
            }
            scrollOffset += value;
        } else if (value < 0) {
            if (scrollOffset < -value) {
                scrollOffset = 0;
                return;
            }
            scrollOffset += value;
        }
    }
}
