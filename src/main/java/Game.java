/*
 * Holds the client's shared game state in static fields and provides the helpers that fill, read
 * and draw it. initialize() must run first: it builds the colours, font, rowHeight and network
 * object that drawResources() and other code rely on. Server replies arrive as comma-separated
 * strings. The load* methods split them with splitString() and write into cellsByCoord, tileCodes,
 * castlesByCoord and coordList, all keyed by Point.toString(). removeUnit() and dismissUnit() keep
 * cellsByCoord and coordList in step. The hex helpers encode text for requests and decode text
 * from replies. playerName should be set before loadConfig() and loadUnits(), which store it with
 * the player's own castle and stacks.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All members are static and are reached through the class name, so every caller shares one copy
 * of this state.
 */
public final class Game {

	public static MIDlet midlet;
	public static Display display;// главный дисплей
	public static GameCanvas canvas;
	
	/**
	 * Filled by loadConfig() and shown by drawResources(); stored as short, so values above 32767
	 * cannot be held.
	 */
	public static short crystals;
	public static short mana;
	
	/**
	 * The six spell values are set together by loadSpellConfig(); the damage parts are read only
	 * through arrowDamage() and massDamage().
	 */
	public static short arrowCost;
	private static short arrowBaseDamage;
	private static short arrowDamagePerLevel;
	public static short massCost;
	private static short massBaseDamage;
	private static short massDamagePerLevel;
	
	public static int gold;
	
	//конфигурация / состояние
	public static String sessionKey = "";
	public static String playerName = "";
	
	/**
	 * Only the length (5) of this array matters to rowOf() and columnOf(), where it sets the
	 * number of columns in an index grid.
	 */
	public static short[] columnSteps = {0,1,1,1,0};
	
	/**
	 * Stays null until initialize() creates it with 59 entries.
	 */
	public static short[] terrainFlags;
	
	public static int rowHeight;// высота строки для нативного шрифта (задаётся в инициализации)
	
	public static final String[] chatTypeNames = {"","Чат","Входящие","Исходящие"};
	
	/**
	 * Indexed by the error code the server returns after a status of 0, as in dismissUnit(); the
	 * last two entries have indices 17 and 18.
	 */
	public static final String[] errorMessages =
	{
		"Неизвестное действие",//0
		"Неправильная информация при входе",//1
		"Неправильный ник или пароль",//2
		"Такой ник уже зарегистрирован",//3
		"Неверные координаты карты",//4
		"Сессия устарела, зайдите заново",//5
		"Недопустимый юнит",//6
		"Недопустимое перемещение",//7
		"Нет цели",//8
		"Неверный запрос",//9
		"Невозможно улучшить здание",//10
		"Максимальное кол-во юнитов на клетке",//11
		"Работы на сервере",//12
		"Бан на отправку сообщений",//13
		"Нет такого игрока",//14
		"Устаревшая версия клиента",//15
		"Ошибка сети",//16
		"Слишком много регистраций с данного ip-адреса, попробуйте позже",
		"Нет свободных замков"
	};
	public static final String[] unitNames = {"","Разведчик","Воин","Варвар","Рыцарь","Боевая птица","Паук","Рысь","Клокверк","Лучник","Груша","Колдун","Змея","Летучая мышь","Глаз","Зелёный","Священник","Вампир"};
	public static String[] unitDescriptions = {"","При атаке не получает урон, равный защите противника","При атаке возвращает себе хп, равное 40% от нанесенного урона","",""};
	public static final String[] buildingNames = {"Стена","Бараки","Ратуша","Башня"}; 
	/**
	 * These three arrays have one slot per building name (4). loadConfig() fills them in that
	 * order, so the name count fixes how many values the config string must carry.
	 */
	public static short[] buildingLevels = new short[buildingNames.length]; 
	public static int[] buildingCosts = new int[buildingNames.length]; 
	public static int[] buildingMinX = new int[buildingNames.length]; 
	public static int maxUnits;
	public static int goldIncome;
	public static int maxMana;
	public static int wallBonus;
	
	public static final String[] bonusDescriptions = {"Бонус защиты войскам в замке","Макс. кол-во воинов","Доход золота","Количество маны"};
	public static final String[] categoryKeys = {"мат","оскорбления","флуд","капс","обмен аккаунтов","реклама","аморал"};
	public static final String[] monthAbbreviations = {"янв","фев","мар","апр","май","июн","июл","авг","сен","окт","ноя","дек"};
	
	public static final String[] changelog = {"Добавлено:","> магии мага","> описание способностей юнитов в найме юнитов","> отображение какой по счету юнит на клетке выделен","> прокрутка на 10 строк в чате/личных сообщениях клавишами '3' и '9'","> подтверждение удаления сообщений","Исправлено:","> черный/белый экран при загрузке с сервера","> вид меню регистрации аналогичен меню входа", "> повышена безопасность сервера и уменьшено время обработки некоторых запросов", "", "Версия 0.11:","Добавлено:", "> кол-во игроков онлайн и список онлайна", "> более темная графика и более мелкие юниты", "> 'написать' владельцу юнитов на клетке", "> возможность воскрешения своих мёртвых юнитов", "Исправлено:", "> частая 'ошибка сети'", "> нормальное окошко с описанием ошибки", "> вылет при загрузке чата", "> вылет при пустом списке юнитов игрока", "> карта на Х100+", "> увеличена длина сообщения","> отображение золота и кристаллов при убийстве мобов"};
		
	/**
	 * Set by loadConfig(); its string form is the key of the player's own castle in
	 * castlesByCoord.
	 */
	public static Point playerPosition;

	/**
	 * Holds stacks from both loadUnits() and loadCellsWithText(), so it can contain other players'
	 * cells as well as the player's own.
	 */
	public static Hashtable<String, UnitStack> cellsByCoord = new Hashtable<String, UnitStack>();// Point в строке - UnitStack
  public static Hashtable tileCodes = new Hashtable();// Point в строке - код клетки (Integer)
	
	public static Hashtable castlesByCoord = new Hashtable();// Point в строке - TextHolder
	/**
	 * Only loadUnits() adds points here. countUnits() sums over this list, and removeUnit() drops
	 * a point once the player's stack on it is empty.
	 */
	public static Vector coordList = new Vector();// список координат клеток
	
	// ресурсы
	public static Image terrainImage;
	public static Image overlayImage;
	public static Image cursorImage;
	public static Image wayImage;
	public static Image wayDiagonalImage;
	public static Image attackIcon;
	public static Image defenseIcon;
	public static Image hpIcon;
	public static Image moveIcon;
	public static Image goldIcon;
	public static Image crystalIcon;
	public static Image manaIcon;
	public static Image confirmIcon;
	public static Image cancelIcon;
	public static Image unitImages[];
	
	public static Color textColor;
	public static Color backgroundColor;
	public static Color midGreyColor;
	public static Color lightGreyColor;
	public static Color blueColor;
	public static Color redColor;
	public static Color yellowColor;
	public static Color greenColor;
	public static Color darkColor;
	public static Color whiteColor;
	public static Color rankColors[];
	
	public static NetworkRequest network;
	
	public static Font font;
	
	public static void initialize() {
	  // Entries 0 to 43 end up as 1 and entries 44 to 58 as 0.
	  terrainFlags = new short[59];
	  terrainFlags[0] = 1;
	  for (int i = 1; i < 44; i++){
		terrainFlags[i] = 1;
	  }
	  for (int i = 44; i < 59; i++){
		terrainFlags[i] = 0;
	  }
	  textColor = new Color(230,0,0);
	  backgroundColor = new Color(0,0,0);
	  darkColor = new Color(15,15,15);
	  midGreyColor = new Color(150,150,150);
	  lightGreyColor = new Color(200,200,200);
	  blueColor = new Color(0,0,255);
	  redColor = new Color(255,0,0);
	  yellowColor = new Color(200,200,0);
	  greenColor = new Color(0,200,0);
	  whiteColor = new Color(255,255,255);
	  // Only slots 0, 1, 2, 4 and 8 get a colour; any other index reads null.
	  rankColors = new Color[9];
	  rankColors[0] = new Color(200,200,200);
	  rankColors[1] = new Color(150,150,150);
	  rankColors[2] = new Color(200,0,0);
	  rankColors[4] = new Color(0,200,0);
	  rankColors[8] = new Color(160,0,200);
	  font = Font.getFont(Font.FACE_PROPORTIONAL,0, Font.SIZE_SMALL);
	  // Two pixels are added so drawResources() can fill a background strip of rowHeight - 2,
	  // exactly the font height, starting one pixel below the row top.
	  rowHeight = font.getHeight()+2;
	  network = new NetworkRequest();
	}
	
	
	// глобальные функции

	private static int wrap127(int value) {
		while (value > 127) value = value - 127;
		// Subtracts 127 until the value is at most 127, then adds 127 once if it is negative. For
		// example 300 becomes 173 and then 46, and -5 becomes 122.
		if (value < 0) value = value + 127;
		return value;
	}
	
	/**
	 * Builds the digits from least significant upward by taking the remainder and dividing by 16.
	 * For 255: 255 % 16 = 15 gives "f", leaving 15, which gives "ff". For 10 the single "a" is
	 * padded to "0a". Values above 255 produce more than two digits, and negative values get a
	 * leading "-".
	 */
	public static String toHex(int val) {
		String t = "";
		boolean minus = false;
		if (val < 0) {
			minus = true;
			val = -val;
		}
		String sym[] = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
		int lastTwo;
		while (val > 15) { // последовательно переводим к 16-й сс.
			lastTwo = val % 0x10; // остаток от деления на 16 в десятичной - это последняя цифра числа в 16-й записи числа
			t = sym[lastTwo]+t; // наша 16-я строка, которая в итоге будет результатом.
			val = (val - lastTwo) / 0x10; // отбрасываем последнюю цифру, деля на 16
		}
		t = sym[val] + t; // в итоге все переведено. Учитывая старшую цифру еще тоже
		if (t.length() == 1) t = "0" + t; // каждый символ текста - две hex-цифры
		if (minus) t = "-" + t;
		return t;
	}
	
  /**
   * Characters with codes of 1024 or more are shifted down by 0x380 so they still fit in two hex
   * digits. For example, U+0410 (1040) becomes 144 and is sent as "90". hexToChars() reverses this
   * by adding 0x380 to any value of 128 or more.
   */
  public static String toHexText(String text)//текст в hex
  {
  	String hex = "";
  	char[] s = text.toCharArray();
  	for(int i = 0; i < s.length; i++){
  		if((short)s[i] >= 1024) s[i] = (char)((short)s[i] - 0x380);
  		hex += toHex((short)s[i]);
  	}
  	return hex;
  }
  
  /**
   * Accepts only '0' to '9' and lowercase 'a' to 'f'. Uppercase letters and every other byte give
   * 0.
   */
  private static short hexToDecSym(byte letter)//hex символ в число
  {
  	if(letter < 0x30 || letter > 0x66) return 0;
  	short l;
  	if(letter < 0x3A) l = (short)(letter - 0x30);//0-9
  	else if(letter > 0x60) l = (short)(letter - 0x57);//a-f
  	else return 0;//not a num
  	return l;
  }
  
  /**
   * Every byte is percent-encoded, letters included, using the platform's default charset from
   * getBytes(). The & 0xff turns a negative byte such as -48 into 208, which is written as "%d0".
   */
  public static String urlEncode(String text)//url-кодирование строки
  {
  	byte[] bytes = text.getBytes();
  	String enc = "";
  	String el;
  	for(int i = 0; i < bytes.length; i++) 
  	{
  		el = toHex(bytes[i] & 0xff);
  		if(el.length() == 1) el = "0"+el;
  		enc += "%" + el;
  	}
  	return enc;
  }
  
  /**
   * Reads the input two characters at a time, so it expects an even length. Each pair is decoded
   * back into one character.
   */
  public static char[] hexToChars(String hex)//текст из hex
  {
  	byte[] bytes = hex.getBytes();
  	char[] cs = new char[bytes.length/2];
  	for(int i = 0; i < bytes.length; i += 2)
  	{
  		short l = (short)((hexToDecSym(bytes[i]) << 4) + (hexToDecSym(bytes[i+1])));
  		// Values from 0 to 14 come out as spaces. Values from 15 to 127 are kept as they are, and
  		// higher values are shifted up by 0x380.
  		if(l < 15) cs[i/2]=' ';
  		else if (l < 128) cs[i/2] = (char)l;
  		else cs[i/2] = (char)(l+0x380);
  	}
  	return cs;
  }

	/**
	 * s[1] always has 10 characters. For i from 0 to 9, it adds a key byte and a serverKey byte,
	 * cycling each array by its own length, subtracts i, wraps the result with wrap127() and
	 * stores it from the end backward. For example, bytes 97 and 98 at i = 0 give 195, which wraps
	 * to 68 and lands in r[9]. s[0] has serverKey's length and holds its bytes in reverse order,
	 * each plus 3*j + 1 and then wrapped. An empty key or serverKey makes the modulo throw
	 * ArithmeticException.
	 */
	public static String[] deriveKeys(String key, String serverKey)
	{
		byte[] t = serverKey.getBytes();
		byte[] b = key.getBytes();
		String[] s = new String[2];
		char r[] = new char[10];
		for (int i = 0; i < r.length; i++)
			r[r.length-i-1] = (char)wrap127(b[i%b.length] + t[i%t.length] - i);
		s[1] = String.valueOf(r, 0, r.length);
		r = new char[t.length];
		for (int i = 0, j = t.length - 1; j >= 0; i++, j--)
			r[i] = (char)wrap127(t[j] + j*3 + 1);
		s[0] = String.valueOf(r, 0, r.length);
		return s;
	}

  /**
   * Passes only ASCII digits and letters. Non-ASCII bytes are negative and fail the < 48 test, and
   * an empty string returns true.
   */
  public static boolean isAlphanumeric(String text){
  	byte b[] = text.getBytes();
  	for(int i=0;i<b.length;i++){
  		if(b[i] < 48 || (b[i] > 57 && b[i] < 65) || (b[i] > 90 && b[i] < 97) || b[i] > 122) return false;
  	}
  	return true;
  }

  /**
   * The delimiter must be non-empty, or indexOf() keeps matching at 0 and the loop never ends.
   * Empty fields are kept: "1,,2," splits into "1", "", "2", "". Input with no delimiter comes
   * back as a one-element array.
   */
  public static String[] splitString(String str, String delimeter) {
	Vector v = new Vector();
	int l = delimeter.length();
	int i = str.indexOf(delimeter);
	while (i >= 0) {
	  v.addElement(str.substring(0, i));
	  str = str.substring(i+l);
	  i = str.indexOf(delimeter);
	}
	v.addElement(str);
	String[] result = new String[v.size()];
	for (int j = 0; j < v.size(); j++)
		result[j] = (String)v.elementAt(j);
	return result;
  }
	
	// разбор данных с сервера

	public static void fillTileCodes(Point start, Point end, String dataString) {
		// Reads the items row by row with inclusive bounds, y in the outer loop and x in the inner
		// one. It needs (end.x-start.x+1)*(end.y-start.y+1) items. For (0,0) to (1,1) it fills
		// (0,0), (1,0), (0,1) and (1,1) in that order, overwriting any existing codes.
		String items[] = Game.splitString(dataString, ",");
		int index = 0;
		short type;
		for (int j = start.y; j <= end.y; j++)
			for (int i = start.x; i <= end.x; i++) {
				Point p = new Point(i, j);
				type = Short.parseShort(items[index]);
				tileCodes.put(p.toString(), new Integer(type));
				index++;
			}
	}

	public static void loadConfig(String dataString) {
		String data[] = Game.splitString(dataString, ",");

		int ind = 0;
		// The first field is parsed, so it must be a number, but its value is thrown away.
		Integer.parseInt(data[ind++]);

		playerPosition = new Point(Integer.parseInt(data[ind++]), Integer.parseInt(data[ind++]));

		gold = Integer.parseInt(data[ind++]);
		crystals = Short.parseShort(data[ind++]);
		mana = Short.parseShort(data[ind++]);

		wallBonus = Integer.parseInt(data[ind++]);
		maxUnits = Integer.parseInt(data[ind++]);
		goldIncome = Integer.parseInt(data[ind++]);
		maxMana = Integer.parseInt(data[ind++]);

		// With 4 buildings the string needs 10 leading fields plus 3*4 building values, 22 in all.
		int n = buildingLevels.length;

		for (int i = 0; i < n; i++)
			buildingLevels[i] = Short.parseShort(data[ind++]);

		for (int i = 0; i < n; i++)
			buildingCosts[i] = Integer.parseInt(data[ind++]);

		for (int i = 0; i < n; i++)
			buildingMinX[i] = Integer.parseInt(data[ind++]);

		// Records the player's castle with type 1 under playerName, so the name must be set before
		// this call.
		castlesByCoord.put(playerPosition.toString(), new TextHolder((short)1, playerName));
	}

	public static void loadUnits(String dataString) {
		// Only coordList is reset here. Stacks already in cellsByCoord stay in place and receive
		// any new entries for their cells.
		coordList = new Vector();
		String data[] = splitString(dataString, ",");
		Point p;
		// data[0] is the record length used as the step. Each record uses the 13 fields from i to
		// i+12, and any further fields within a step are skipped. With a step of 13 and 27 fields,
		// the records start at indices 1 and 14.
		for (int i = 1; i < data.length; i += Short.parseShort(data[0])) {
  		p = new Point(Integer.parseInt(data[i]), Integer.parseInt(data[i+1]));
			if (cellsByCoord.containsKey(p.toString()))
				cellsByCoord.get(p.toString()).addEntry(
					Integer.parseInt(data[i+2]),
					Short.parseShort(data[i+3]),
					Short.parseShort(data[i+4]),
					Integer.parseInt(data[i+5]),
					Short.parseShort(data[i+6]),
					Short.parseShort(data[i+7]),
					Integer.parseInt(data[i+8]),
					Integer.parseInt(data[i+9]),
					Short.parseShort(data[i+10]),
					Short.parseShort(data[i+11]),
					Short.parseShort(data[i+12])
					);
			else {
				// A point is added to coordList only when a new stack is created, and that stack
				// is titled with playerName.
				coordList.addElement(p);
				cellsByCoord.put(p.toString(), new UnitStack(
					Integer.parseInt(data[i+2]),	
					Short.parseShort(data[i+3]),		
					Short.parseShort(data[i+4]),
					Integer.parseInt(data[i+5]),	
					Short.parseShort(data[i+6]),		
					Short.parseShort(data[i+7]),
					Integer.parseInt(data[i+8]),	
					Integer.parseInt(data[i+9]),
					Short.parseShort(data[i+10]),
					Short.parseShort(data[i+11]),
					Short.parseShort(data[i+12]), Game.playerName));
			}
		}
	}

	public static void loadCellsWithText(String dataString) {
		String data[] = splitString(dataString, ",");
		Point p;
		// Each record has one field fewer than in loadUnits(). The fourth UnitStack argument is
		// fixed at 0, and the stack's title comes from the record's last field rather than
		// playerName. These cells are never added to coordList.
		for (int i = 1; i < data.length; i+= Short.parseShort(data[0])) {
  		p = new Point(Integer.parseInt(data[i]), Integer.parseInt(data[i+1]));
			if (cellsByCoord.containsKey(p.toString()))
				cellsByCoord.get(p.toString()).addEntry(
					Integer.parseInt(data[i+2]),
					Short.parseShort(data[i+3]),
					Short.parseShort(data[i+4]),
					0,
					Short.parseShort(data[i+5]),
					Short.parseShort(data[i+6]),
					Integer.parseInt(data[i+7]),
					Integer.parseInt(data[i+8]),
					Short.parseShort(data[i+9]),
					Short.parseShort(data[i+10]),
					Short.parseShort(data[i+11])
					);
			else 
				cellsByCoord.put(p.toString(), new UnitStack(
					Integer.parseInt(data[i+2]),	
					Short.parseShort(data[i+3]),		
					Short.parseShort(data[i+4]),
					0,	
					Short.parseShort(data[i+5]),		
					Short.parseShort(data[i+6]),
					Integer.parseInt(data[i+7]),	
					Integer.parseInt(data[i+8]),
					Short.parseShort(data[i+9]),
					Short.parseShort(data[i+10]),
					Short.parseShort(data[i+11]),
					data[i+12]));
		}
	}

	public static void loadCastles(String dataString) {
		String data[] = splitString(dataString, ",");
		Point p;
		// Each record is x, y, type and text. A castle that already exists keeps its type, and
		// only its text is replaced.
		for (int i = 1; i < data.length; i+= Short.parseShort(data[0])) {
			p = new Point(Integer.parseInt(data[i]), Integer.parseInt(data[i+1]));
			if (!castlesByCoord.containsKey(p.toString()))
				castlesByCoord.put(p.toString(), new TextHolder(Short.parseShort(data[i+2]), data[i+3]));
			else {
				((TextHolder)castlesByCoord.get(p.toString())).setText(data[i+3]);
			}
		}
	}
	
	public static void loadSpellConfig(String dataString){
    String data[] = Game.splitString(dataString, ",");
    // The six values must arrive in this order: arrow cost, base damage and per-level damage, then
    // the same three for the mass spell.
    arrowCost = Short.parseShort(data[0]);
    arrowBaseDamage = Short.parseShort(data[1]);
    arrowDamagePerLevel = Short.parseShort(data[2]);
    massCost = Short.parseShort(data[3]);
    massBaseDamage = Short.parseShort(data[4]);
    massDamagePerLevel = Short.parseShort(data[5]);
	}
	
	/**
	 * Damage grows linearly and equals the base at level 1. With a base of 10 and 5 per level,
	 * level 3 gives 10 + 2*5 = 20.
	 */
	public static int arrowDamage(int level) { return arrowBaseDamage + (level - 1)*arrowDamagePerLevel; }
	public static int massDamage(int level) { return massBaseDamage + (level - 1)*massDamagePerLevel; }
	
	public static int levelExp(short level)
	{
		// Level 1 needs 0, level 2 needs 100 and level 3 needs 300; the short values are promoted
		// to int before multiplying.
		return 50*(level-1)*level;
	}
	
	public static void removeUnitAt(int index, Point position) {
		// Turns a position within the cell's stack into a unit id and passes it to removeUnit().
		removeUnit(cellsByCoord.get(position.toString()).get(index).id, position);
	}
	
	public static void removeUnit(int id, Point position) {
			cellsByCoord.get(position.toString()).removeById(id);
			// The title is read while the stack is still in the table, so this check must come
			// before the remove below. Only stacks titled with playerName are listed in coordList,
			// and those are found with a linear isSameAs() search.
			if (cellsByCoord.get(position.toString()).count() == 0) {
				if (cellsByCoord.get(position.toString()).title.equals(Game.playerName)) {
					int index = 0;
					while (index < coordList.size() && !((Point)coordList.elementAt(index)).isSameAs(position)) index++;
					coordList.removeElementAt(index);
				}
				cellsByCoord.remove(position.toString());
			}
	}
	
	public static void dismissUnit(int unit, Point position)
	{
		String request = "a=deu&s=" + sessionKey+"&un="+unit;
		// The reply is split on ';'. Status 0 means answer[1] holds an index into errorMessages,
		// status 2 returns without changing local state, and any other status removes the unit
		// locally.
		String[] answer = splitString(GameCanvas.request(request, ""),";");
		if(Short.parseShort(answer[0]) == 0){
			canvas.showMessage(errorMessages[Integer.parseInt(answer[1])]);
			return;
		}	
		if(Short.parseShort(answer[0]) == 2) return;
		removeUnit(unit, position);// удаление юнита
	}
    
	public static short countUnits() {
		// Counts only the player's own cells listed in coordList, summing into a short.
		short count = 0;
		for (int i = 0; i < coordList.size(); i++)
			count += cellsByCoord.get(((Point)coordList.elementAt(i)).toString()).count();
		return count;
	}
	
	public static void drawResources(Graphics g, int width, int row, boolean bg){
		// Estimates the strip's width as the three number widths plus a fixed 40 pixels for the
		// icons, then centres it in width.
		int resWidth = font.stringWidth(gold+"")+30+10+font.stringWidth(crystals+"")+font.stringWidth(mana+"");
		if(bg){
			g.setColor(Game.backgroundColor.getRed(),Game.backgroundColor.getGreen(),Game.backgroundColor.getBlue());
			g.fillRect((width-resWidth)/2, row + 1, resWidth, rowHeight - 2);
		}
		g.setColor(Game.textColor.getRed(),Game.textColor.getGreen(),Game.textColor.getBlue());//color
		//gold
    int n = (width-resWidth)/2;
		// Each number is drawn at the row top, with its icon right after it and two pixels lower.
		// The pen then moves 15 pixels past the icon's left edge before the next value.
		g.drawString(gold+"", n, row, Graphics.TOP | Graphics.LEFT);
		n += font.stringWidth(gold+"");
		g.drawImage(Game.goldIcon, n, row+2, Graphics.TOP | Graphics.LEFT);//gold
    n += 15;
		//crystals
		g.drawString(crystals+"", n, row, Graphics.TOP | Graphics.LEFT);
		n += font.stringWidth(crystals+"");
		g.drawImage(Game.crystalIcon, n, row+2, Graphics.TOP | Graphics.LEFT);
		n += 15;
		//mana
		g.drawString(mana+"", n, row, Graphics.TOP | Graphics.LEFT);
		n += font.stringWidth(mana+"");
		g.drawImage(Game.manaIcon, n, row +2, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Maps a flat index onto a grid of 5 columns, so index 7 is row 1 and column 2.
	 */
	public static int rowOf(int ind) { return ind / columnSteps.length; }
	public static int columnOf(int ind) { return ind % columnSteps.length; }
}
