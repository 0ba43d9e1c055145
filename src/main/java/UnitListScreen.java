/*
 * Shows a horizontal strip of unit sprites for a list of map cells, plus the stats of the
 * highlighted unit. setup turns each cell point into one 40 px sprite per unit in that cell's
 * stack in Game.cellsByCoord. scroll moves a highlight frame across the sprites and shifts the
 * LayerManager view once the frame reaches either end of its range. Based on whether the first
 * cell's owner is the player, the action key opens a menu to show, train, dismiss or resurrect a
 * unit, or to write to the owner. Dismissal passes through a confirmation menu, and messages are
 * sent by submitInput.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class UnitListScreen implements GameScreen {
	/**
	 * Index of the highlighted unit across all sprites, from 0 to spriteCount - 1; itemIndex and
	 * unitIndex locate the same unit as a cell and a position in that cell's stack.
	 */
	private short cursor;
    /**
     * Pixel offset of the highlight frame within the visible strip, a multiple of 40 from 0 to
     * maxScroll.
     */
    private short scrollOffset;
    /**
     * Left edge of the LayerManager view window; it moves by 40 only when scrollOffset is already
     * at 0 or maxScroll.
     */
    private short viewX;
    private short itemIndex;
    private short maxScroll;
    /**
     * Total units appended as sprites, which is also the slot for the next one.
     */
    private short spriteCount;
    
    /**
     * 1 for the viewer's own units (the title equals playerName), 2 for another owner's units.
     */
    private short mode;
    private short unitIndex;
    /**
     * Index into menus of the current menu; paint and input always use this one.
     */
    private short menuIndex;
    /**
     * Menu to return to after the confirmation menu, or -1 when no confirmation is in progress.
     */
    private short savedMenuIndex;
    /**
     * 0 for none, 1 for cancelled, 2 for confirmed; set from menu 1 and read on the next pass
     * through the dismiss branch.
     */
    private short confirmState;
    private int viewWidth;
    private LayerManager layers;
    /**
     * Unit shown in the details; scroll keeps it in step with itemIndex and unitIndex.
     */
    private Unit selectedUnit;
    /**
     * Cell points copied in setup, so later changes to the caller's points do not move the list.
     */
    private Point[] items;
    private String ownerName;
    /**
     * 0 is own-unit actions, 1 is confirmation, 2 is messaging another owner, 3 is actions for a
     * unit with hp 0.
     */
    private ListMenu[] menus = new ListMenu[4];
    /**
     * Form opened by "Написать"; field 0 is the recipient and field 1 the text that submitInput
     * reads.
     */
    private InputForm dialog;

	public UnitListScreen() {
        super();
        // The entry texts double as action keys: activateMenuItem compares selectedItem against
        // these exact strings.
        this.menus[0] = new ListMenu(new String[]{
        		"Показать",
                "Качать",
                "Уволить"});
        this.menus[1] = new ListMenu(new String[]{
        		"Отмена",
                "Подтвердить"});
        this.menus[2] = new ListMenu(new String[]{
        		"Написать"});
        this.menus[3] = new ListMenu(new String[]{
        		"Воскресить",
                "Уволить"});     
        this.dialog = new InputForm(new int[]{10, 200}, new String[]{
        		"Кому",
                "Текст"});
    }
	
	public final void setup(int width, int height, Vector units) {
        // Every call starts a fresh layer manager and resets the frame to the first unit, so setup
        // also rebuilds the list after a dismissal.
        this.layers = new LayerManager();
        this.viewX = 0;
        this.scrollOffset = 0;
        this.cursor = 0;
        this.unitIndex = 0;
        this.savedMenuIndex = -1;
        this.confirmState = 0;
        this.viewWidth = width;
        // Last frame position before the view starts scrolling: the largest multiple of 40 that
        // fits the width, minus one slot. Width 240 gives 6 * 40 - 40 = 200, so the frame walks
        // six slots; width 100 gives 2 * 40 - 40 = 40.
        this.maxScroll = (short) ((short) (width / 40) * 40 - 40);
        this.spriteCount = 0;
        this.itemIndex = 0;
        int numItems = units.size();
        this.items = new Point[numItems];
        if (numItems > 0) {
            // The owner, the mode and the starting unit all come from the first cell's stack.
            this.ownerName = Game.cellsByCoord.get(((Point) units.firstElement()).toString())
                    .title;
            if (this.ownerName.equals(Game.playerName)) {
                this.menuIndex = 0;
                this.mode = 1;
            } else {
                this.mode = 2;
                this.menuIndex = 2;
            }
            this.selectedUnit = (Game.cellsByCoord.get(((Point) units
                    .firstElement()).toString())).first();
        } else {
            // With no cells, selectedUnit keeps its previous value, which paint and openActionMenu
            // never read for an empty list.
            this.ownerName = "";
            this.mode = 1;
        }
        for (int i = 0; i < numItems; i++) {
            // Sprites are appended in cell order, then stack order, which matches how scroll walks
            // itemIndex and unitIndex. For example, cells holding 2 and 3 units give sprites at x
            // 2, 42, 82, 122 and 162, and spriteCount 5.
            this.items[i] = new Point((Point) units.elementAt(i));
            for (int j = 0; j < Game.cellsByCoord.get(this.items[i].toString())
                    .count(); j++) {
                Sprite sp = new Sprite(Game.cellsByCoord
                        .get(this.items[i].toString()).get(j).sprite);
                sp.setPosition(this.spriteCount * 40 + 2, 2);
                sp.setVisible(true);
                this.layers.append(sp);
                this.spriteCount++;
            }
        }
        // The window is one 40 px row as wide as the screen; scroll changes only its x.
        this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
    }

    public final void paint(Graphics g, int width, int height) {
        g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
        g.fillRect(0, 0, width, height);
        // Frame and sprites share the 2 px margin, and both scrollOffset and viewX move in 40 px
        // steps, so the frame stays over one slot.
        this.layers.paint(g, 2, 2);
        g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        g.setFont(Game.font);
        g.drawRect(2 + this.scrollOffset, 2, 40, 40);
        // An empty list draws only the frame, the resources and the current menu, since there is
        // no unit to describe.
        if (this.items.length == 0) {
            Game.drawResources(g, width, height - Game.rowHeight - 1, false);
            this.menus[this.menuIndex].paint(g, width, height);
            return;
        }
        if (this.mode == 1) {
            g.drawString(Game.unitNames[this.selectedUnit.type] + " "
                    + this.selectedUnit.level + "ур.", 2, 44, 0);
        } else {
            g.drawString(Game.unitNames[this.selectedUnit.type] + "("
                    + this.ownerName + ") " + this.selectedUnit.level + "ур.", 2,
                    44, 0);
        }
        // Stat rows start one row below the name line at y 44 and go down by rowHeight each; icons
        // are drawn 2 px lower than their text.
        int y = 40 + Game.rowHeight + 4;
        g.drawImage(Game.attackIcon, 2, y + 2, 0);
        g.drawString(this.selectedUnit.attack + "", 14, y, 0);
        y += Game.rowHeight;
        g.drawImage(Game.defenseIcon, 2, y + 2, 0);
        g.drawString(this.selectedUnit.defense + "", 14, y, 0);
        y += Game.rowHeight;
        g.drawImage(Game.hpIcon, 2, y + 2, 0);
        g.drawString(this.selectedUnit.hp + "/" + this.selectedUnit.maxHp, 14, y, 0);
        // The experience row is shown only for the viewer's own units, measured against
        // levelExp of the next level.
        if (this.mode == 1) {
            y += Game.rowHeight;
            g.drawString("опыт " + this.selectedUnit.exp + "/" 
            	    + Game.levelExp((short) (this.selectedUnit.level + 1)), 2, y, 0);
        }
        y += Game.rowHeight;
        // An hp of 0 switches the details to the resurrect price instead of the remaining stats.
        if (this.selectedUnit.hp > 0) {
            g.drawImage(Game.moveIcon, 2, y + 2, 0);
            g.drawString(this.selectedUnit.moves + "/" + this.selectedUnit.maxMoves, 14, y, 0);
            y += Game.rowHeight;
            g.drawString("X:" + this.items[itemIndex].x + " Y:" + this.items[itemIndex].y, 2,
                    y, 0);

            y += Game.rowHeight;
            // Bit 0x4 of flags adds two spell lines, each followed by its cost icons.
            if ((this.selectedUnit.flags & 0x4) != 0) {
                // Each spell line measures its text with the game font so the attack icon, cost
                // and mana icon follow it, with 12 px left for the attack icon.
                String s = "Магич. стрела: "
                        + Game.arrowDamage(this.selectedUnit.level);
                g.drawString(s, 2, y, 0);
                int w = 2 + Game.font.stringWidth(s);
                g.drawImage(Game.attackIcon, w, y + 2, 0);
                w += 12;
                s = ", " + Game.arrowCost;
                g.drawString(s, w, y, 0);
                w += Game.font.stringWidth(s);
                g.drawImage(Game.manaIcon, w, y + 2, 0);
                y += Game.rowHeight;
                s = "Массовый урон: " + Game.massDamage(this.selectedUnit.level);
                g.drawString(s, 2, y, 0);
                w = 2 + Game.font.stringWidth(s);
                g.drawImage(Game.attackIcon, w, y + 2, 0);
                w += 12;
                s = ", " + Game.massCost;
                g.drawString(s, w, y, 0);
                w += Game.font.stringWidth(s);
                g.drawImage(Game.manaIcon, w, y + 2, 0);
            }
        } else {
            // The cell point's x is what is shown as the gold price, next to a cost of 1 crystal. The
            // same value is charged in activateMenuItem.
            g.drawString("Воскресить: " + this.items[itemIndex].x, 2, y, 0);
            int w = 2 + Game.font.stringWidth("Воскресить: "
                    + this.items[itemIndex].x);
            g.drawImage(Game.goldIcon, w, y, 0);
            w += 10;
            g.drawString("  " + "1", w, y, 0);
            w += Game.font.stringWidth("  " + "1");
            g.drawImage(Game.crystalIcon, w, y, 0);
        }
        // Resources sit one row above the bottom, and the menu is painted last so it overlays the
        // details.
        Game.drawResources(g, width, height - Game.rowHeight - 1, false);
        this.menus[this.menuIndex].paint(g, width, height);
    }

    // --- input handling ---
    public final void handleKey(int keyCode) {
        // With the menu closed, action 0 opens it, and 1 and 3 step to the previous and next unit.
        // With it open, 0 activates the entry, and 2 and 4 move the menu cursor. On GameCanvas's
        // touch grid these are the centre, middle-left, middle-right, top-middle and bottom-middle
        // cells.
        if (!this.menus[this.menuIndex].isOpen()) {
            switch (keyCode) {
                case 0:
                    openActionMenu();
                    break;
                case 1:
                    scroll(-1);
                    break;
                case 3:
                    scroll(1);
                    break;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case 0:
                    activateMenuItem();
                    break;
                case 2:
                    this.menus[this.menuIndex].moveCursor(-1);
                    break;
                case 4:
                    this.menus[this.menuIndex].moveCursor(1);
                    break;
                default:
                    break;
            }
        }
    }

    public final void handleSoftKey(short keyCode) {
        // Opens the action menu, or activates the item of whichever menu is open.
        if (keyCode == 9) {
            if (!this.menus[this.menuIndex].isOpen()) {
                openActionMenu();
            } else {
                activateMenuItem();
            }
        }
        // Soft key 10 closes an open menu first; only when no menu is open does it leave for the
        // map in MapScreen.MODE_RESERVE.
        if (keyCode == 10) {
            if (this.menus[this.menuIndex].isOpen()) {
                this.menus[this.menuIndex].close();
                return;
            }
            Vector params = new Vector(1);
            params.addElement(MapScreen.MODE_RESERVE);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
        }
    }

    /**
     * Moves the frame one slot while it stays within 0 to maxScroll, otherwise shifts the view by
     * 40 so the frame stays at the edge. Example with cells of 2 and 3 units and cursor 1 (cell 0,
     * unit 1): scroll(1) finds unit 1 is the last of its stack, so itemIndex becomes 1, unitIndex
     * 0 and cursor 2.
     */
    private void scroll(int direction) {
        if (direction == -1) {
            if (this.cursor > 0) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset -= 40;
                } else {
                    this.viewX -= 40;
                    this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
                }
                if (this.unitIndex > 0) {
                    this.unitIndex--;
                } else {
                    // Stepping back past a cell's first unit lands on the previous cell's last
                    // unit, at index count - 1.
                    this.itemIndex--;
                    this.unitIndex = (short) (Game.cellsByCoord.get(this.items[this.itemIndex].toString())
                            .count() - 1);
                }
                this.cursor--;
                this.selectedUnit = Game.cellsByCoord
                        .get(this.items[this.itemIndex].toString())
                        .get(this.unitIndex);
            }
        } else if (direction == 1
                && this.cursor < this.spriteCount - 1) {
            if (this.scrollOffset < this.maxScroll) {
                this.scrollOffset += 40;
            } else {
                this.viewX += 40;
                this.layers.setViewWindow(this.viewX, 0, this.viewWidth, 40);
            }
            if (this.unitIndex < Game.cellsByCoord
                    .get(this.items[this.itemIndex].toString()).count() - 1) {
                this.unitIndex++;
            } else {
                this.itemIndex++;
                this.unitIndex = 0;
            }
            this.cursor++;
            this.selectedUnit = Game.cellsByCoord
                    .get(this.items[this.itemIndex].toString())
                    .get(this.unitIndex);
        }
    }

	public final void closeMenu() {
		// Closes only the current menu; GameCanvas calls this before setup on every switch to this
		// screen.
		this.menus[this.menuIndex].close();
	}
	
	public final void submitInput() {
		// Runs on GameCanvas's loop thread after the form's command. The text is hex-encoded with
		// Game.toHexText and sent as the POST body, with the recipient in the query. A status
		// other than 1 shows the error whose index is the reply's second field and keeps both
		// fields for another attempt; success closes the menu and clears them.
		String player = this.dialog.getText(0);
        String msg = Game.toHexText(this.dialog.getText(1));
        String out = "a=ame" + "&s=" + Game.sessionKey + "&tar=" + player + "&lm=0" + "&gmid=0";
        out = GameCanvas.request(out, "mes=" + msg);
        String[] res = Game.splitString(out, ";");
        short code = Short.parseShort(res[0]);
        if (code != 1) {
            Game.canvas.showMessage(Game.errorMessages[Integer
                    .parseInt(res[1])]);
            return;
        }
        this.menus[this.menuIndex].close();
        this.dialog.clearText(0);
        this.dialog.clearText(1);
	}
    
    private void openActionMenu() {
        // Neutral cells, an empty owner and an empty list get no menu. Own units get menu 0, or
        // menu 3 when the selected unit's hp is exactly 0; other owners get menu 2. The chosen
        // menu opens on entry 0.
        if (this.ownerName.equals("Neutral")
                || this.ownerName.equals("") || this.items.length == 0) {
            return;
        }
        if (this.ownerName.equals(Game.playerName)) {
            if (this.selectedUnit.hp == 0) {
                this.menuIndex = 3;
            } else {
                this.menuIndex = 0;
            }
        } else {
            this.menuIndex = 2;
        }
        this.menus[this.menuIndex].open(0);
    }

    private void activateMenuItem() {
        // Confirmation round trip for "Уволить": the first pick saves the current menu and opens
        // menu 1. Picking "Подтвердить" or "Отмена" there sets confirmState to 2 or 1 and calls
        // this method again. This block then reopens the saved menu at its cursor, still on
        // "Уволить", so that branch runs once more: 2 dismisses, 1 does nothing, and both reset
        // confirmState to 0.
        if (this.savedMenuIndex >= 0 && this.confirmState > 0) {
            this.menus[this.menuIndex].close();
            this.menuIndex = this.savedMenuIndex;
            this.menus[this.menuIndex].open(this.menus[this.menuIndex]
                    .getCursor());
            this.savedMenuIndex = -1;
        }
        String action = this.menus[this.menuIndex].selectedItem();
        if (action.equals("Показать")) {
            // Show opens the map in move mode at this unit's cell.
            Vector params = new Vector(2);
            params.addElement(MapScreen.MODE_MOVE);
            params.addElement(this.items[this.itemIndex]);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
        } else if (action.equals("Качать")) {
            // Training gets the cell point and the unit's index in that cell's stack.
            Vector params = new Vector(2);
            params.addElement(this.items[this.itemIndex]);
            params.addElement(new Integer(this.unitIndex));
            Game.canvas.switchScreen(GameCanvas.SCREEN_TRAINING, params);
        } else if (action.equals("Уволить")) {
            if (this.confirmState == 0) {
                this.menus[this.menuIndex].close();
                this.savedMenuIndex = this.menuIndex;
                this.menuIndex = 1;
                this.menus[this.menuIndex].open(0);
            } else if (this.confirmState == 2) {
                this.menus[this.menuIndex].close();
                this.savedMenuIndex = -1;
                // Menu 0 becomes current again and ends closed, whichever menu the dismissal
                // started from.
                this.menuIndex = 0;
                this.menus[this.menuIndex].open(0);
                this.menus[this.menuIndex].close();
                // If this was the cell's only unit, the cell point is dropped before rebuilding so
                // no empty cell stays in the list; the count is taken before dismissUnit runs.
                boolean lastUnit = false;
                if (Game.cellsByCoord
                        .get(this.items[this.itemIndex].toString()).count() == 1) {
                    lastUnit = true;
                }
                Game.dismissUnit(
                        this.selectedUnit.id,
                        this.items[this.itemIndex]);
                Vector newItems = new Vector();
                for (int i = 0; i < this.items.length; i++) {
                    if (i != this.itemIndex || !lastUnit) {
                        newItems.addElement(this.items[i]);
                    }
                }
                // Rebuilding resets the frame, the view and the cursor to the first unit of the
                // new list.
                setup(this.viewWidth, this.mode, newItems);
            }
            this.confirmState = 0;
        } else if (action.equals("Воскресить")) {
            // A resurrect needs the shown gold price and at least 1 crystal. The player's cell may
            // hold at most 5 units.
            if (Game.gold < this.items[this.itemIndex].x) {
                Game.canvas.showMessage("Недостаточно золота");
            } else if (Game.crystals <= 0) {
                Game.canvas.showMessage("Недостаточно кристаллов");
            } else if (Game.cellsByCoord
                    .containsKey(Game.playerPosition.toString())
                    && (Game.cellsByCoord.get(Game.playerPosition.toString()))
                            .count() >= 5) {
                Game.canvas.showMessage("Максимальное кол-во юнитов в замке");
            } else {
                String cmd = "a=res&s=" + Game.sessionKey + "&un="
                        + this.selectedUnit.id;
                String sign = GameCanvas.request(cmd, "");
                String[] parts = Game.splitString(sign, ";");
                short code = Short.parseShort(parts[0]);
                if (code != 1) {
                    Game.canvas.showMessage(Game.errorMessages[Integer
                            .parseInt(parts[1])]);
                    return;
                }
                // Gold and the crystal are deducted locally only after the server reports success.
                Game.gold -= this.items[this.itemIndex].x;
                Game.crystals -= 1;
                // On success, parts[1] and parts[2] give the restored hp and moves.
                this.selectedUnit.hp = Integer.parseInt(parts[1]);
                this.selectedUnit.moves = Short.parseShort(parts[2]);
                // The unit leaves its old cell and joins the player's cell; if the player's
                // position has no stack yet, one is created along with a coordList entry.
                Game.removeUnit(this.selectedUnit.id, this.items[this.itemIndex]);
                if (!Game.cellsByCoord
                        .containsKey(Game.playerPosition.toString())) {
                    Game.coordList.addElement(Game.playerPosition);
                    Game.cellsByCoord.put(Game.playerPosition.toString(),
                            new UnitStack(this.selectedUnit, Game.playerName));
                } else {
                    Game.cellsByCoord.get(Game.playerPosition.toString())
                            .addCopy(this.selectedUnit);
                }
                this.menus[this.menuIndex].close();
                // Afterwards the map opens in move mode at the player's position.
                Vector params = new Vector(2);
                params.addElement(MapScreen.MODE_MOVE);
                params.addElement(Game.playerPosition);
                Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
            }
        } else if (this.menuIndex == 1) {
            // Reached only from menu 1, whose entries match none of the action strings above.
            if (action.equals("Подтвердить")) {
                this.confirmState = 2;
            } else if (action.equals("Отмена")) {
                this.confirmState = 1;
            }
            activateMenuItem();
        } else if (action.equals("Написать")) {
            this.menus[this.menuIndex].close();
            // The recipient is prefilled with the cell owner. The form's ITEM command later
            // schedules submitInput.
            this.dialog.setText(0, this.ownerName);
            this.dialog.setText(1, "");
            Game.display.setCurrent(this.dialog.getForm());
        }
    }
}
