/*
 * Lets the player hire units from a list fetched from the server with action gbu. The list is
 * cached until invalidate is called. setup lays out one 40-px sprite per entry in a LayerManager
 * strip. scroll moves a selection frame, and paint shows the selected entry's cost, requirement,
 * stats and abilities. Confirming the single menu entry runs local checks and sends action bu. On
 * success it adds the new unit to the stack at playerPosition, stores the gold total returned by
 * the server, and switches to the map in move mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class HireScreen implements GameScreen {
    /**
     * Holds one sprite per item at x = j * 40 + 2; scrolling shifts its view window rather than
     * the sprites.
     */
    private LayerManager layers;
    private Unit[] items;
    private Unit selected;
    /**
     * Position of selected in items, kept between 0 and items.length - 1 by scroll.
     */
    private short index;
    private Message description;
    private int viewWidth;
    /**
     * Left edge of the layer view window, changed only in steps of 40.
     */
    private short viewX;
    /**
     * Largest frame offset inside the view window before the window itself has to scroll.
     */
    private short maxScroll;
    /**
     * Frame offset from the strip's left edge, a multiple of 40 from 0 to maxScroll.
     */
    private short scrollOffset;
    private ListMenu menu;
    /**
     * loaded keeps the server list across setup calls; invalidate clears it so the next setup
     * fetches the list again.
     */
    private boolean loaded;

    public HireScreen() {
        loaded = false;
        menu = new ListMenu(new String[]{ "\u041d\u0430\u043d\u044f\u0442\u044c" });
    }

    public final void setup(final int width, final int height, final Vector params) {
        if (!this.loaded) {
            // The reply is split on ";" and field 0 is a status; 0 means field 1 indexes
            // errorMessages, and setup returns with loaded still false so the next setup asks
            // again.
            final String response = GameCanvas.request("a=gbu&s=" + Game.sessionKey, "");
            final String[] parts;
            if (Short.parseShort((parts = Game.splitString(response, ";"))[0]) == 0) {
                Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(parts[1])]);
                return;
            }
            // Entries start at parts[2], and parts[1] is not read here.
            this.items = new Unit[parts.length - 2];
            for (int i = 2; i < parts.length; ++i) {
                final String[] fields = Game.splitString(parts[i], ",");
                // Server fields are not passed in order (after the first five come 7, 5, 8, 6, 9);
                // keep this mapping in step with the Unit constructor. A hire entry keeps its cost
                // in hp and the barracks level it needs in moves.
                this.items[i - 2] = new Unit(0, Short.parseShort(fields[0]), Short.parseShort(fields[1]), Integer.parseInt(fields[2]), Short.parseShort(fields[3]), Short.parseShort(fields[4]), Integer.parseInt(fields[7]), Integer.parseInt(fields[5]), Short.parseShort(fields[8]), Short.parseShort(fields[6]), Short.parseShort(fields[9]));
            }
            this.loaded = true;
        }
        // Layers, scroll and selection are rebuilt on every setup, even when the list is cached, so
        // the current width is used.
        this.layers = new LayerManager();
        this.viewX = 0;
        this.scrollOffset = 0;
        this.index = 0;
        this.viewWidth = width;
        // Width rounded down to whole 40-px cells, minus one cell; width 176 gives 4 * 40 - 40 =
        // 120, so the frame can sit at 0, 40, 80 or 120.
        this.maxScroll = (short)((short)(width / 40) * 40 - 40);
        this.selected = this.items[0];
        for (int j = 0; j < this.items.length; ++j) {
            final Sprite sprite;
            (sprite = new Sprite(Game.unitImages[this.items[j].type - 1])).setPosition(j * 40 + 2, 2);
            sprite.setVisible(true);
            this.layers.append(sprite);
        }
        // The window is one sprite high (40 px) and as wide as the screen.
        this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
        // A menu left open on an earlier visit does not reappear.
        this.menu.close();
    }

    /**
     * With the menu closed, 0 opens it and 1 and 3 scroll left and right; with it open, 0 confirms
     * and 2 and 4 move the menu cursor.
     */
    public final void handleKey(final int action) {
        if (!this.menu.isOpen()) {
            switch (action) {
                case 0: {
                    this.menu.open(0);
                    return;
                }
                case 1: {
                    this.scroll(-1);
                    return;
                }
                case 3: {
                    this.scroll(1);
                    return;
                }
            }
        }
        else {
            switch (action) {
                case 0: {
                    this.confirmMenu();
                    return;
                }
                case 2: {
                    this.menu.moveCursor(-1);
                    return;
                }
                case 4: {
                    this.menu.moveCursor(1);
                    return;
                }
            }
        }
    }

    /**
     * Command 9 opens or confirms the menu; command 10 closes an open menu, otherwise returns to
     * SCREEN_MAP in reserve mode.
     */
    public final void handleSoftKey(final short command) {
        if (command == 9) {
            if (!this.menu.isOpen()) {
                this.menu.open(0);
                return;
            }
            this.confirmMenu();
        }
        else if (command == 10) {
            if (this.menu.isOpen()) {
                this.menu.close();
                return;
            }
            final Vector params;
            (params = new Vector(1)).addElement(MapScreen.MODE_RESERVE);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
        }
    }

    /**
     * Marks the cached list stale so the next setup fetches it again.
     */
    public final void invalidate() {
        this.loaded = false;
    }

    public final void closeMenu() {
        this.menu.close();
    }

    public final void paint(final Graphics graphics, final int width, final int height) {
        graphics.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        graphics.setFont(Game.font);
        graphics.drawString("Наем войск", (width - Game.font.stringWidth("Наем войск")) / 2, 1, 0);
        // selected stays null until a setup succeeds, so only the title is drawn before then.
        if (this.selected == null) {
            return;
        }
        int y = 1 + (Game.rowHeight + 1);
        this.layers.paint(graphics, 2, y);
        graphics.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        // The frame uses the same x origin as the strip, so at offset 40 it covers the second
        // visible sprite.
        graphics.drawRect(2 + this.scrollOffset, y, 40, 40);
        y += 41;
        graphics.drawString(Game.unitNames[this.selected.type] + " " + this.selected.level + "\u0443\u0440.", 2, y, 0);
        y += Game.rowHeight;
        // Shown only when building 1's level is below the unit's moves; confirmMenu refuses the
        // hire on the same condition.
        if (Game.buildingLevels[1] < this.selected.moves) {
            graphics.drawString("Необходимо: " + Game.buildingNames[1] + " " + this.selected.moves + "\u0443\u0440.", 2, y, 0);
            y += Game.rowHeight;
        }
        graphics.drawString("Стоимость: " + this.selected.hp, 2, y, 0);
        graphics.drawImage(Game.goldIcon, Game.font.stringWidth("Стоимость: " + this.selected.hp) + 4, y + 1, 0);
        y += Game.rowHeight;
        graphics.drawImage(Game.attackIcon, 2, y + 2, 0);
        // Appending "" to the StringBuffer turns the int into text.
        graphics.drawString(new StringBuffer().append(this.selected.attack).append("").toString(), 14, y, 0);
        y += Game.rowHeight;
        graphics.drawImage(Game.defenseIcon, 2, y + 2, 0);
        graphics.drawString(new StringBuffer().append(this.selected.defense).append("").toString(), 14, y, 0);
        y += Game.rowHeight;
        graphics.drawImage(Game.hpIcon, 2, y + 2, 0);
        graphics.drawString(new StringBuffer().append(this.selected.maxHp).append("").toString(), 14, y, 0);
        y += Game.rowHeight;
        graphics.drawImage(Game.moveIcon, 2, y + 2, 0);
        graphics.drawString(new StringBuffer().append(this.selected.maxMoves).append("").toString(), 14, y, 0);
        y += Game.rowHeight;
        // Flag 4 shows the two-ability block with values from arrowDamage/massDamage for the unit
        // level; any other nonzero flags list matching descriptions.
        if ((this.selected.flags & 4) != 0x0) {
            String s;
            graphics.drawString(s = "Магич. стрела: " + Game.arrowDamage(this.selected.level), 2, y, 0);
            int x;
            graphics.drawImage(Game.attackIcon, x = 2 + Game.font.stringWidth(s), y + 2, 0);
            graphics.drawString(s = ", " + Game.arrowCost, x += 12, y, 0);
            graphics.drawImage(Game.manaIcon, x += Game.font.stringWidth(s), y + 2, 0);
            y += Game.rowHeight;
            graphics.drawString(s = "Массовый урон: " + Game.massDamage(this.selected.level), 2, y, 0);
            graphics.drawImage(Game.attackIcon, x = 2 + Game.font.stringWidth(s), y + 2, 0);
            graphics.drawString(s = ", " + Game.massCost, x += 12, y, 0);
            graphics.drawImage(Game.manaIcon, x += Game.font.stringWidth(s), y + 2, 0);
        }
        else if (this.selected.flags != 0) {
            String string = "";
            // descriptions are indexed by flag value; unused indices hold empty strings
            for (int i = 0; i < Game.unitDescriptions.length; ++i) {
                // Matching is a bitwise AND with the index, not equality, so flags 2 matches
                // indexes 2, 3, 6 and 7.
                if (!Game.unitDescriptions[i].equals("") && (this.selected.flags & i) != 0) {
                    string += Game.unitDescriptions[i] + ";";
                }
            }
            // Message is used here only to wrap the joined descriptions to the screen width; its
            // id, label, power and time are zeroed.
            this.description = new Message(0, "", 0, (short)0, (short)0, (short)0, (short)0, string, width, false);
            // Stops one short because Message always ends its lines with an empty one.
            for (int line = 0; line < this.description.getLineCount() - 1; ++line) {
                graphics.drawString(this.description.getLine(line), 0, y, 0);
                y += Game.rowHeight;
            }
        }
        Game.drawResources(graphics, width, height - Game.rowHeight - 1, false);
        // The menu is painted last so it overlays the details.
        this.menu.paint(graphics, width, height);
    }

    public final void submitInput() {
    }

    /**
     * The frame moves first and the view window scrolls only when the frame is at an edge. With
     * maxScroll 120, moving right from index 0 to 3 moves the frame, and index 4 moves viewX to
     * 40. Moving left moves the frame back until offset 0, then moves viewX. Requests beyond
     * either end change nothing, but selected is reassigned either way.
     */
    private void scroll(final int direction) {
        if (direction == -1 && this.index > 0) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= 40;
            }
            else {
                this.viewX -= 40;
                this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
            }
            --this.index;
        }
        else if (direction == 1 && this.index < this.items.length - 1) {
            if (this.scrollOffset < this.maxScroll) {
                this.scrollOffset += 40;
            }
            else {
                this.viewX += 40;
                this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
            }
            ++this.index;
        }
        this.selected = this.items[this.index];
    }

    private void confirmMenu() {
        // The chosen entry is read before close.
        final String selectedItem = this.menu.selectedItem();
        this.menu.close();
        if (selectedItem.equals("Нанять")) {
            // Checks run in order: gold against cost (hp), building 1 level against moves, total
            // units against Game.maxUnits, then at most 5 units already in the cell at
            // playerPosition. The request is sent only if all of them pass.
            if (Game.gold < this.selected.hp) {
                Game.canvas.showMessage("Недостаточно золота");
            }
            else if (Game.buildingLevels[1] < this.selected.moves) {
                Game.canvas.showMessage("Необходимо: " + Game.buildingNames[1] + " " + this.selected.moves + "\u0443\u0440.");
            }
            else if (Game.countUnits() >= Game.maxUnits) {
                Game.canvas.showMessage("Максимум юнитов");
            }
            else if (Game.cellsByCoord.containsKey(Game.playerPosition.toString()) && Game.cellsByCoord.get(Game.playerPosition.toString()).count() >= 5) {
                Game.canvas.showMessage("Максимальное кол-во юнитов в замке");
            }
            else {
                final String response = GameCanvas.request("a=bu&s=" + Game.sessionKey + "&ty=" + this.selected.type, "");
                final String[] parts;
                // Status 0 is an error, as in setup; status 1 carries the new unit id in parts[1]
                // and the gold total in parts[2], and any other status makes no change.
                if (Short.parseShort((parts = Game.splitString(response, ";"))[0]) == 0) {
                    Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(parts[1])]);
                    return;
                }
                if (Short.parseShort(parts[0]) == 1) {
                    if (Game.cellsByCoord.containsKey(Game.playerPosition.toString())) {
                        // The new unit starts with full hp and moves, so maxHp and maxMoves are
                        // each passed twice.
                        Game.cellsByCoord.get(Game.playerPosition.toString()).addEntry(Integer.parseInt(parts[1]), this.selected.type, this.selected.level, this.selected.exp, this.selected.attack, this.selected.defense, this.selected.maxHp, this.selected.maxHp, this.selected.maxMoves, this.selected.maxMoves, this.selected.flags);
                    }
                    else {
                        // A new stack owned by playerName is made, and the position is added to
                        // coordList only here, when no stack existed.
                        Game.cellsByCoord.put(Game.playerPosition.toString(), new UnitStack(Integer.parseInt(parts[1]), this.selected.type, this.selected.level, this.selected.exp, this.selected.attack, this.selected.defense, this.selected.maxHp, this.selected.maxHp, this.selected.maxMoves, this.selected.maxMoves, this.selected.flags, Game.playerName));
                        Game.coordList.addElement(Game.playerPosition);
                    }
                    // Gold is taken from the server reply rather than reduced locally by the cost.
                    Game.gold = Integer.parseInt(parts[2]);
                    final Vector params;
                    (params = new Vector(2)).addElement(MapScreen.MODE_MOVE);
                    params.addElement(Game.playerPosition);
                    Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
                }
            }
        }
    }
}
