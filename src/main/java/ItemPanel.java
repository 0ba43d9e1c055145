/*
 * Shows the castle building at index params[0]: its name and level, then either an upgrade offer
 * with its gold cost or the minimum player X it needs, then its bonus description, all read from
 * Game's parallel building arrays. Key 0 or soft key 9 tries the upgrade, and soft key 10 returns
 * to the castle screen. A successful upgrade stores the server's new gold, building stat,
 * requirement and cost, raises the level, and returns to the castle screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemPanel implements GameScreen {
  
  private String title;
  private String upgradeText;
  private String description;
  
  private boolean canUpgrade;
  private int itemIndex;
  
  public final void setup(int x, int y, Vector params) {
    // Element 0 must be an Integer that is a valid index into every building array.
    itemIndex = ((Integer)params.elementAt(0)).intValue();
    
    title = Game.buildingNames[itemIndex] + " " + Game.buildingLevels[itemIndex] + "\u0443\u0440.";
    
    canUpgrade = true;
    
    // Decided once, here: for example, with a required X of 5 and a player at X 3, the upgrade
    // text is never built.
    if (Game.playerPosition.x >= Game.buildingMinX[itemIndex]) {
      upgradeText = "\u0423\u043b\u0443\u0447\u0448\u0438\u0442\u044c \u0434\u043e " + (Game.buildingLevels[itemIndex] + 1) + "\u0443\u0440." + " (" + Game.buildingCosts[itemIndex] + " " + "\u0437\u043e\u043b\u043e\u0442\u0430" + ")";
    }
    else {
      canUpgrade = false;
    }
    
    description = Game.bonusDescriptions[itemIndex];
  }
  
  public final void handleKey(int key_code) {
    switch (key_code) {
      case 0:
        purchase();
        break;
    }
  }
  
  public final void handleSoftKey(short id) {
    if (id == 9) {
      purchase();
    }
    if (id == 10) {
      Vector par = new Vector(1);
      par.addElement(new Integer(0));
      Game.canvas.switchScreen(GameCanvas.SCREEN_CASTLE, par);
    }
  }
  
  public final void closeMenu() {}
  
  public final void submitInput() {}
  
  public final void paint(Graphics g, int x, int y) {
    
    g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
    g.fillRect(0, 0, x, y);
    
    g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
    g.setFont(Game.font);
    
    Game.drawResources(g, x, 2, false);
    // y is reused as the running text row, starting below the resources line.
    y = 2 + Game.rowHeight;
    
    g.drawString(title, (x - Game.font.stringWidth(title)) / 2, y, Graphics.TOP | Graphics.LEFT);
    y += Game.rowHeight;
    
    if (canUpgrade) {
      g.drawString(upgradeText, 2, y, Graphics.TOP | Graphics.LEFT);
      y += Game.rowHeight;
      // Underlines the offer one pixel above the next row, as wide as its text.
      g.drawLine(2, y - 1, 2 + Game.font.stringWidth(upgradeText), y - 1);
      y += Game.rowHeight;
    }
    else {
      g.drawString("\u0414\u043b\u044f \u0443\u043b\u0443\u0447\u0448\u0435\u043d\u0438\u044f \u043d\u0443\u0436\u0435\u043d", 2, y, Graphics.TOP | Graphics.LEFT);
      y += Game.rowHeight;
      g.drawString("\u0437\u0430\u043c\u043e\u043a \u043d\u0430 \u0425" + Game.buildingMinX[itemIndex] + "+", 2, y, Graphics.TOP | Graphics.LEFT);
      // Both branches leave one empty row before the description.
      y += 2 * Game.rowHeight;
    }
    
    g.drawString(description, 2, y, Graphics.TOP | Graphics.LEFT);
  }
  
  private void purchase() {

    // Key handlers call this without checking, so the requirement is enforced here.
    if (!canUpgrade) { return; }
    String server_response = GameCanvas.request("a=upb&s=" + Game.sessionKey + "&ty=" + itemIndex, "");
    String[] parsed_response = Game.splitString(server_response, ";");
    
    // A zero status shows the message indexed by field 1 and changes nothing.
    if (Short.parseShort(parsed_response[0]) == 0) {
      Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(parsed_response[1])]);
      return;
    }

    // On success, fields 1 to 4 are the new gold, the building's new stat value, the next required
    // X and the next cost.
    Game.gold = Integer.parseInt(parsed_response[1]);

    // The building name picks which Game field takes field 2; for any other name, field 2 is
    // ignored.
    if (Game.buildingNames[itemIndex].equals("\u0421\u0442\u0435\u043d\u0430")) {
      Game.wallBonus = Integer.parseInt(parsed_response[2]);
    }
    else if (Game.buildingNames[itemIndex].equals("\u0411\u0430\u0440\u0430\u043a\u0438")) {
      Game.maxUnits = Integer.parseInt(parsed_response[2]);
    }
    else if (Game.buildingNames[itemIndex].equals("\u0420\u0430\u0442\u0443\u0448\u0430")) {
      Game.goldIncome = Integer.parseInt(parsed_response[2]);
    }
    else if (Game.buildingNames[itemIndex].equals("\u0411\u0430\u0448\u043d\u044f")) {
      Game.maxMana = Integer.parseInt(parsed_response[2]);
    }

    Game.buildingMinX[itemIndex] = Integer.parseInt(parsed_response[3]);
    Game.buildingCosts[itemIndex] = Integer.parseInt(parsed_response[4]);
    // The level is raised locally rather than read from the response.
    Game.buildingLevels[itemIndex] += 1;
    
    Vector par = new Vector(1);
    par.addElement(new Integer(0));
    Game.canvas.switchScreen(GameCanvas.SCREEN_CASTLE, par);
  }
}
