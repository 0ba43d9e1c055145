/*
 * Drives the world-map screen of a tile game on MIDP. It draws an 11 by 11 cell window around a
 * centre point and moves a cursor over it. The player can pick one unit from a stack, walk a path
 * cell by cell, then send a move, attack, capture or spell to the server through
 * GameCanvas.request. All map data lives in Game's shared tables (tileCodes, cellsByCoord,
 * coordList, castlesByCoord); each commit method updates them from the reply, then calls
 * loadRegion to rebuild the layers. After an attack or spell, busy blocks input until paint sees
 * both BattleAnimation players stopped and reloads the region. loadRegion creates the
 * LayerManager, so a region must be loaded before paint runs.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapScreen implements GameScreen {
	/**
	 * Mode tags that setup reads from element 0 of its argument vector. setup compares them with
	 * equals, so any Integer of equal value works. MODE_SELECT centres on Game.playerPosition and
	 * MODE_MOVE on the Point at element 1.
	 */
	public static final Integer MODE_SELECT=new Integer(1);
	public static final Integer MODE_MOVE=new Integer(2);
	public static final Integer MODE_RESERVE=new Integer(3);
	/**
	 * Icons for the four stat boxes in paint, in the order attack, defense, hp/maxHp,
	 * moves/maxMoves.
	 */
	private static final Image[] STAT_ICONS={Game.attackIcon,Game.defenseIcon,Game.hpIcon,Game.moveIcon};
	/**
	 * Both layers are 11 by 11 cells of 40 pixels, so each is 440 pixels square and the centre
	 * cell (5,5) starts at pixel 200.
	 */
	private TiledLayer terrainLayer;  //terrain tiles
	private TiledLayer overlayLayer;  //object tiles drawn over the terrain
	private LayerManager layers;
	/**
	 * Its frame is advanced with nextFrame once when a unit becomes selected and once when that
	 * selection ends.
	 */
	private Sprite cursorSprite;
	/**
	 * Centre of the window last built by loadRegion; moveCursor measures the cursor's distance
	 * from it to decide when to rebuild.
	 */
	private Point mapCenter;	//old center of visible cells of map
	private Point cursor;		//current cursor position (absolute coord.)
	/**
	 * Set by commitAttack and commitMagic; paint reloads the region here once both animations
	 * stop.
	 */
	private Point pendingTarget;	//region center to load after battle ends
	private short selectedStep=0;  //1-based index of the selected unit in its stack, 0 if none
	/**
	 * Counts paint calls while a unit is selected: its sprite hides at 12 and shows again at 24,
	 * where the counter restarts, so one blink lasts 24 frames.
	 */
	private short animFrame=0;     //blink counter of the selected unit
	/**
	 * Index of the menu to return to after the confirm menu, or -1 when no confirmation is
	 * pending.
	 */
	private short pendingMenu;
	/**
	 * Answer from the confirm menu: 0 none yet, 1 for "Отмена", 2 for "Подтвердить". It is reset
	 * to 0 once the asking menu has handled it.
	 */
	private short pendingAction;
	/**
	 * viewX and viewY are the view window origin inside the 440-pixel layers.
	 */
	private int viewX,viewY;	//view window origin in layer coordinates
	/**
	 * viewOffsetX and viewOffsetY are the screen position where the layers are painted when the
	 * screen is larger than they are. clipWidth and clipHeight are the window size passed to
	 * setViewWindow.
	 */
	private int viewWidth,viewHeight,viewOffsetX,viewOffsetY,clipWidth,clipHeight;
	/**
	 * attackPending is set when the path ends on a foreign stack, and movePending when it ends on
	 * an empty cell with overlay row 1 to 5. Either flag stops further steps. busy blocks all key
	 * handling while a battle animation plays.
	 */
	private boolean attackPending,movePending,busy;
	/**
	 * Element 0 is the selected unit's cell and each later element is one step. There is one arrow
	 * sprite per step, kept at the front of the layers with the newest at index 0.
	 */
	private Vector path;			//list of absolute coordinates of cells in path
	/**
	 * Rebuilt by loadRegion and read by paint to draw one dot per unit under each stack.
	 */
	private Vector visibleUnitCells;	//visible cells that hold units
	/**
	 * Indices: 0 own-fort menu, 1 unit menu, 2 confirm, 3 chat, 4 rating, 5 magic attack.
	 * currentMenu picks the one that gets keys and is painted.
	 */
	private ListMenu[] menus;
	private short currentMenu;
	/**
	 * effectPlayer shows the attack and secondEffect the counterattack. paint draws only
	 * effectPlayer while it runs and shows secondEffect once it stops.
	 */
	private BattleAnimation effectPlayer,secondEffect; //priority effect and 2nd
	
	public MapScreen() {
		terrainLayer=new TiledLayer(11,11,Game.terrainImage,40,40);
		overlayLayer=new TiledLayer(11,11,Game.overlayImage,40,40);
		cursorSprite=new Sprite(Game.cursorImage,40,40);
		mapCenter=new Point(0,0);
		cursor=new Point(0,0);
		effectPlayer=new BattleAnimation();
		secondEffect=new BattleAnimation();
		path=new Vector();
		visibleUnitCells=new Vector();
		// All six slots are filled below, which setup and closeMenu rely on when they close
		// indices 0 to 5.
		menus=new ListMenu[6];
		//ownfort menu
		menus[0]=new ListMenu(new String[] {"Замок","Войска","Наем войск",
		"Общение","История","Рейтинг","Обновить","Перезайти","Выход"});
		//unit menu
		menus[1]=new ListMenu(new String[] {"Уволить"});
		//confirm menu
		menus[2]=new ListMenu(new String[] {"Отмена","Подтвердить"});
		//chat menu
		menus[3]=new ListMenu(new String[] {Game.chatTypeNames[1],Game.chatTypeNames[2],Game.chatTypeNames[3],"Онлайн","Форум","Назад"});
		//magic attack menu
		menus[5]=new ListMenu(new String[] {"Магич. стрела","Массовый урон"});
		//rating menu
		menus[4]=new ListMenu(new String[] {"Рейтинг юнитов","Рейтинг замка","Назад"});

		currentMenu=0;
	}

	public final void setup(int width,int height,Vector args) {
		// Clears any half-finished confirmation and the busy flag so input is accepted from the
		// start.
		pendingMenu=-1;
		busy=false;
		pendingAction=0;
		viewWidth=width;
		viewHeight=height;
		for (int i=0;i<6;i++) {
			menus[i].close();
		}
		Integer mode;
		mode=(Integer)args.elementAt(0);
		// Any mode other than MODE_SELECT and MODE_MOVE loads nothing, so the previous region and
		// layers stay as they were.
		if (mode.equals(MODE_SELECT)) {
			loadRegion(Game.playerPosition);
		}
		else if (mode.equals(MODE_MOVE)) {
			loadRegion((Point)args.elementAt(1));
		}
	}

	/**
	 * Codes 1 to 4 are left, up, right and down; 5 to 8 are the diagonals up-left, up-right,
	 * down-right and down-left; 0 is select. With no unit selected they move the cursor and 11
	 * opens the troops screen. With a unit selected they extend or shorten its path. While a menu
	 * is open only 2, 4 and 0 act, moving its cursor or choosing the item.
	 */
	public final void handleKey(int code) {
		if (busy) {
			return;
		}
		// Only currentMenu is checked, so the other menus are expected to be closed whenever one
		// is on screen.
		if (menus[currentMenu].isOpen()==false) {
			if (selectedStep==0) {
				switch (code) {
					case 0: tapSelected((short)2); break;
					case 1:
					moveCursor(-1,0);
					break;
					case 2: moveCursor(0,-1); break;
					case 3:
					moveCursor(1,0); break;
					case 4: moveCursor(0,1); break;
					case 5: moveCursor(-1,-1); break;
					case 6: moveCursor(1,-1); break;
					case 7: moveCursor(1,1); break;
					case 8: moveCursor(-1,1); break;
					case 11:tapSelected((short)1); break;
				}
			}
			else {
				switch (code) {
					case 0: tapSelected((short)2); break;
					case 1: stepPath(-1,0); break;
					case 2: stepPath(0,-1); break;
					case 3: stepPath(1,0); break;
					case 4: stepPath(0,1); break;
					case 5: stepPath(-1,-1); break;
					case 6: stepPath(1,-1); break;
					case 7: stepPath(1,1); break;
					case 8: stepPath(-1,1); break;
				}
			}
			return;
		}
		if (menus[currentMenu].isOpen()) {
			switch (code) {
				case 2: menus[currentMenu].moveCursor(-1); break;
				case 4: menus[currentMenu].moveCursor(1); break;
				case 0: activateMenuItem(); break;
			}
		}
	}

	/**
	 * Soft key 9 opens the own-fort menu, or the unit menu when a unit is selected, and chooses
	 * the item when a menu is already open. Soft key 10 closes an open menu, or otherwise drops
	 * the selection.
	 */
	public final void handleSoftKey(short softKeyNumber) {
		if (busy) return;
		if (softKeyNumber==9) {
			if ((menus[currentMenu].isOpen())==false) {
				if (selectedStep==0) {
					currentMenu=0;
				}
				else {
					currentMenu=1;
				}
				menus[currentMenu].open(0);
				return;
			}
			if (menus[currentMenu].isOpen()) {
				activateMenuItem();
				return;
			}
		}
		else if (softKeyNumber==10) {
			if (menus[currentMenu].isOpen()) {
				menus[currentMenu].close();
				return;
			}
			// Cancelling restores the stack to showing only its first sprite. It then removes one
			// arrow layer at index 0 per step, so a path of 3 points removes 2 arrows.
			if (selectedStep>0) {
				cursorSprite.nextFrame();
				Game.cellsByCoord.get(((Point)path.firstElement()).toString())
				.get(selectedStep-1).sprite.setVisible(false);
				Game.cellsByCoord.get(((Point)path.firstElement()).toString())
				.first().sprite.setVisible(true);
				selectedStep=0;
				animFrame=0;
				while (path.size()>1) {
					layers.remove(layers.getLayerAt(0));
					path.setSize(path.size()-1);
				}
				path=new Vector();
				attackPending=false;
				movePending=false;
			}
			return;
		}
	}

	public final void closeMenu() {
		for (int i=0;i<6;i++) {
			menus[i].close();
		}
	}

	public final void submitInput() {
	}

	public final void paint(Graphics g,int w,int h) {
		// Once both animations of a battle have stopped, input is re-enabled. The region is
		// rebuilt around pendingTarget so the layers match the updated unit tables.
		if (busy==true&&effectPlayer.isRunning()==false&&secondEffect.isRunning()==false) {
			busy=false;
			loadRegion(pendingTarget);
		}
		g.setColor(Game.midGreyColor.getRed(),Game.midGreyColor.getGreen(),Game.midGreyColor.getBlue());
		g.fillRect(0,0,w,h);
		// viewOffsetX and viewOffsetY are nonzero only when the screen is larger than the layers.
		layers.paint(g,viewOffsetX,viewOffsetY);
		if (effectPlayer.isRunning()) {
			effectPlayer.paint(g,w,h);
		}
		else if (secondEffect.isRunning()) {
			secondEffect.paint(g,w,h);
		}
		else {
			// The selected unit blinks only while no animation plays.
			if (selectedStep>0) {
				animFrame++;
				if (animFrame==12) {
					Game.cellsByCoord.get(((Point)path.firstElement()).toString())
					.get(selectedStep-1).sprite.setVisible(false);
				}
				else if (animFrame>=24) {
					animFrame=0;
					Game.cellsByCoord.get(((Point)path.firstElement()).toString())
					.get(selectedStep-1).sprite.setVisible(true);
				}
			}
		}
		Point p;
		short sz,j;
		int sx,sy;
		try {
			//draw dots under map units
			for (int k=0;k<visibleUnitCells.size();k++) {
				p=(Point)visibleUnitCells.elementAt(k);
				// The cursor cell is taken to sit at the screen centre, so a cell's left edge is
				// (p.x-cursor.x-0.5)*40+w/2 and the dot row starts 2 pixels in. Example: w 240,
				// cursor (10,10), p (11,10) gives sx=20+120+2=142. Vertically the row sits 6
				// pixels above the cell's bottom edge.
				if ((sx=(int)((p.x-cursor.x-0.5)*40.0+w/2.0+2.0))>=0&&sx
				<w) {
					if ((sy=(int)((p.y-cursor.y+0.5)*40.0+h/2.0-4.0
					-2.0))>=0&&sy<h) {
						// Dot colour is yellow for "Neutral" stacks, blue for the player's own
						// (title Game.playerName) and red for others.
						if (Game.cellsByCoord.get(p.toString()).title.equals("Neutral")){
							g.setColor(Game.yellowColor.getRgb());
						}
						else if (Game.cellsByCoord.get(p.toString()).title.equals(Game.playerName
						)) {
							g.setColor(Game.blueColor.getRgb());
						}
						else {
							g.setColor(Game.redColor.getRgb());
						}
						sz=Game.cellsByCoord.get(p.toString()).count();
						// Each unit gets one 4 by 4 dot, spaced 6 pixels apart, so a stack of 5
						// spans 28 pixels.
						for (j=0;j<sz;j++) {
							g.fillRect(sx+j*6,sy,4,4);
						}
						// The selected unit's dot is covered by a 6 by 6 square in the text
						// colour, one pixel larger on each side.
						if (selectedStep>0&&p.isSameAs((Point)path.firstElement())) {
							g.setColor(Game.textColor.getRgb());
							g.fillRect(sx+(selectedStep-1)*6-1,sy-1,6,6);
						}
					}
				}
			}
		} catch(Exception e){}
		g.setFont(Game.font);
		Game.drawResources(g,w,2,true);
		g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());
		// stp picks which unit of the stack under the cursor is described. It is the selected one
		// when the cursor is on the path start, otherwise index 0.
		short stp=0;
		if (path.size()>0&&((Point)path.firstElement()).isSameAs(cursor)){
			stp=(short)(selectedStep-1);
		}
		// A stack fills three bottom rows: coordinates and level; the unit name, plus the owner
		// title when the stack is neither "Neutral" nor the player's; and stats. Each text gets a
		// background box as wide as the string.
		if (Game.cellsByCoord.containsKey(cursor.toString())) {
			Unit unt=Game.cellsByCoord.get(cursor.toString()).get(stp);
			String s0=new StringBuffer().append("X:").append(cursor.x).append(" Y:").append(cursor.y).append(" lvl:").append(unt.level).toString();
			String s1=Game.unitNames[unt.type];
			if (!Game.cellsByCoord.get(cursor.toString()).title.
			equals("Neutral")&&!Game.cellsByCoord.get(cursor.toString()).title.equals(Game.playerName)) {
				s1=new StringBuffer().append(s1).append(" ").append(Game.cellsByCoord.get(cursor.toString()).title).toString();
			}
			g.setColor(Game.backgroundColor.getRed(),Game.backgroundColor.getGreen(),Game.backgroundColor.getBlue());
			g.fillRect(2,h-3*Game.rowHeight+1,Game.font.stringWidth(s0),Game.rowHeight-2);
			g.fillRect(2,h-2*Game.rowHeight+1,Game.font.stringWidth(s1),Game.rowHeight-2);
			g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());
			g.drawString(s0,2,h-3*Game.rowHeight,0);
			g.drawString(s1,2,h-2*Game.rowHeight,0);
			// Stat boxes start at x 12. Each box advances 11 pixels for the icon, then the text
			// width plus 4. Example: if "5" is 6 pixels wide, the next box starts at 12+11+6+4=33.
			int x=12,y=h-Game.rowHeight;
			String[] s={new StringBuffer().append(unt.attack).append("").toString(),
			new StringBuffer().append(unt.defense).append("").toString(),
			new StringBuffer().append(unt.hp).append("/").append(unt.maxHp).toString(),
			new StringBuffer().append(unt.moves).append("/").append(unt.maxMoves).toString()};
			// STAT_ICONS and s must have the same length; each pair draws a box, the 10-pixel
			// icon and its value.
			for (int i=0;i<STAT_ICONS.length;i++) {
				g.setColor(Game.backgroundColor.getRed(),Game.backgroundColor.getGreen(),Game.backgroundColor.getBlue());
				g.fillRect(x,y+1,Game.font.stringWidth(s[i])+10+1,Game.rowHeight-2);
				g.drawImage(STAT_ICONS[i],x,y+2,0);
				x+=11;
				g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());
				g.drawString(s[i],x,y,0);
				x+=Game.font.stringWidth(s[i])+4;
			}
		}
		else {
			// A cell with a castle shows its coordinates and the castle's text. Any other empty
			// cell shows only its coordinates.
			if (Game.castlesByCoord.containsKey(cursor.toString())) {
				String s0=new StringBuffer().append("X:").append(cursor.x).append(" Y:").append(cursor.y).toString();
				String s1=new StringBuffer().append("Замок ").append((
				(TextHolder)Game.castlesByCoord.get(cursor.
				toString())).getText()).
				toString();
				g.setColor(Game.backgroundColor.getRed(),Game.backgroundColor.getGreen(),Game.backgroundColor.
				getBlue());
				g.fillRect(2,h-2*(Game.rowHeight-1),Game.font.stringWidth(s0),Game.rowHeight-2);
				g.fillRect(12,h-Game.rowHeight+1,Game.font.stringWidth(s1),Game.rowHeight-2);
				g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());
				g.drawString(s0,2,h-2*Game.rowHeight,0);
				g.drawString(s1,12,h-Game.rowHeight,0);
			}
			else {
				//no units in this cell, display coord
				String s1=new StringBuffer().append("X:").append(cursor.x).append(" Y:").append(cursor.y).toString();
				g.setColor(Game.backgroundColor.getRed(),Game.backgroundColor.getGreen(),Game.backgroundColor.getBlue());
				g.fillRect(12,h-Game.rowHeight+1,Game.font.stringWidth(s1),Game.rowHeight-2);
				g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());
				g.drawString(s1,12,h-Game.rowHeight,0);
			}
		}
		// The menu is drawn last so it lies over the map and the info rows.
		menus[currentMenu].paint(g,w,h);
	}

	/**
	 * Confirmation runs through two calls. "Уволить" in menu 1 with pendingAction 0 opens menu 2
	 * and saves pendingMenu 1. Choosing there sets pendingAction to 1 or 2 and calls this method
	 * again, which reopens menu 1 at its old cursor so the same item is handled with the answer.
	 */
	private void activateMenuItem() {
		// Returns from the confirm menu to the menu that asked; both conditions hold only on that
		// recursive call.
		if (pendingMenu>=0&&pendingAction>0) {
			menus[currentMenu].close();
			currentMenu=pendingMenu;
			menus[currentMenu].open(menus[currentMenu].getCursor());
			pendingMenu=-1;
		}
		String s=menus[currentMenu].selectedItem();
		if (currentMenu==0) {
			if (s.equals("Замок")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_CASTLE,v1);
				return;
			}
			if (s.equals("Войска")) {
				Game.canvas.switchScreen(GameCanvas.SCREEN_TROOPS,Game.coordList);
				return;
			}
			if (s.equals("Наем войск")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_HIRE,v1);
				return;
			}
			// Full refresh: the hire screen is invalidated, all four shared tables are replaced,
			// and the reply fields are loaded in this order: [2] spell config, [7] castles, [3]
			// config, [4] units, [5] tiles, [6] cells with text. A field [1] above 0 reports new
			// private messages.
			if (s.equals("Обновить")) {
				((HireScreen)Game.canvas.screens.get(GameCanvas.SCREEN_HIRE)).invalidate();
				String q="a=upd&s="+Game.sessionKey+"&pl="+cursor.toKey();
				q=GameCanvas.request(q,"");
				String[] arr=Game.splitString(q,";");
				// Reply field 0 is a status: 0 means failure, and field 1 then indexes
				// Game.errorMessages. Every request in this class checks its reply the same way.
				if (Short.parseShort(arr[0])==0) {
					Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(arr[1])]);
					return;
				}
				Game.tileCodes=new Hashtable();
				Game.coordList=new Vector();
				Game.cellsByCoord=new Hashtable();
				Game.castlesByCoord=new Hashtable();
				if (Short.parseShort(arr[1])>0) {
					Game.canvas.showMessage("Есть новые личные сообщения");
				}
				Game.loadSpellConfig(arr[2]);
				Game.loadCastles(arr[7]);
				Game.loadConfig(arr[3]);
				Game.loadUnits(arr[4]);
				// The tile string covers the window from the cursor minus 5 to plus 5 on each
				// axis, e.g. cursor (20,30) gives corners (15,25) and (25,35).
				Point c=new Point(cursor.x-5,cursor.y-5);
				Point c2=new Point(cursor.x+5,cursor.y+5);
				Game.fillTileCodes(c,c2,arr[5]);
				Game.loadCellsWithText(arr[6]);
				menus[currentMenu].close();
				// Rebuilds the layers around the cursor from the freshly loaded tables.
				loadRegion(cursor);
				return;
			}
			if (s.equals("Общение")) {
				menus[currentMenu].close();
				currentMenu=3;
				menus[currentMenu].open(0);
				return;
			}
			if (s.equals("Рейтинг")) {
				menus[currentMenu].close();
				currentMenu=4;
				menus[currentMenu].open(0);
				return;
			}
			if (s.equals("История")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_HISTORY,v1);
				return;
			}
			if (s.equals("Перезайти")) {
				((HireScreen)Game.canvas.screens.get(GameCanvas.SCREEN_HIRE)).invalidate();
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_LOGIN,v1);
				return;
			}
			if (s.equals("Выход")) {
				((WayToEast)Game.midlet).destroyApp(true);
				return;
			}
		}
		else if (currentMenu==1) {
			// Dismissal waits for confirmation; pendingAction 1 matches neither branch and only
			// resets.
			if (s.equals("Уволить")) {
				if (pendingAction==0) {
					menus[currentMenu].close();
					pendingMenu=currentMenu;
					currentMenu=2;
					menus[currentMenu].open(0);
				}
				else if (pendingAction==2) {
					// Game.dismissUnit gets the selected unit's id and its stack cell. The
					// selection then ends and the region is rebuilt around the cursor.
					Game.dismissUnit(Game.cellsByCoord.get(((Point)path.firstElement()).toString()).get(selectedStep-1).id,(Point)path.firstElement());
					selectedStep=0;
					path.setSize(0);
					cursorSprite.nextFrame();
					menus[currentMenu].close();
					loadRegion(cursor);
				}
				pendingAction=0;
				return;
			}
		}
		else if (currentMenu==3) {
			if (s.equals(Game.chatTypeNames[1])) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(1));
				Game.canvas.switchScreen(GameCanvas.SCREEN_MESSAGES,v1);
				return;
			}
			if (s.equals(Game.chatTypeNames[2])) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(2));
				Game.canvas.switchScreen(GameCanvas.SCREEN_MESSAGES,v1);
				return;
			}
			if (s.equals(Game.chatTypeNames[3])) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(3));
				Game.canvas.switchScreen(GameCanvas.SCREEN_MESSAGES,v1);
				return;
			}
			if (s.equals("Онлайн")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_ONLINE,v1);
				return;
			}
			if (s.equals("Форум")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(0));
				Game.canvas.switchScreen(GameCanvas.SCREEN_FORUM,v1);
				return;
			}
			if (s.equals("Назад")) {
				menus[currentMenu].close();
				currentMenu=0;
				menus[currentMenu].open(0);
				return;
			}
		}
		else if (currentMenu==4) {
			if (s.equals("Рейтинг юнитов")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(1));
				Game.canvas.switchScreen(GameCanvas.SCREEN_RATING,v1);
				return;
			}
			if (s.equals("Рейтинг замка")) {
				Vector v1=new Vector(1);
				v1.addElement(new Integer(2));
				Game.canvas.switchScreen(GameCanvas.SCREEN_RATING,v1);
				return;
			}
			if (s.equals("Назад")) {
				menus[currentMenu].close();
				currentMenu=0;
				menus[currentMenu].open(0);
				return;
			}
		}
		else if (currentMenu==2) {
			// Records the answer and re-enters activateMenuItem, whose first block switches back
			// to pendingMenu.
			if (s.equals("Отмена")) pendingAction=1;
			else if (s.equals("Подтвердить")) pendingAction=2;
			activateMenuItem();
			return;
		}
		else if (currentMenu==5) {
			// The chosen label is passed on as the spell type, which commitMagic compares with
			// "Магич. стрела".
			commitMagic(s);
		}
	}

	/**
	 * Any tiles of the 11 by 11 window around center not yet in Game.tileCodes are first fetched
	 * from the server, grouped into segments by SegmentMerger. Then the LayerManager is rebuilt
	 * from scratch: path arrows, every unit sprite of each visible stack, the cursor, the overlay
	 * and the terrain, in that order, so arrows are on top and terrain at the bottom. Finally the
	 * view window is centred on the layers.
	 */
	private void loadRegion(Point center) {
		try {
			String q="";
			SegmentMerger mrg=new SegmentMerger();
			for (int y=0;y<11;y++) {
				for (int x=0;x<11;x++) {
					Point p=new Point(center.x-5+x,center.y-5+y);
					if (!Game.tileCodes.containsKey(p.toString())) {
						mrg.addSegment(p);
					}
				}
			}
			// An empty segment string means every window cell is cached, and no request is sent.
			q=mrg.toString();
			if (!q.equals("")) {
				q="a=gm&s="+Game.sessionKey+"&m="+q;
				q=GameCanvas.request(q,"");
				// With n segments the reply is: status, then n tile strings at 1..n, cells with
				// text at n+1 and castles at n+2. For example, n 2 puts castles at field 4.
				String[] arr=Game.splitString(q,";");
				if (Short.parseShort(arr[0])==0) {
					Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(arr[1])]);
					return;
				}
				Game.loadCastles(arr[mrg.size()+2]);
				Game.loadCellsWithText(arr[mrg.size()+1]);
				for (int i=0;i<mrg.size();i++) {
					PositionPair pp=mrg.segmentAt(i);
					Game.fillTileCodes(pp.getFirst(),pp.getSecond(),arr[i+1]);
				}
			}
			// The cursor snaps to the new centre, so a recentre from moveCursor leaves the cursor
			// in the middle of the window.
			mapCenter.copyFrom(center);
			cursor.copyFrom(center);
			layers=new LayerManager();
			int x,y,pixelX,pixelY;
			// Arrows are recreated for the current path against the new mapCenter, so a selection
			// survives a recentre.
			for (int i=0;i<path.size()-1;i++) {
				addArrow((Point)path.elementAt(i),(Point)path.elementAt(i+1));
			}
			visibleUnitCells.setSize(0);

			for (y=0;y<11;y++) {
				for (x=0;x<11;x++) {
					Point p=new Point(mapCenter.x-5+x,mapCenter.y-5+y);
					// Each tile code splits into a terrain column and an overlay row. A window
					// cell absent from tileCodes makes intValue throw, and the catch below shows
					// the exception text.
					int tileX=Game.columnOf(((Integer)Game.tileCodes.get(p.toString())).intValue()),tileY;//tileY==location on overlayLayer
					// Overlay row 1 is shown as row 2 on the player's own position, and as row 3
					// on a castle whose text is not "Neutral".
					if ((tileY=Game.rowOf(((Integer)Game.tileCodes.get(p.toString())).intValue()))==1) {
						if (p.isSameAs(Game.playerPosition)) {
							tileY++;
						}
						else if (Game.castlesByCoord.
						containsKey(p.toString())
						&&!((TextHolder)Game.castlesByCoord.get(p.toString())).getText().equals("Neutral"
						)
						) {
							tileY+=2;
						}
					}
					terrainLayer.setCell(x,y,tileX+1); //terrain tile indexes start at 1, 0 is an empty cell
					overlayLayer.setCell(x,y,tileY);
					//place any unit on map
					if (Game.cellsByCoord.containsKey(p.toString())) {
						visibleUnitCells.addElement(p);
						// Stack position in layer pixels; the centre cell gives 200,200.
						pixelX=(p.x-mapCenter.x+5)*40;
						pixelY=(p.y-mapCenter.y+5)*40;
						// All sprites of a stack share this position and all are appended so they
						// can be toggled. Sprites after the first are hidden. The first is shown,
						// unless its cell starts the current path, where its visibility is left as
						// the selection set it.
						for (short preexistUnits=0;preexistUnits<Game.cellsByCoord.get(p.toString()).count();preexistUnits++) {
							Game.cellsByCoord.get(p.toString()).get(preexistUnits).sprite.setPosition(pixelX,pixelY);
							if (preexistUnits!=0) {
								Game.cellsByCoord.get(p.toString()).get(preexistUnits).sprite.setVisible(false);
							}
							else if (path.isEmpty()||(!path.isEmpty()&&!p.isSameAs((Point)path.firstElement()))) {
								Game.cellsByCoord.get(p.toString()).get(preexistUnits).sprite.setVisible(true);
							}
							layers.append(Game.cellsByCoord.get(p.toString()).get(preexistUnits).sprite);
						}
					}
				}
			}
			// 200,200 is the top-left of cell (5,5), the cursor's cell after the snap above.
			cursorSprite.setPosition(200,200);
			layers.append(cursorSprite);
			layers.append(overlayLayer);
			layers.append(terrainLayer);
			// Centres the 440-pixel layers: a 240 by 320 screen gives viewX 100 and viewY 60. A
			// screen wider than 440 gives a negative origin, which is moved into viewOffsetX so
			// the window origin stays at 0.
			viewX=(terrainLayer.getWidth()-viewWidth)/2;
			viewY=(terrainLayer.getHeight()-viewHeight)/2;
			viewOffsetX=0;
			viewOffsetY=0;
			if (viewX<0) {
				viewOffsetX=-viewX;
				viewX=0;
			}
			if (viewY<0) {
				viewOffsetY=-viewY;
				viewY=0;
			}
			// The clip is the screen size unless fewer layer pixels remain past the origin and
			// offset.
			clipWidth=viewWidth;
			if (terrainLayer.getWidth()-viewX-viewOffsetX<viewWidth) {
				clipWidth=terrainLayer.getWidth()-viewX-viewOffsetX;
			}
			clipHeight=viewHeight;
			if (terrainLayer.getHeight()-viewY-viewOffsetY<viewHeight) {
				clipHeight=terrainLayer.getHeight()-viewY-viewOffsetY;
			}
			layers.setViewWindow(viewX,viewY,clipWidth,clipHeight);
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	//type 1 opens the troops screen for own units, 2 selects or cycles them
	private void tapSelected(short type) {
		try {
			// With no selection, a foreign stack opens the troops screen for its cell whatever the
			// type. An own stack with type 2 starts a selection at its first unit, with the cursor
			// cell as the path start. An empty cell does nothing.
			if (selectedStep==0&&Game.cellsByCoord.containsKey(cursor.toString())) {
				if (Game.cellsByCoord.get(cursor.toString()).title.equals(Game.playerName)) {
					if (type==1) {
						Vector v1=new Vector(1);
						v1.addElement(cursor);
						Game.canvas.switchScreen(GameCanvas.SCREEN_TROOPS,v1);
						return;
					}
					cursorSprite.nextFrame();
					path.addElement(new Point(cursor));
					selectedStep=1;
					animFrame=0;
					return;
				}
				Vector v1=new Vector(1);
				v1.addElement(cursor);
				Game.canvas.switchScreen(GameCanvas.SCREEN_TROOPS,v1);
				return;
			}
			// With a selection but no steps yet, select cycles through the stack: a stack of 3
			// goes 1, 2, 3, then ends the selection by hiding the last unit and showing the first
			// again.
			if (selectedStep>0) {
				short size=Game.cellsByCoord.get(((Point)path.firstElement()).toString())
				.count();
				if (path.size()<2) {
					if (size==selectedStep) {
						selectedStep=0;
						if (size>1) {
							Game.cellsByCoord.get(cursor.toString())
							.get(size-1).sprite.setVisible(false);
						}
						Game.cellsByCoord.get(cursor.toString()).first().sprite.setVisible(true);
						cursorSprite.nextFrame();
						path=new Vector();
					}
					else {
						// The previous unit's sprite is hidden and the next one shown, so the
						// blink in paint works on the newly selected sprite.
						selectedStep++;
						Game.cellsByCoord.get(cursor.toString())
						.get(selectedStep-2).sprite.setVisible(false);
						Game.cellsByCoord.get(cursor.toString())
						.get(selectedStep-1).sprite.setVisible(true);
					}
					animFrame=0;
					return;
				}
				// Once steps exist, the flags set by stepPath choose the commit: attack, capture,
				// or a plain move.
				if (attackPending) {
					commitAttack();
					return;
				}
				if (movePending) {
					commitCapture();
					return;
				}
				commitMove();

			}
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * Moves the cursor one cell unless that takes it more than 2 cells from mapCenter on either
	 * axis; then the whole window is reloaded around the new cell. Example: mapCenter (10,10) and
	 * cursor (12,10); moving right gives (13,10), distance 3, so loadRegion runs on (13,10).
	 * Otherwise the view window and cursor sprite shift 40 pixels with the cursor.
	 */
	private void moveCursor(int x,int y) {
		try{
			Point cand=new Point(cursor.x+x,cursor.y+y);
			Point p=mapCenter;
			if (Math.max(Math.abs(cand.x-p.x),Math.abs(cand.y-p.y))>2) {
				loadRegion(cand);
				return;
			}
			cursor.copyFrom(cand);
			viewX+=x*40;
			viewY+=y*40;
			// A negative origin is moved into the screen offset. When an offset exists and the
			// origin moves forward, the offset is paid back first in 40-pixel steps; e.g. offset
			// 20 and viewX 40 end as offset 0 and viewX 20.
			if (viewX<0) {
				viewOffsetX-=viewX;
				viewX=0;
			}
			else if (viewX>0&&viewOffsetX>0) {
				while (viewX>=40&&viewOffsetX>0) {
					viewX-=40;
					viewOffsetX-=40;
					if (viewOffsetX<0) {
						viewX-=viewOffsetX;
						viewOffsetX=0;
					}
				}
			}
			if (viewY<0) {
				viewOffsetY-=viewY;
				viewY=0;
			}
			else if (viewY>0&&viewOffsetY>0) {
				while (viewY>=40&&viewOffsetY>0) {
					viewY-=40;
					viewOffsetY-=40;
					if (viewOffsetY<0) {
						viewY-=viewOffsetY;
						viewOffsetY=0;
					}
				}
			}
			// The clip is worked out again as in loadRegion.
			clipWidth=viewWidth;
			if (terrainLayer.getWidth()-viewX-viewOffsetX<viewWidth) {
				clipWidth=terrainLayer.getWidth()-viewX-viewOffsetX;
			}
			clipHeight=viewHeight;
			if (terrainLayer.getHeight()-viewY-viewOffsetY<viewHeight) {
				clipHeight=terrainLayer.getHeight()-viewY-viewOffsetY;
			}
			if (terrainLayer.getHeight()-viewY<viewHeight) {
				clipHeight=terrainLayer.getHeight()-viewY;
			}
			layers.setViewWindow(viewX,viewY,clipWidth,clipHeight);
			cursorSprite.setPosition(cursorSprite.getX()+x*40,
			cursorSprite.getY()+y*40);
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * Tries to extend the path by one step from its last point. The target cell must be in
	 * tileCodes and passable according to Game.terrainFlags and Game.columnSteps. Stepping back
	 * onto the previous point removes the last point and its arrow instead of adding one.
	 */
	private void stepPath(int x,int y) {
		try{
			Point unt=(Point)path.elementAt(path.size()-1);
			Point cur=new Point(unt.x+x,unt.y+y);
			int tileX=Game.columnOf(((Integer)Game.tileCodes.get(cur.
			toString())).intValue());
			int tileY=Game.rowOf(((Integer)Game.tileCodes.get(cur.toString()))
			.intValue());
			// A cell is impassable when its overlay row's flag is 0, or when the row is 0 and the
			// terrain column's step value is 0.
			if (Game.terrainFlags[tileY]==0||(tileY==0&&Game.columnSteps[tileX]==0)) {
				Game.canvas.showMessage("Нельзя передвинуть туда");
				return;
			}
			Point p;
			boolean b=false; //point removed at this turn
			// b marks a backtrack, so the point is not added again at the end.
			if (path.size()>1) {
				p=(Point)path.elementAt(path.size()-2);
				if (p.x==unt.x+x&&p.y==unt.y+y) {
					path.setSize(path.size()-1);
					layers.remove(layers.getLayerAt(0));
					b=true;
					attackPending=false;
					movePending=false;
					moveCursor(x,y);
				}
			}
			// An attack or capture target must end the path, so no step may follow it; a backtrack
			// above clears the flags first.
			if (attackPending||movePending) {
				Game.canvas.showMessage("Нельзя передвинуть туда");
				return;
			}
			short stepsAllowed=Game.cellsByCoord.get(((Point)path.firstElement()).toString())
			.get(selectedStep-1).moves;
			// path.size() counts the start, so a unit may take at most moves steps. Example: moves
			// 3 allows paths of up to 4 points.
			if (stepsAllowed<path.size()) {
				Game.canvas.showMessage("Недостаточно очков передвижения");
				return;
			}
			if (Game.cellsByCoord.containsKey(cur.toString())) {
				UnitStack stack=Game.cellsByCoord.get(cur.toString());
				if (stack.title.equals(Game.playerName)) {
					// Own stacks hold at most 5 units. Joining a full one is refused, except for
					// returning to the start, which still holds the moving unit.
					if (stack.count()>=5&&!cur.isSameAs((Point)path.firstElement())) {
						Game.canvas.showMessage("Нельзя передвинуть туда");
						return;
					}
				}
				// Any other title, including "Neutral", makes the step an attack.
				if (!stack.title.equals(Game.playerName)) {
					attackPending=true;
				}
			}
			// An empty cell with overlay row 1 to 5 that is not the player's own position makes
			// the step a capture.
			if (!Game.playerPosition.isSameAs(cur)&&!Game.cellsByCoord.containsKey(cur.toString())&&tileY>0&&tileY<=5) {
				movePending=true;
			}
			if (b==false) {
				path.addElement(new Point(cur));
				addArrow((Point)path.elementAt(path.size()-2),(Point)path.lastElement());
				moveCursor(x,y);
			}
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * Sends the path as waypoints and applies the returned hp and moves to the unit. The unit then
	 * moves from the start stack to the destination stack in Game.cellsByCoord and Game.coordList,
	 * the selection ends, and the view recentres on the destination.
	 */
	private void commitMove() {
		try {
			int i;
			Point start=(Point)path.firstElement();
			Point fin=(Point)path.elementAt(path.size()-1);
			Unit movedUnt=Game.cellsByCoord.get(start.toString()).get(selectedStep-1);
			// The waypoint string joins the keys of every point after the start with "a": a path
			// of start, A, B gives A.toKey() + "a" + B.toKey().
			String s=(((Point)path.elementAt(1))).toKey();
			for (i=2;i<path.size();i++) {
				s=new StringBuffer().append(s).append("a").append(((Point)path.
				elementAt(i)).toKey()).toString();
			}
			SegmentMerger mrg=new SegmentMerger();
			for (int y=0;y<11;y++) {
				for (int x=0;x<11;x++) {
					Point p=new Point(fin.x-5+x,fin.y-5+y);
					// Cells around the destination that are uncached or cached with code 0 are
					// asked for again in the same request.
					if (!Game.tileCodes.containsKey(p.toString())||((Integer)Game.tileCodes.get(p.toString())).intValue()==0)
						mrg.addSegment(p);
				}
			}
			String q1=mrg.toString();
			String q=new StringBuffer().append("a=m&s=").append(Game.sessionKey).append("&un=").append(movedUnt.id).append(
			"&wa=").append(s).toString();
			if (!q1.equals("")) {
				q=new StringBuffer().append(q).append("&m=").append(q1).toString();
			}
			q=GameCanvas.request(q,"");
			String[] tag=Game.splitString(q,";");
			if (Short.parseShort(tag[0])==0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(tag[1])]);
				return;
			}
			// Here tag[1] and tag[2] are the new hp and moves, so tiles start at tag[3]. With n
			// segments the cells are at n+3 and the entries at n+4.
			if (!q1.equals("")) {
				Game.loadCastles(tag[mrg.size()+4]);
				Game.loadCellsWithText(tag[mrg.size()+3]);
				for (i=0;i<mrg.size();i++) {
					PositionPair pp=mrg.segmentAt(i);
					Game.fillTileCodes(pp.getFirst(),pp.getSecond(),tag[i+3]);
				}
			}
			movedUnt.hp=Integer.parseInt(tag[1]);
			movedUnt.moves=Short.parseShort(tag[2]);
			Game.cellsByCoord.get(start.toString()).removeAt(selectedStep-1);
			// An emptied start stack is dropped from both tables; the search expects start to be
			// listed in coordList.
			if (Game.cellsByCoord.get(start.toString()).count()==0) {
				Game.cellsByCoord.remove(start.toString());
				for (i=0;i<Game.coordList.size();i++) {
					if (((Point)Game.coordList.elementAt(i)).isSameAs(start)) {
						break;
					}
				}
				Game.coordList.removeElementAt(i);
			}
			// The unit joins an existing stack at the destination or starts a new one titled with
			// the player's name.
			if (!Game.cellsByCoord.containsKey(fin.toString())) {
				Game.cellsByCoord.put(fin.toString(),new UnitStack(movedUnt,Game.playerName));
				Game.coordList.addElement(fin);
			}
			else Game.cellsByCoord.get(fin.toString()).addCopy(movedUnt);
			path.setSize(0);
			selectedStep=0;
			cursorSprite.nextFrame();
			loadRegion(fin);
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * For a unit with flag 4 this only opens the magic menu. Otherwise it sends the path and the
	 * defender's id, and moves the attacker to lastFree. It then applies the battle result to both
	 * stacks and starts one or two BattleAnimation runs; busy stays set until they finish.
	 */
	private void commitAttack() {
		try {
			Point start=(Point)path.firstElement();
			// lastFree is the last free cell, where the attacker stands; target is the occupied cell
			// that ends the path.
			Point lastFree=(Point)path.elementAt(path.size()-2);
			Point target=(Point)path.lastElement();
			Unit attackingUnt=Game.cellsByCoord.get(start.toString()).get(selectedStep-1);
			//units with this flag choose a spell instead of a plain attack
			if ((attackingUnt.flags&4)!=0) {
				currentMenu=5;
				menus[currentMenu].open(0);
				return;
			}
			int i;
			String q="";
			String s=(((Point)path.elementAt(1))).toKey();
			for (i=2;i<path.size();i++) {
				s=new StringBuffer().append(s).append("a").append(((Point)path.
				elementAt(i)).toKey()).toString();
			}
			// The defender is always the first unit of the target stack.
			Unit tagUnt=Game.cellsByCoord.get(target.toString()).first();
			SegmentMerger mrg1=new SegmentMerger();
			// When the attacker moved, tiles with code 0 around lastFree are requested again along
			// with missing ones. Attacking from the start cell only asks for missing ones.
			if (!start.isSameAs(lastFree)) {
				for (int y=0;y<11;y++) {
					for (int x=0;x<11;x++) {
						Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
						if (!Game.tileCodes.containsKey(p.toString())||((Integer)Game.tileCodes.get(p.toString())).intValue()==0)
							mrg1.addSegment(p);
					}
				}
			}
			else {
				for (int y=0;y<11;y++) {
					for (int x=0;x<11;x++) {
						Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
						if (!Game.tileCodes.containsKey(p.toString()))
							mrg1.addSegment(p);
					}
				}
			}
			String q1=mrg1.toString();
			q=new StringBuffer().append("a=a&s=").append(Game.sessionKey).append("&un=").append(attackingUnt.id).append(
			"&tar=").append(tagUnt.id).append("&wa=").append(s).toString();
			if (!q1.equals("")) {
				q+="&m="+q1;
			}
			q=GameCanvas.request(q,"");
			String[] tag=Game.splitString(q,";");
			if (Short.parseShort(tag[0])==0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(tag[1])]);
				return;
			}
			// With n segments, the battle list is field 1, tiles are fields 2..n+1, cells with
			// text n+2 and castles n+3.
			if (!q1.equals("")) {
				Game.loadCastles(tag[mrg1.size()+3]);
				Game.loadCellsWithText(tag[mrg1.size()+2]);
				for (i=0;i<mrg1.size();i++) {
					PositionPair pp=mrg1.segmentAt(i);
					Game.fillTileCodes(pp.getFirst(),pp.getSecond(),tag[i+2]);
				}
			}
			// finStep is the attacker's index in the lastFree stack after it joins, or 0 when it
			// starts a new stack.
			short finStep=0;
			// The attacker leaves its start stack before the result is read.
			Game.removeUnitAt(selectedStep-1,start);
			if (!Game.cellsByCoord.containsKey(lastFree.toString())) {
				//place the attacker on the last free cell of its path
				Game.coordList.addElement(lastFree);
				Game.cellsByCoord.put(lastFree.toString(),new UnitStack(attackingUnt,
				Game.playerName));
			}
			else {
				Game.cellsByCoord.get(lastFree.toString()).addCopy(attackingUnt);
				finStep=(short)(Game.cellsByCoord.get(lastFree.toString()).indexOfId(attackingUnt.id));
			}
			// The battle result is one comma-separated list read left to right with a moving index
			// i. It holds the attacker's block, then the target's, then on a counterattack the
			// target's and the attacker's again. A surviving unit takes 8 fields (hp first,
			// then the seven values passed to updateAll) and a destroyed one takes 5, so every
			// later index depends on i.
			String[] args=Game.splitString(tag[1],",");
			i=0;
			boolean preEnd=true;
			Vector v1=new Vector();
			Vector v2=new Vector();
			// args[1] is the attacker's value passed to the first animation.
			short atkInt=Short.parseShort(args[1]);
			if (Integer.parseInt(args[0])>0) { //attacker survived and stays at lastFree
				Game.cellsByCoord.get(lastFree.toString()).first().sprite.setVisible(false);
				Game.cellsByCoord.get(lastFree.toString()).updateAll(finStep,Integer.parseInt(args[0])
				,Short.parseShort(args[2]),Integer.parseInt(args[3]),Short.parseShort(args[4]),Short.parseShort(args[5]),
				Short.parseShort(args[6]),Integer.parseInt(args[7]));
				// Survivor block is args[0..7], so the target's block starts at 8. Example: with
				// the attacker alive and the target destroyed, the target hp is args[8], gold
				// args[10] and crystals args[11].
				i+=8;
				selectedStep=(short)(1+Game.cellsByCoord.get(lastFree.toString()).
				indexOfId(attackingUnt.id));
				path.setSize(0);
				path.addElement(lastFree);
			}
			else {
				// A destroyed attacker is queued in v1 as the triple (id, args[4], cell), and v1
				// goes to effectPlayer.start.
				i+=5;
				selectedStep=0;
				v1.addElement(new Integer(attackingUnt.id));
				v1.addElement(new Integer(Integer.parseInt(args[4])));
				v1.addElement(lastFree);
				// If the attacker was the only unit on lastFree, nobody there can take a
				// counterattack, so preEnd turns it off.
				if (Game.cellsByCoord.get(lastFree.toString()).count()==1) {
					preEnd=false;
				}
				path.setSize(0);
				cursorSprite.nextFrame();
			}
			short attGold=0,attCrystals=0;
			// Read before the alive test, since both block sizes keep this value at i+1.
			short counterInt=Short.parseShort(args[i+1]);
			boolean aliveTag=false;
			if (Integer.parseInt(args[i])>0) {
				Game.cellsByCoord.get(target.toString()).updateAll(0,Integer.parseInt(args[i])
				,Short.parseShort(args[i+2]),Integer.parseInt(args[i+3]),Short.parseShort(args[i+4]),Short.parseShort(args[i+5]),
				Short.parseShort(args[i+6]),Integer.parseInt(args[i+7]));
				aliveTag=true;
				i+=8;
			}
			else {
				v1.addElement(new Integer(tagUnt.id));
				v1.addElement(new Integer(0));
				v1.addElement(target);
				// Gold and crystals come only from a destroyed target and are added to Game's
				// totals.
				attGold=Short.parseShort(args[i+2]);
				attCrystals=Short.parseShort(args[i+3]);
				i+=5;
			}
			Game.gold+=attGold;
			Game.crystals+=attCrystals;
			short tgtInt=0,attInt=0;
			int counterTargetId=0;
			short tgtGold=0,tgtCrystals=0;
			int tgtSlot=0;
			// A counterattack runs only if the attacker side still has a unit at lastFree, the
			// target survived, its stack is titled "Neutral" and the hit unit has moves above 0.
			// The same test is repeated before the second animation, so both must stay identical.
			if (preEnd&&aliveTag&&Game.cellsByCoord.get(target.toString()).title.equals("Neutral")
			&&Game.cellsByCoord.get(target.toString()).getById(tagUnt.id)
			.moves>0) {
				// tgtSlot is the defender's current index in its stack, used for its counter
				// update.
				tgtSlot=Game.cellsByCoord.get(target.toString()).indexOfId(tagUnt.id);
				// The counterattack hits whoever is first on lastFree, which need not be the
				// attacker.
				counterTargetId=Game.cellsByCoord.get(lastFree.toString()).first().id;
				tgtInt=Short.parseShort(args[i+1]);
				if (Integer.parseInt(args[i])>0) {
					Game.cellsByCoord.get(target.toString()).updateAll(tgtSlot,Integer.parseInt(args[i])
					,Short.parseShort(args[i+2]),Integer.parseInt(args[i+3]),Short.parseShort(args[i+4]),Short.parseShort(args[i+5]),
					Short.parseShort(args[i+6]),Integer.parseInt(args[i+7]));
					i+=8;
				}
				else {
					v2.addElement(new Integer(tagUnt.id));
					v2.addElement(new Integer(0));
					v2.addElement(target);
					tgtGold=Short.parseShort(args[i+2]);
					tgtCrystals=Short.parseShort(args[i+3]);
					i+=5;
				}
				Game.gold+=tgtGold;
				Game.crystals+=tgtCrystals;
				// attInt, the lastFree side's value for the second animation, comes from the block
				// after the defender's.
				attInt=Short.parseShort(args[i+1]);
				if (Integer.parseInt(args[i])>0) {
					Game.cellsByCoord.get(lastFree.toString()).updateAll(0,Integer.parseInt(args[i])
					,Short.parseShort(args[i+2]),Integer.parseInt(args[i+3]),Short.parseShort(args[i+4]),Short.parseShort(args[i+5]),
					Short.parseShort(args[i+6]),Integer.parseInt(args[i+7]));
				}
				else {
					v2.addElement(new Integer(Game.cellsByCoord.get(lastFree.toString()).get(0).id));
					v2.addElement(new Integer(Integer.parseInt(args[i+4])));
					v2.addElement(lastFree);
					// If the unit killed by the counter was the attacker, the selection ends.
					if (Game.cellsByCoord.get(lastFree.toString()).get(0).id==attackingUnt.id) {
						path.setSize(0);
						selectedStep=0;
						cursorSprite.nextFrame();
					}
				}
			}
			attackPending=false;
			// busy and pendingTarget hand control to paint, which rebuilds the region when the
			// animations end. loadRegion also runs now so the sprites sit at their new cells
			// before the animations start.
			busy=true;
			pendingTarget=lastFree;
			loadRegion(lastFree);
			// The direction is the target's offset from lastFree; a target one cell to the right
			// gives (1,0).
			effectPlayer.start((short)(target.x-lastFree.x),(short)(target.y-lastFree.y),
			(short)0,(short)0,
			Game.cellsByCoord.get(lastFree.toString()).getById(attackingUnt.id).sprite,lastFree,
			Game.cellsByCoord.get(target.toString()).getById(tagUnt.id).sprite,target,
			cursorSprite,
			atkInt,counterInt,attGold,attCrystals,v1);
			if (preEnd&&aliveTag&&Game.cellsByCoord.get(target.toString()).title.equals("Neutral")
			&&Game.cellsByCoord.get(target.toString()).getById(tagUnt.id)
			.moves>0) {
				// The counter runs the other way and starts one cell over in pixels: a target one
				// cell to the right gives direction (-1,0) and offset (40,0).
				secondEffect.start((short)(lastFree.x-target.x),(short)(lastFree.y-target.y),
				(short)((target.x-lastFree.x)*40),(short)((target.y-lastFree.y)*40),
				Game.cellsByCoord.get(target.toString()).getById(tagUnt.id).sprite,target,
				Game.cellsByCoord.get(lastFree.toString()).getById(counterTargetId).sprite,lastFree,
				cursorSprite,
				tgtInt,attInt,(short)tgtGold,(short)tgtCrystals,v2);
				// The counter can change the lastFree stack, so the attacker's 1-based index is
				// looked up again; if the attacker is gone, the selection ends.
				if (selectedStep>0) {
					i=Game.cellsByCoord.get(lastFree.toString()).indexOfId(attackingUnt.id);
					if (i<0) {
						selectedStep=0;
						path.setSize(0);
						cursorSprite.nextFrame();
					}
					else {
						selectedStep=(short)(i+1);
					}
				}
			}
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * Moves the capturing unit to lastFree with the hp, moves and gold from the reply. It then
	 * moves the stack at Game.playerPosition onto the captured cell and makes that cell the new
	 * playerPosition. The old castle's text becomes "Neutral" and the new one's the player's name.
	 */
	private void commitCapture() {
		try {
			int i;
			Point start=(Point)path.firstElement();
			// lastFree is where the capturing unit stops; fort is the captured cell that ends the
			// path.
			Point lastFree=(Point)path.elementAt(path.size()-2);
			Point fort=(Point)path.lastElement();
			Unit capturingUnt=Game.cellsByCoord.get(start.toString()).
			get(selectedStep-1);
			String s=(((Point)path.elementAt(1))).toKey();
			for (i=2;i<path.size();i++) {
				s=new StringBuffer().append(s).append("a").append(((Point)path.
				elementAt(i)).toKey()).toString();
			}
			SegmentMerger mrg=new SegmentMerger();
			if (!start.isSameAs(lastFree)) {
				for (int y=0;y<11;y++) {
					for (int x=0;x<11;x++) {
						Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
						if (!Game.tileCodes.containsKey(p.toString())||((Integer)Game.tileCodes.get(p.toString())).intValue()==0)
							mrg.addSegment(p);
					}
				}
			}
			else {
				for (int y=0;y<11;y++) {
					for (int x=0;x<11;x++) {
						Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
						if (!Game.tileCodes.containsKey(p.toString()))
							mrg.addSegment(p);
					}
				}
			}
			String q1=mrg.toString();
			String q=new StringBuffer().append("a=cac&s=").append(Game.sessionKey).append("&un=").append(capturingUnt.id).append(
			"&wa=").append(s).toString();
			if (!q1.equals("")) {
				q+="&m="+q1;
			}
			q=GameCanvas.request(q,"");
			String[] tag=Game.splitString(q,";");
			if (Short.parseShort(tag[0])==0) {
				Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(tag[1])]);
				return;
			}
			// tag[1..3] are hp, moves and gold, so tiles start at tag[4]. With n segments the
			// cells are at n+4 and the entries at n+5.
			if (!q1.equals("")) {
				Game.loadCastles(tag[mrg.size()+5]);
				Game.loadCellsWithText(tag[mrg.size()+4]);
				for (i=0;i<mrg.size();i++) {
					PositionPair pp=mrg.segmentAt(i);
					Game.fillTileCodes(pp.getFirst(),pp.getSecond(),tag[i+4]);
				}
			}
			short finStep=0;
			Game.cellsByCoord.get(start.toString()).removeAt(selectedStep-1);
			if (Game.cellsByCoord.get(start.toString()).count()==0) {
				Game.cellsByCoord.remove(start.toString());
				for (i=0;i<Game.coordList.size();i++) {
					if (((Point)Game.coordList.elementAt(i)).isSameAs(start)) {
						break;
					}
				}
				Game.coordList.removeElementAt(i);
			}
			if (!Game.cellsByCoord.containsKey(lastFree.toString())) {
				Game.coordList.addElement(new Point(lastFree));
				Game.cellsByCoord.put(lastFree.toString(),new UnitStack(capturingUnt,Game.playerName));
			}
			else {
				Game.cellsByCoord.get(lastFree.toString()).addCopy(capturingUnt);
				finStep=(short)(Game.cellsByCoord.get(
				lastFree.toString()).indexOfId(capturingUnt.
				id));
			}
			// finStep is the unit's index at lastFree, or 0 for a new stack.
			Game.cellsByCoord.get(lastFree.toString()).setMovesAt(finStep,Short.parseShort
			(tag[2]));
			Game.cellsByCoord.get(lastFree.toString()).setHpAt(finStep,Integer.parseInt
			(tag[1]));
			int gaiGold=Integer.parseInt(tag[3]);
			Game.gold+=gaiGold;
			// The whole stack at the old player position, first unit then the rest, is rebuilt on
			// fort. The old entry is then removed from cellsByCoord and coordList.
			if (Game.cellsByCoord.containsKey(Game.playerPosition.toString())) {
				Unit pu=Game.cellsByCoord.get(Game.playerPosition.toString()).first();
				Game.cellsByCoord.put(fort.toString(),new UnitStack(pu,Game.
				playerName));
				for (i=1;i<Game.cellsByCoord.get(Game.playerPosition.toString()).count();i++) {
					Game.cellsByCoord.get(fort.toString()).addCopy(Game.
					cellsByCoord.
					get(Game.playerPosition.
					toString()).get(i));
				}
				Game.cellsByCoord.remove(Game.playerPosition.toString());
				for (i=0;i<Game.coordList.size();i++) {
					if (((Point)Game.coordList.elementAt(i)).isSameAs(Game.playerPosition)) {
						break;
					}
				}
				Game.coordList.removeElementAt(i);
				Game.coordList.addElement(fort);
			}
			((TextHolder)Game.castlesByCoord.get(Game.playerPosition.toString())).setText("Neutral");
			Game.playerPosition=new Point(fort);
			((TextHolder)Game.castlesByCoord.get(fort.toString())).setText(Game.playerName)
			;
			selectedStep=0;
			animFrame=0;
			path.setSize(0);
			movePending=false;
			cursorSprite.nextFrame();
			// The region is rebuilt around lastFree, not around fort.
			loadRegion(lastFree);
		}
		catch (Exception e0) {
			Game.canvas.showMessage(e0.toString());
		}
	}

	/**
	 * Called from the magic menu with the spell label. It sends the path and spell type, moves the
	 * caster to lastFree, and applies the caster's update, gold, crystals and spent Game.mana. It
	 * then updates or queues each affected unit of the target stack, and the caster stays
	 * selected. It has no try block, so a failed lookup or parse propagates to the caller.
	 */
	private void commitMagic(String type) {
		int i;
		menus[currentMenu].close();
		Point start=(Point)path.firstElement();
		Point lastFree=(Point)path.elementAt(path.size()-2);
		Point target=(Point)path.lastElement();
		Unit attackingUnt=Game.cellsByCoord.get(start.toString()
		).get(selectedStep-1);
		String s=(((Point)path.elementAt(1))).toKey();
		for (i=2;i<path.size();i++) {
			s=new StringBuffer().append(s).append("a").append(((Point)path.elementAt(i
			)).toKey()).toString();
		}
		SegmentMerger mrg1=new SegmentMerger();
		if (!start.isSameAs(lastFree)) {
			for (int y=0;y<11;y++) {
				for (int x=0;x<11;x++) {
					Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
					if (!Game.tileCodes.containsKey(p.toString())||((Integer)Game.tileCodes.get(p.toString())).intValue()==0)
						mrg1.addSegment(p);
				}
			}

		}
		else {
			for (int y=0;y<11;y++) {
				for (int x=0;x<11;x++) {
					Point p=new Point(lastFree.x-5+x,lastFree.y-5+y);
					if (!Game.tileCodes.containsKey(p.toString()))
						mrg1.addSegment(p);
				}
			}
		}
		String q1=mrg1.toString();
		String q="";
		// "Магич. стрела" sends type 1 with the first target unit's id; any other label sends type
		// 2 without a target.
		if (type.equals("Магич. стрела")) {
			q=new StringBuffer().append("a=mag&s=").append(Game.sessionKey).append("&un=").append(attackingUnt.id).append(
			"&ty=1&tar=").append(Game.cellsByCoord.get(target.toString()).first()
			.id).append("&wa=").append(s).toString();
		}
		else {
			q=new StringBuffer().append("a=mag&s=").append(Game.sessionKey).append("&un=").append(attackingUnt.id).append(
			"&ty=2&wa=").append(s).toString();
		}
		if (!q1.equals("")) {
			q+="&m="+q1;
		}
		q=GameCanvas.request(q,"");
		String[] tag=Game.splitString(q,";");
		if (Short.parseShort(tag[0])==0) {
			Game.canvas.showMessage(Game.errorMessages[Integer.parseInt(tag[1])]);
			return;
		}
		// Tile, cell and castle fields sit at the same places commitAttack reads them.
		if (!q1.equals("")) {
			Game.loadCastles(tag[mrg1.size()+3]);
			Game.loadCellsWithText(tag[mrg1.size()+2]);
			for (i=0;i<mrg1.size();i++) {
				PositionPair pp=mrg1.segmentAt(i);
				Game.fillTileCodes(pp.getFirst(),pp.getSecond(),tag[i+2]);
			}
		}
		short finStep=0;
		Game.removeUnitAt(selectedStep-1,start);
		if (!Game.cellsByCoord.containsKey(lastFree.toString())) {
			//place the attacker on the last free cell of its path
			Game.coordList.addElement(lastFree);
			Game.cellsByCoord.put(lastFree.toString(),new UnitStack(attackingUnt,
			Game.playerName));
		}
		else {
			Game.cellsByCoord.get(lastFree.toString()).addCopy(attackingUnt);
			finStep=(short)(Game.cellsByCoord.get(lastFree.toString())
			.indexOfId(attackingUnt.id));
		}
		// Magic result layout: args[0..6] update the caster (hp first), args[7] is gold,
		// args[8] crystals, args[9] spell points spent and args[10] the value for the animation.
		// Triples follow from args[11]; for example, 17 values hold two triples at 11 and 14.
		String[] args=Game.splitString(tag[1],",");
		i=0;
		Vector v2=new Vector();
		Game.cellsByCoord.get(lastFree.toString()).first().sprite.setVisible(false);
		Game.cellsByCoord.get(lastFree.toString()).updateAll(finStep,Integer.
		parseInt(args[0]),
		Short.parseShort(args[1]),Integer.parseInt(args[2]),Short.parseShort(args[3])
		,Short.parseShort(args[4]),
		Short.parseShort(args[5]),Integer.parseInt(args[6]));
		i+=7;
		// The caster stays selected at lastFree, and the path is reset to that cell.
		selectedStep=(short)(1+Game.cellsByCoord.get(lastFree.toString())
		.
		indexOfId(attackingUnt.id));
		path.setSize(0);
		path.addElement(lastFree);
		short attGold=Short.parseShort(args[7]);
		short attCrystals=Short.parseShort(args[8]);
		Game.mana-=Short.parseShort(args[9]);
		short atkInt=Short.parseShort(args[10]);
		Game.gold+=attGold;
		Game.crystals+=attCrystals;
		// Skips args[7..10], read above, so the triples start at index 11.
		i+=4;
		//remaining values come in triples: unit id, hp left, new moves
		for (;i<args.length;i+=3) {
			// repeat holds the hp left for the unit whose id is args[i].
			int repeat=Integer.parseInt(args[i+1]);
			// An hp of 0 marks the unit destroyed: it is not updated but queued in v2 for the
			// animation.
			if (repeat>0) {
				// The unit is found by id in the target stack, and its moves and hp are set in
				// place.
				int tgtSlot=Game.cellsByCoord.get(target.
				toString()).indexOfId(Integer.parseInt(args[i]));
				Game.cellsByCoord.get(target.toString()).setMovesAt(tgtSlot,Short
				.parseShort(args[i+2]));
				Game.cellsByCoord.get(target.toString()).setHpAt(tgtSlot,repeat);
			}
			else {
				v2.addElement(new Integer(Integer.parseInt(args[i])));
				v2.addElement(new Integer(0));
				v2.addElement(target);
			}
		}
		attackPending=false;
		busy=true;
		pendingTarget=lastFree;
		loadRegion(lastFree);
		// Only one animation runs here: its counter value is 0 and it receives the destroyed units
		// queued in v2.
		effectPlayer.start((short)(target.x-lastFree.x),(short)(target.y-lastFree.y),
		(short)0,(short)0,
		Game.cellsByCoord.get(lastFree.toString()).getById(attackingUnt.id).sprite,lastFree,
		Game.cellsByCoord.get(target.toString()).first().sprite,target,
		cursorSprite,
		atkInt,(short)0,attGold,attCrystals,v2);
	}

	/**
	 * Draws one path segment between adjacent cells: wayImage for straight steps (rotated for
	 * vertical), wayDiagonalImage for diagonals (rotated when both deltas share a sign). Along each
	 * moving axis it starts at the centre of the left or upper cell. Example: with mapCenter
	 * (0,0), a step from (0,0) to (1,0) gives x 220 and y 200.
	 */
	private void addArrow(Point prev,Point curr) {
		short xdiff=(short)(curr.x-prev.x);
		short ydiff=(short)(curr.y-prev.y);
		Sprite spr;
		if (xdiff!=0&&ydiff==0) {
			spr=new Sprite(Game.wayImage);
			spr.setPosition(terrainLayer.getWidth()/2+
			(int)(curr.x-mapCenter.x-0.5*xdiff-0.5)*40,
			terrainLayer.getHeight()/2+
			(int)((curr.y-mapCenter.y-0.5)*40.0));
		}
		else if (xdiff==0&&ydiff!=0) {
			spr=new Sprite(Game.wayImage);
			spr.setTransform(Sprite.TRANS_ROT90);
			spr.setPosition
			(terrainLayer.getWidth()/2+
			(int)((curr.x-mapCenter.x-
			0.5)*40.0),
			terrainLayer.getHeight()/2+
			(int)((curr.y-mapCenter.y-0.5*ydiff-
			0.5)*40.0));
		}
		else {
			// A diagonal with deltas of opposite sign (up-right or down-left) uses the image as
			// is; equal signs use it rotated 90 degrees.
			if (xdiff*ydiff<0) {
				spr=new Sprite(Game.wayDiagonalImage);
				spr.setPosition(terrainLayer.getWidth()/2+
				(int)(curr.x-mapCenter.x-0.5*xdiff-0.5)*40,
				terrainLayer.getHeight()/2+
				(int)((curr.y-mapCenter.y-0.5*ydiff-0.5)*40.0));
			}
			else {
				spr=new Sprite(Game.wayDiagonalImage);
				spr.setTransform(Sprite.TRANS_ROT90);
				spr.setPosition(terrainLayer.getWidth()/2+
				(int)(curr.x-mapCenter.x-0.5*xdiff-
				0.5)*40,
				terrainLayer.getHeight()/2+
				(int)((curr.y-mapCenter.y-0.5*ydiff-0.5)*40.0));
			}
		}
		// Index 0 puts the arrow on top and makes it the one that stepPath and handleSoftKey
		// remove first.
		layers.insert(spr,0);
	}

}
