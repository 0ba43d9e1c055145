/*
 * Runs a training fight on a 9x9 map of 40-pixel tiles. The hero stands on the centre tile and
 * aims at one of the 3x3 tiles around it. setup asks the server to start a match and, only on
 * success, sets active and builds the layers; while active is false, paint shows only the menu and
 * the movement keys are ignored. Selecting the opponent's tile sends an attack whose reply updates
 * exp, level and the opponent's tile. The menu's "Закончить" stores the results in the hero's slot
 * and returns to the map.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class TrainingScreen implements GameScreen {
	
	/**
	 * Index 0 to 8 in the 3x3 block around the centre, row by row, so 4 is the hero's own tile. It
	 * is compared with opponentCell to decide whether select attacks.
	 */
	private short cursorCell;
	private Sprite cursorSprite;
	private Sprite directionSprite;
	
	private int matchId;
	private short opponentCell;
	private Unit opponent;
	private Unit player;
	
	private Point heroKey;
	/**
	 * Set only after the start request succeeds. It gates painting of the arena and the movement
	 * and attack keys.
	 */
	private boolean active;
	private int slot;
	
	private TiledLayer backgroundLayer;
	private TiledLayer objectLayer;
	private LayerManager layers;
	
	private ListMenu menu;
	private int viewWidth;
	private int viewHeight;
	
	private short frameTick;
	
	
	public TrainingScreen() {
		this.menu = new ListMenu(new String[] { "Закончить" });
		// Фоновый слой
		this.backgroundLayer = new TiledLayer(9, 9, Game.terrainImage, 40, 40);
		// Слой объектов
		this.objectLayer = new TiledLayer(9, 9, Game.overlayImage, 40, 40);
		// Заполнение ячеек по умолчанию
		for (int i = 0; i < 81; i++)
		{
			int x = i % 9;
			int y = i / 9;
			objectLayer.setCell(x, y, 0);
			backgroundLayer.setCell(x, y, 5);
		}
		backgroundLayer.setCell(4, 4, 2);
		// The eight object tiles set here ring the centre (4,4), covering columns and rows 3 to 5.
		objectLayer.setCell(5, 4, 12);
		objectLayer.setCell(5, 3, 8);
		objectLayer.setCell(4, 3, 7);
		objectLayer.setCell(3, 3, 6);
		objectLayer.setCell(3, 4, 17);
		objectLayer.setCell(3, 5, 11);
		objectLayer.setCell(4, 5, 10);
		objectLayer.setCell(5, 5, 9);
		// Спрайты
		this.directionSprite = new Sprite(Game.wayImage);
		this.cursorSprite = new Sprite(Game.cursorImage, 40, 40);
		this.cursorSprite.nextFrame();
	}

	public final void setup(int width, int height, Vector data) {
		this.viewWidth = width;
		this.viewHeight = height;
		this.active = false;
		// Ячейка героя
		this.heroKey = new Point((Point) data.elementAt(0));
		// Слот
		this.slot = ((Integer) data.elementAt(1)).intValue();
		// The player Unit is built from the entry at slot in the cell found by heroKey's string,
		// and confirmAction later writes back to that same entry.
		this.player = new Unit(Game.cellsByCoord.get(heroKey.toString()).get(slot));
		this.directionSprite.setVisible(false);
		// Подключение к серверу
		try {
			String request = "a=sth&s=" + Game.sessionKey + "&un=" + this.player.id;
			String response = GameCanvas.request(request, "");
			String[] params = Game.splitString(response, ";");
			// Reply fields are split on ';'. Status 0 carries an error index and leaves active
			// false. Otherwise field 1 is the match id, field 2 goes into the opponent Unit, and
			// field 3 is the opponent's tile index.
			if (Short.parseShort(params[0]) == 0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(params[1])]);
				return;
			}
			this.matchId = Integer.parseInt(params[1]);
			this.opponentCell = Short.parseShort(params[3]);
			this.opponent = new Unit(0, (short)10, Short.parseShort(params[2]), 0, (short)0, (short)0, 2000, 2000, (short)0, (short)0, (short)0);
			this.active = true;
		} catch (Exception e) {
			Game.canvas.showMessage(e.toString());
			return;
		}
		this.cursorCell = 4;
		// Pixel 160 is 4 x 40, the top-left of the centre tile, so the cursor starts on the hero.
		this.cursorSprite.setPosition(160, 160);
		// Слои
		this.layers = new LayerManager();
		// Герой
		this.player.sprite.setVisible(true);
		this.player.sprite.setPosition(160, 160);
		// Противник
		this.opponent.sprite.setVisible(true);
		// Tile index to pixels: cell 2 gives ((3 + 2) * 40, (3 + 0) * 40) = (200, 120), which is
		// the tile up and to the right of the hero.
		this.opponent.sprite.setPosition((3 + opponentCell % 3) * 40, (3 + opponentCell / 3) * 40);
		// Установка
		this.layers.append(directionSprite);
		// LayerManager draws the first appended layer on top, so the direction marker sits above
		// the sprites and the background sits at the bottom.
		this.layers.append(player.sprite);
		this.layers.append(opponent.sprite);
		this.layers.append(cursorSprite);
		this.layers.append(objectLayer);
		this.layers.append(backgroundLayer);
		// Centres the 360-pixel world (9 x 40) in the view; moveBy later recentres the view on the
		// cursor.
		this.layers.setViewWindow((360 - width) / 2, (360 - height) / 2, width, height);
		this.frameTick = 0;
	}

	public final void paint(Graphics g, int width, int height) {		
		// Очистка
		g.setColor(Game.backgroundColor.getRed(), Game.backgroundColor.getGreen(), Game.backgroundColor.getBlue());
		g.fillRect(0, 0, width, height);
		
		if (active == false)
		{
			menu.paint(g, width, height);
			return;
		}
		
		// The hero blinks by paint count: it is hidden from the 12th paint and shown again at the
		// 24th, when the counter restarts.
		frameTick++;
		if (frameTick == 12)
		{
			player.sprite.setVisible(false);
		} else if (frameTick == 24)
		{
			player.sprite.setVisible(true);
			frameTick = 0;
		}
		
		// Слои
		layers.paint(g, 0, 0);
		
		// Уровень и опыт
		g.setColor(Game.textColor.getRed(), Game.textColor.getGreen(), Game.textColor.getBlue());
		g.setFont(Game.font);
		g.drawString("lvl:" + player.level + " exp:" + player.exp + "/" + Game.levelExp((short)(player.level + 1)), 2, 2, Graphics.TOP | Graphics.LEFT);
		if (cursorCell == opponentCell)
		{
			g.drawString(Game.unitNames[10] + " lvl:" + opponent.level, 2, height - Game.rowHeight, Graphics.TOP | Graphics.LEFT);
		}
		// Меню
		menu.paint(g, width, height);
	}

	public final void handleKey(int keyCode) {
		// While the menu is open it receives up, down and select, and every other key is ignored.
		if (menu.isOpen()) {
			switch (keyCode) {
				case 2: // вверх
					menu.moveCursor(-1);
					break;
				case 4: // вниз
					menu.moveCursor(1);
					break;
				case 0: // выбор
					confirmAction();
					break;
			}
			return;
		}
		// Without a started match there is no arena to move in or opponent to strike.
		if (!active) {
			return;
		}
		// Keys 1 to 4 aim one tile left, right, up or down, and keys 5 to 8 aim diagonally. Each
		// aim is taken from the hero's tile, not from the previous cursor.
		switch (keyCode) {
		case 1:
			moveBy(-1, 0);
			break;
		case 3:
			moveBy(1, 0);
			break;
		case 2:
			moveBy(0, -1);
			break;
		case 4:
			moveBy(0, 1);
			break;
		case 5:
			moveBy(-1, -1);
			break;
		case 6:
			moveBy(1, -1);
			break;
		case 7:
			moveBy(1, 1);
			break;
		case 8:
			moveBy(-1, 1);
			break;
		case 0:
			// Атака противника
			if (cursorCell == opponentCell)
			{
				// The reply gives the new exp, the new level and the opponent's next tile.
				try {
					String request = "a=atd&s=" + Game.sessionKey + "&id=" + matchId + "&pl=" + cursorCell;
					String response = GameCanvas.request(request, "");
					String[] params = Game.splitString(response, ";");
					if (Short.parseShort(params[0]) == 0)
					{
						Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(params[1])]);
						return;
					}
					this.player.exp = Integer.parseInt(params[1]);
					this.player.level = Short.parseShort(params[2]);
					this.opponentCell = Short.parseShort(params[3]);
					this.opponent.sprite.setPosition((3 + opponentCell % 3) * 40, (3 + opponentCell / 3) * 40);
				} catch (Exception e) {
					Game.canvas.showMessage(e.toString());
					return;
				}
			}
			break;
		}
	}

	/**
	 * The left soft key opens the menu at its first item, or confirms when the menu is already
	 * open. The right soft key only closes it.
	 */
	public final void handleSoftKey(short code) {
		switch (code) {
		case 9: // левый софт
			if (!menu.isOpen()) {
				menu.open(0);
			} else {
				confirmAction();
			}
			break;
		case 10: // правый
			if (menu.isOpen())
				menu.close();
			break;
		}
	}

	public void closeMenu() {
		menu.close();
	}

	public void submitInput() {
	}
	
	// Перемещение курсора на соседнюю клетку
	private void moveBy(int dx, int dy)
	{
		// Example: dx = 1, dy = -1 gives cell 4 + 1 - 3 = 2 and cursor pixel (200, 120).
		this.cursorCell = (short) (4 + dx + 3 * dy);
		this.cursorSprite.setPosition(160 + dx * 40, 160 + dy * 40);
		this.layers.setViewWindow(this.cursorSprite.getX() - (this.viewWidth - 40) / 2, this.cursorSprite.getY() - (this.viewHeight - 40) / 2, this.viewWidth, this.viewHeight);
		// Diagonal moves use the diagonal image, rotated 90 degrees when dx and dy share a sign.
		// Straight moves use the plain image, rotated for vertical moves.
		if (dx != 0 && dy != 0)
		{
			this.directionSprite.setImage(Game.wayDiagonalImage, 40, 40);
			if (dx*dy > 0)
			{
				this.directionSprite.setTransform(Sprite.TRANS_ROT90);
			} else
			{
				this.directionSprite.setTransform(Sprite.TRANS_NONE);
			}
		} else
		{
			this.directionSprite.setImage(Game.wayImage, 40, 40);
			if (dy != 0)
			{
				this.directionSprite.setTransform(Sprite.TRANS_ROT90);
			} else
			{
				this.directionSprite.setTransform(Sprite.TRANS_NONE);
			}
		}
		// The double keeps the half step, placing the marker halfway to the target, e.g. dx = -1
		// gives x 140; integer division would give 0.
		this.directionSprite.setPosition((int) (160 + (double) dx / 2 * 40), (int) (160 + (double) dy / 2 * 40));
		this.directionSprite.setVisible(true);
	}
	
	// Выполнение действия
	private void confirmAction() {
		String selItem = menu.selectedItem();
		if (selItem.equals("Закончить")) {
			// Закончить
			Game.cellsByCoord.get(heroKey.toString()).setExpAt(slot, player.exp);
			Game.cellsByCoord.get(heroKey.toString()).setLevelAt(slot, player.level);
			// exp and level are written back to the hero's slot before the request, so they are
			// kept even if it fails.
			try {
				String request = "a=enh&s=" + Game.sessionKey + "&id=" + matchId;
				String response = GameCanvas.request(request, "");
				String[] params = Game.splitString(response, ";");
				if (Short.parseShort(params[0]) == 0) {
					Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(params[1])]);
				} else {
					// Reply fields 1 to 3 are stored in the hero's slot as attack, defense and max
					// HP.
					Game.cellsByCoord.get(heroKey.toString()).setAttackAt(slot, Short.parseShort(params[1]));
					Game.cellsByCoord.get(heroKey.toString()).setDefenseAt(slot, Short.parseShort(params[2]));
					Game.cellsByCoord.get(heroKey.toString()).setMaxHpAt(slot, Short.parseShort(params[3]));
				}
			} catch (Exception e) {
				Game.canvas.showMessage(e.toString());
			}
			// The map opens in reserve mode whether the finish request succeeded, failed or threw.
			Vector arguments = new Vector(1);
			arguments.addElement(MapScreen.MODE_RESERVE);
			Game.canvas.switchScreen(GameCanvas.SCREEN_MAP, arguments);
		}
	}
}
