/*
 * Shows the castle summary: four building rows with level and stats, a row that opens the map, and
 * the player's coordinates. One cursor runs over the building rows and the map row and wraps at
 * both ends. The selected row is underlined in paint. select() passes either the building index or
 * a move-mode map request to Game.canvas.switchScreen. Soft key 10 leaves for the map in reserve
 * mode.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CastleScreen implements GameScreen {
    /**
     * Highlighted row: values below buildingNames.length pick a building, and a value equal to it
     * picks the map row.
     */
    private short cursor;
    private short itemCount;

    public CastleScreen() {
        this.cursor = 0;
        // One row per building plus the map row; with four buildings this is 5, so cursor runs
        // 0..4.
        this.itemCount = (short) (Game.buildingNames.length + 1);
    }

    public final void setup(final int width, final int height, final Vector params) {
        // Each visit starts on the first building; width, height and params are not used.
        this.cursor = 0;
    }

    /**
     * Action 0 selects, 2 moves up, 4 moves down; any other action is ignored.
     */
    public final void handleKey(final int action) {
        switch (action) {
            case 0: {
                this.select();
                return;
            }
            case 2: {
                this.moveCursor(-1);
                return;
            }
            case 4: {
                this.moveCursor(1);
                return;
            }
        }
    }

    /**
     * Command 9 acts like action 0; command 10 returns to the map in reserve mode.
     */
    public final void handleSoftKey(final short command) {
        if (command == 9) {
            this.select();
        }
        else if (command == 10) {
            final Vector params;
            (params = new Vector(1)).addElement(MapScreen.MODE_RESERVE);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
        }
    }

    public final void closeMenu() {
    }

    public final void submitInput() {
    }

    public final void paint(final Graphics graphics, final int width, final int height) {
        graphics.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
        graphics.setFont(Game.font);
        Game.drawResources(graphics, width, 2, false);
        // Rows use buildingNames and buildingLevels at indexes 0..3 directly, so both need at
        // least four entries.
        graphics.drawString(Game.buildingNames[0] + " " + Game.buildingLevels[0] + "\u0443\u0440." + " +" + Game.wallBonus, 2, 2 * Game.rowHeight, 0);
        graphics.drawImage(Game.defenseIcon, 3 + Game.font.stringWidth(Game.buildingNames[0] + " " + Game.buildingLevels[0] + "\u0443\u0440." + " +" + Game.wallBonus), 2 * Game.rowHeight + 1, 0);
        graphics.drawString(Game.buildingNames[1] + " " + Game.buildingLevels[1] + "\u0443\u0440." + " " + Game.countUnits() + "/" + Game.maxUnits + " " + "юниты", 2, 3 * Game.rowHeight, 0);
        graphics.drawString(Game.buildingNames[2] + " " + Game.buildingLevels[2] + "\u0443\u0440." + " " + Game.goldIncome + " " + "зол./цикл", 2, 4 * Game.rowHeight, 0);
        graphics.drawString(Game.buildingNames[3] + " " + Game.buildingLevels[3] + "\u0443\u0440." + " " + Game.mana + "/" + Game.maxMana + " " + "мана", 2, 5 * Game.rowHeight, 0);
        graphics.drawString("Показать на карте", 2, 6 * Game.rowHeight, 0);
        graphics.drawString("X: " + Game.playerPosition.x + ", Y: " + Game.playerPosition.y, 2, 7 * Game.rowHeight, 0);
        // Underline width defaults to 10 and is replaced by the width of the selected row's
        // leading text.
        int stringWidth = 10;
        if (this.cursor < Game.buildingNames.length) {
            stringWidth = Game.font.stringWidth(Game.buildingNames[this.cursor]);
        }
        else if (this.cursor == Game.buildingNames.length) {
            stringWidth = Game.font.stringWidth("Показать на карте");
        }
        // Building i is drawn at row 2 + i, so the line sits 3 px above the top of the next row,
        // just under the text; with rowHeight 12 and cursor 0 the text is at y 24 and the line at
        // y 33, from x 2 to x stringWidth.
        graphics.drawLine(2, Game.rowHeight * (3 + this.cursor) - 3, stringWidth, Game.rowHeight * (3 + this.cursor) - 3);
    }

    /**
     * Only steps of -1, 0 or 1 are taken, because the wrap below corrects a single step only; with
     * itemCount 5, cursor 0 plus -1 gives -1 and wraps to 4, and 4 plus 1 gives 5 and wraps to 0.
     */
    private void moveCursor(final int delta) {
        if (Math.abs(delta) > 1) {
            return;
        }
        this.cursor += delta;
        if (this.cursor < 0) {
            this.cursor += this.itemCount;
        }
        else if (this.cursor == this.itemCount) {
            this.cursor -= this.itemCount;
        }
    }

    /**
     * Building entries open SCREEN_BUILDING with the building index; the map entry opens
     * SCREEN_MAP in move mode at the player position.
     */
    private void select() {
        if (this.cursor < Game.buildingNames.length) {
            final Vector params;
            (params = new Vector(1)).addElement(new Integer(this.cursor));
            Game.canvas.switchScreen(GameCanvas.SCREEN_BUILDING, params);
        }
        else if (this.cursor == Game.buildingNames.length) {
            final Vector params;
            (params = new Vector(2)).addElement(MapScreen.MODE_MOVE);
            params.addElement(Game.playerPosition);
            Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, params);
        }
    }
}
