import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the game server, which cannot be had. Not a rebuilt server: a small one that keeps
 * its state in memory and answers every request the client sends, each answer computed from the
 * requests before it.
 *
 * Run from the project root: java stubs/GameServer.java [port] [moderator nick ...]
 * It listens on 127.0.0.1, port 8642 by default, at /phone.cgi. The client reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port> on the MIDlet's JVM.
 * Setting: -Dclient.version=<n> (java -Dclient.version=13 stubs/GameServer.java) answers 0;15 to a login below version n.
 *
 * The world and its rules:
 * - Cells with 0 <= x, y < 100. Castles stand on every cell with x % 5 == 2 and y % 5 == 2 from 7 to 92, free
 *   ("Neutral") until a player registers (he gets the first free one) or captures one. The rows
 *   and columns through castles are plain road; a neutral monster stack stands at castle + (2, 1).
 *   Other cells get ground, obstacles (overlay rows 44-58) or passable marks (rows 6-43) from a
 *   hash of x and y. Outside the world every cell is impassable ground (code 4). Code 0 is never
 *   sent: the client asks for it again as if it were not loaded.
 * - Strike: damage = attack - defence (defence + wall bonus for a player's unit in its castle), at
 *   least 1. A defender that survives hits back with its defence, which leaves the striker at least
 *   1 hp; flag 1 spares the striker this, flag 2 heals the striker by 40% of its damage.
 * - An attack strikes the stack's first unit, and every step of the path, the strike included,
 *   costs a move. A neutral target that survives with moves left strikes back, for one move, at
 *   the attacker's cell's first unit (most hp, then highest id).
 * - Exp: the damage dealt, or 10 for a hit in training. Level n+1 needs 50 * n * (n + 1) exp, and
 *   each level adds 1 attack, 4 hp and half a point of defence.
 * - A destroyed neutral unit gives 20 gold per level and 1 crystal; another player's, 10 gold per
 *   level. A destroyed player's unit waits for resurrection at (50 * level, 30000).
 * - Spells (flag 4): the arrow costs 3 mana and deals 6 + 2 per level after the first to one unit;
 *   the mass spell costs 6 mana and deals 3 + 1 per level to every unit of the stack.
 * - Buildings: level n gives wall bonus n, 3 + 2n units, 20n gold per cycle and 10n mana; the next
 *   level costs 100n gold and needs a castle at x >= 20 (n - 1).
 * - Every 10 minutes (a cycle) a player gets his gold per cycle, full mana and full moves, and
 *   neutral units get their moves back.
 */
public class GameServer {

  static final long CYCLE_MS = 10 * 60 * 1000;
  static final int WORLD = 100, PAGE = 10, STACK = 5;
  static final String NEUTRAL = "Neutral";
  static final String GRID = "3,6,2,6,3,1";
  /** The oldest client version a login is accepted from (-Dclient.version, 12 by default). */
  static final int CLIENT_VERSION = Integer.getInteger("client.version", 12);

  /** Per type (index = Game.unitNames): attack, defence, hp, moves, cost, barracks level, flags. */
  static final int[][] TYPES = {
    {}, {2, 1, 10, 6, 40, 1, 0}, {4, 2, 20, 3, 60, 1, 0}, {6, 1, 24, 3, 90, 2, 0},
    {7, 4, 30, 3, 150, 3, 0}, {5, 1, 14, 6, 120, 2, 0}, {3, 1, 12, 2, 50, 1, 0},
    {4, 2, 14, 4, 70, 2, 0}, {6, 5, 28, 2, 160, 4, 0}, {4, 1, 14, 3, 80, 1, 1},
    {0, 0, 2000, 0, 0, 0, 0}, {2, 1, 12, 3, 100, 1, 4}, {4, 1, 12, 3, 60, 2, 0},
    {3, 1, 10, 5, 60, 2, 0}, {2, 3, 16, 2, 70, 3, 0}, {5, 3, 22, 2, 110, 3, 0},
    {2, 2, 16, 3, 90, 2, 0}, {5, 2, 20, 3, 140, 3, 2}};
  /** Training dummy: never hired. */
  static final int DUMMY = 10;
  static final int[] MONSTERS = {6, 7, 12, 13, 14, 15};

  static class Unit {
    int id, x, y, type, level = 1, exp, attack, defense, hp, maxHp, moves, maxMoves, flags;
    String owner;
    boolean dead;
  }

  static class Castle {
    int x, y;
    String owner = NEUTRAL;
    int[] levels = {1, 1, 1, 1};
  }

  static class Account {
    String nick, p, h, email;
    int gold = 500, crystals = 3, mana = 10, unread;
    long last, cycle;
    Castle castle;
  }

  static class Msg {
    int id;
    String from, to, hex;
    long time;
    boolean chat, deletedByTo, deletedByFrom;
  }

  static class Match {
    int id, cell;
    Unit unit;
  }

  final Map<String, Account> accounts = new LinkedHashMap<>();
  final Map<String, String> sessions = new HashMap<>();
  final Map<String, Castle> castles = new LinkedHashMap<>();
  final Map<Integer, Unit> units = new LinkedHashMap<>();
  final List<Msg> messages = new ArrayList<>();
  final Map<String, List<String[]>> history = new HashMap<>();
  final Map<Integer, Match> matches = new HashMap<>();
  final Set<String> moderators = new HashSet<>(), banned = new HashSet<>();
  final List<String[]> forum = new ArrayList<>();
  final SecureRandom random = new SecureRandom();
  int nextId = 1;
  long neutralCycle = cycle();

  GameServer(List<String> mods, List<String> forumLines) {
    moderators.addAll(mods);
    for (int y = 7; y < WORLD - 5; y += 5)
      for (int x = 7; x < WORLD - 5; x += 5) {
        Castle c = new Castle();
        c.x = x;
        c.y = y;
        castles.put(key(x, y), c);
        int h = hash(x, y);
        for (int i = 0; i <= h % 3; i++) {
          Unit u = newUnit(MONSTERS[(h / 3 + i) % MONSTERS.length], NEUTRAL, x + 2, y + 1);
          while (u.level < 1 + (x + y) / 60) levelUp(u);
        }
      }
    for (String line : forumLines)
      if (line.contains("|")) forum.add(line.split("\\|"));
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
    List<String> mods = new ArrayList<>();
    for (int i = 1; i < args.length; i++) mods.add(args[i]);
    GameServer game = new GameServer(mods, Files.readAllLines(Paths.get("stubs", "forum.txt"), StandardCharsets.UTF_8));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/phone.cgi", game::handle);
    server.start();
    System.out.println("Game server stand-in on 127.0.0.1:" + port);
  }

  void handle(HttpExchange ex) throws java.io.IOException {
    Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
    q.putAll(parse(body.toString("UTF-8")));
    String reply;
    synchronized (this) {
      try {
        reply = answer(q);
      } catch (RuntimeException e) {
        reply = "0;9";
      }
    }
    byte[] out = reply.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(200, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  static Map<String, String> parse(String s) {
    Map<String, String> m = new HashMap<>();
    if (s == null) return m;
    for (String pair : s.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) m.put(pair.substring(0, i), pair.substring(i + 1));
    }
    return m;
  }

  String answer(Map<String, String> q) {
    String a = q.getOrDefault("a", "");
    switch (a) {
      case "r": return register(q);
      case "l": return login(q);
      case "gr": return rating(q);
      case "gon": return online(q);
      case "gft": return forum();
    }
    Account acc = accounts.get(sessions.get(q.get("s")));
    if (acc == null) return "0;5";
    touch(acc);
    switch (a) {
      case "upd": return "1;" + acc.unread + ";" + overview(acc, point(q.get("pl")));
      case "gm": return "1;" + mapPart(acc, q.get("m"));
      case "m": case "a": case "mag": case "cac": return act(acc, a, q);
      case "deu": return dismiss(acc, q);
      case "res": return resurrect(acc, q);
      case "upb": return upgrade(acc, num(q, "ty"));
      case "gbu": return hireList();
      case "bu": return hire(acc, num(q, "ty"));
      case "sth": return startTraining(acc, q);
      case "atd": return strikeTraining(acc, q);
      case "enh": return endTraining(acc, q);
      case "gme": return page(acc, num(q, "ty"), num(q, "dir"), num(q, "mid"));
      case "ame": return write(acc, q);
      case "dme": return delete(acc, q);
      case "ban": return ban(acc, q);
      case "gh": return history(acc, num(q, "hid"));
    }
    return "0;0";
  }

  // ---- accounts ----

  String register(Map<String, String> q) {
    String nick = q.get("u");
    if (nick == null || q.get("p") == null || q.get("h") == null) return "0;9";
    if (accounts.containsKey(nick) || nick.equals(NEUTRAL)) return "0;3";
    Castle free = null;
    for (Castle c : castles.values())
      if (c.owner.equals(NEUTRAL) && stack(c.x, c.y).isEmpty()) {
        free = c;
        break;
      }
    if (free == null) return "0;18";
    Account acc = new Account();
    acc.nick = nick;
    acc.p = q.get("p");
    acc.h = q.get("h");
    acc.email = q.get("em");
    acc.cycle = cycle();
    acc.castle = free;
    free.owner = nick;
    free.levels = new int[] {1, 1, 1, 1};
    accounts.put(nick, acc);
    return "1";
  }

  String login(Map<String, String> q) {
    if (q.get("ver") == null || Integer.parseInt(q.get("ver")) < CLIENT_VERSION) return "0;15";
    Account acc = accounts.get(q.get("u"));
    if (acc == null || !acc.p.equals(q.get("p")) || !acc.h.equals(q.get("h"))) return "0;2";
    String s;
    do s = Long.toString(random.nextLong() & Long.MAX_VALUE, 36); while (sessions.containsKey(s));
    sessions.put(s, acc.nick);
    touch(acc);
    return "1;" + s + ";" + acc.unread + ";" + overview(acc, new int[] {acc.castle.x, acc.castle.y});
  }

  /** GRID;CONFIG;UNITS;TILES of the 11x11 square around center;CELLS;ENTRIES */
  String overview(Account acc, int[] center) {
    int[] l = acc.castle.levels;
    StringBuilder config = new StringBuilder("0," + acc.castle.x + "," + acc.castle.y + "," + acc.gold + ","
        + acc.crystals + "," + acc.mana);
    for (int i = 0; i < 4; i++) config.append(",").append(bonus(i, l[i]));
    for (int i = 0; i < 4; i++) config.append(",").append(l[i]);
    for (int i = 0; i < 4; i++) config.append(",").append(100 * l[i]);
    for (int i = 0; i < 4; i++) config.append(",").append(20 * (l[i] - 1));
    StringBuilder own = new StringBuilder("13");
    for (Unit u : units.values())
      if (u.owner.equals(acc.nick))
        own.append(",").append(join(u.x, u.y, u.id, u.type, u.level, u.exp, u.attack, u.defense, u.hp,
            u.maxHp, u.moves, u.maxMoves, u.flags));
    int x = center[0], y = center[1];
    return GRID + ";" + config + ";" + own + ";" + mapPart(acc, join(x - 5, y - 5, x + 5, y + 5).replace(',', 'a'));
  }

  static int bonus(int building, int level) {
    return building == 0 ? level : building == 1 ? 3 + 2 * level : building == 2 ? 20 * level : 10 * level;
  }

  void touch(Account acc) {
    acc.last = System.currentTimeMillis();
    long c = cycle();
    if (acc.cycle < c) {
      acc.gold += (int) (c - acc.cycle) * bonus(2, acc.castle.levels[2]);
      acc.mana = bonus(3, acc.castle.levels[3]);
      for (Unit u : units.values())
        if (u.owner.equals(acc.nick) && !u.dead) u.moves = u.maxMoves;
      acc.cycle = c;
    }
    if (neutralCycle < c) {
      for (Unit u : units.values())
        if (u.owner.equals(NEUTRAL)) u.moves = u.maxMoves;
      neutralCycle = c;
    }
  }

  static long cycle() {
    return System.currentTimeMillis() / CYCLE_MS;
  }

  // ---- the world ----

  static String key(int x, int y) {
    return x + "," + y;
  }

  static int hash(int x, int y) {
    int h = x * 73856093 ^ y * 19349663;
    h ^= h >>> 13;
    return (h * 0x5bd1e995) & Integer.MAX_VALUE;
  }

  /** code = overlay row * 5 + ground column */
  int tile(int x, int y) {
    if (x < 0 || y < 0 || x >= WORLD || y >= WORLD) return 4;
    if (castles.containsKey(key(x, y))) return 5 + 1;
    int h = hash(x, y);
    int ground = 1 + h % 3;
    if (x % 5 == 2 || y % 5 == 2 || (x % 5 == 4 && y % 5 == 3)) return ground;
    switch (h / 3 % 20) {
      case 0: return (44 + h / 60 % 15) * 5 + ground;
      case 1: return 4;
      case 2: return (6 + h / 60 % 38) * 5 + ground;
      default: return ground;
    }
  }

  boolean passable(int x, int y) {
    int code = tile(x, y), row = code / 5, column = code % 5;
    return row < 44 && !(row == 0 && (column == 0 || column == 4));
  }

  /** The living units on a cell, in the client's order: most hp first, then highest id. */
  List<Unit> stack(int x, int y) {
    List<Unit> list = new ArrayList<>();
    for (Unit u : units.values())
      if (!u.dead && u.x == x && u.y == y) list.add(u);
    list.sort((a, b) -> a.hp != b.hp ? b.hp - a.hp : b.id - a.id);
    return list;
  }

  /** One TILES list per rectangle of SEGS, then CELLS and ENTRIES for all of them. */
  String mapPart(Account acc, String segs) {
    String[] v = segs.split("a");
    List<int[]> rects = new ArrayList<>();
    StringBuilder out = new StringBuilder();
    for (int i = 0; i + 3 < v.length; i += 4) {
      int[] r = {Integer.parseInt(v[i]), Integer.parseInt(v[i + 1]), Integer.parseInt(v[i + 2]), Integer.parseInt(v[i + 3])};
      if (r[2] - r[0] > 40 || r[3] - r[1] > 40) throw new IllegalArgumentException("rectangle too large");
      rects.add(r);
      StringBuilder codes = new StringBuilder();
      for (int y = r[1]; y <= r[3]; y++)
        for (int x = r[0]; x <= r[2]; x++) codes.append(codes.length() > 0 ? "," : "").append(tile(x, y));
      out.append(codes).append(";");
    }
    StringBuilder cells = new StringBuilder("13"), entries = new StringBuilder("4");
    for (Unit u : units.values())
      if (!u.dead && !u.owner.equals(acc.nick) && inside(rects, u.x, u.y))
        cells.append(",").append(join(u.x, u.y, u.id, u.type, u.level, u.attack, u.defense, u.hp, u.maxHp,
            u.moves, u.maxMoves, u.flags)).append(",").append(u.owner);
    for (Castle c : castles.values())
      if (inside(rects, c.x, c.y)) entries.append(",").append(join(c.x, c.y, 1)).append(",").append(c.owner);
    return out.append(cells).append(";").append(entries).toString();
  }

  static boolean inside(List<int[]> rects, int x, int y) {
    for (int[] r : rects)
      if (x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3]) return true;
    return false;
  }

  // ---- units on the map ----

  Unit newUnit(int type, String owner, int x, int y) {
    int[] t = TYPES[type];
    Unit u = new Unit();
    u.id = nextId++;
    u.type = type;
    u.owner = owner;
    u.x = x;
    u.y = y;
    u.attack = t[0];
    u.defense = t[1];
    u.hp = u.maxHp = t[2];
    u.moves = u.maxMoves = t[3];
    u.flags = t[6];
    units.put(u.id, u);
    return u;
  }

  void levelUp(Unit u) {
    u.level++;
    u.attack++;
    u.defense = TYPES[u.type][1] + (u.level - 1) / 2;
    u.maxHp += 4;
    u.hp += 4;
  }

  void gainExp(Unit u, int exp) {
    u.exp += exp;
    while (u.exp >= 50 * u.level * (u.level + 1)) levelUp(u);
  }

  Unit own(Account acc, Map<String, String> q) {
    Unit u = units.get(num(q, "un"));
    return u != null && u.owner.equals(acc.nick) ? u : null;
  }

  /** Moves (a=m), attacks (a=a), casts (a=mag) or captures (a=cac) along the path wa. */
  String act(Account acc, String a, Map<String, String> q) {
    Unit u = own(acc, q);
    if (u == null || u.dead) return "0;6";
    String[] v = q.get("wa").split("a");
    int steps = v.length / 2;
    if (steps == 0 || steps > u.moves) return "0;7";
    int[][] path = new int[steps + 1][];
    path[0] = new int[] {u.x, u.y};
    for (int i = 1; i <= steps; i++) {
      path[i] = new int[] {Integer.parseInt(v[2 * i - 2]), Integer.parseInt(v[2 * i - 1])};
      int dx = Math.abs(path[i][0] - path[i - 1][0]), dy = Math.abs(path[i][1] - path[i - 1][1]);
      if (dx > 1 || dy > 1 || dx + dy == 0 || !passable(path[i][0], path[i][1])) return "0;7";
      if (i < steps && foreign(acc, path[i])) return "0;7";
    }
    int[] end = path[steps], stop = a.equals("m") ? end : path[steps - 1];
    List<Unit> target = stack(end[0], end[1]);
    if (a.equals("m") && foreign(acc, end)) return "0;7";
    if ((a.equals("a") || a.equals("mag")) && (target.isEmpty() || !foreign(acc, end))) return "0;8";
    Castle fort = castles.get(key(end[0], end[1]));
    if (a.equals("cac") && (fort == null || !fort.owner.equals(NEUTRAL) || !target.isEmpty())) return "0;8";
    List<Unit> there = stack(stop[0], stop[1]);
    there.remove(u);
    if (there.size() >= STACK) return "0;11";
    int[] spell = spell(u, num(q, "ty"));
    if (a.equals("mag") && (spell == null || acc.mana < spell[0])) return "0;9";
    u.x = stop[0];
    u.y = stop[1];
    u.moves -= steps;
    String result;
    if (a.equals("m")) result = u.hp + ";" + u.moves;
    else if (a.equals("a")) result = battle(acc, u, target, num(q, "tar"));
    else if (a.equals("cac")) result = capture(acc, u, fort);
    else {
      String effect = cast(acc, u, target, spell, num(q, "ty"), q.get("tar"));
      result = join(u.hp, u.moves, u.exp, u.level, u.attack, u.defense, u.maxHp) + effect;
    }
    return "1;" + result + (q.containsKey("m") ? ";" + mapPart(acc, q.get("m")) : "");
  }

  boolean foreign(Account acc, int[] cell) {
    for (Unit o : stack(cell[0], cell[1]))
      if (!o.owner.equals(acc.nick)) return true;
    return false;
  }

  int defence(Unit u) {
    Account owner = accounts.get(u.owner);
    boolean home = owner != null && owner.castle.x == u.x && owner.castle.y == u.y;
    return u.defense + (home ? owner.castle.levels[0] : 0);
  }

  /** What the defender of the last strike dealt back. */
  int hitBack;

  /** One strike of s at d; returns the damage dealt. */
  int strike(Unit s, Unit d) {
    int damage = Math.max(1, s.attack - defence(d));
    d.hp = Math.max(0, d.hp - damage);
    hitBack = d.hp > 0 && (s.flags & 1) == 0 ? Math.min(defence(d), s.hp - 1) : 0;
    s.hp -= hitBack;
    if ((s.flags & 2) != 0) s.hp = Math.min(s.maxHp, s.hp + damage * 2 / 5);
    gainExp(s, damage);
    return damage;
  }

  /** The unit's block of BATTLE: 8 values if it survived, 5 if it was destroyed. */
  String block(Unit u, int dealt, Account winner) {
    if (u.hp > 0) return join(u.hp, dealt, u.moves, u.exp, u.level, u.attack, u.defense, u.maxHp);
    int gold = 0, crystals = 0;
    if (winner != null) {
      gold = (u.owner.equals(NEUTRAL) ? 20 : 10) * u.level;
      crystals = u.owner.equals(NEUTRAL) ? 1 : 0;
      winner.gold += gold;
      winner.crystals += crystals;
    }
    return join(0, dealt, gold, crystals, destroy(u));
  }

  /** Removes a neutral unit, or sends a player's to wait for resurrection; returns its price. */
  int destroy(Unit u) {
    if (u.owner.equals(NEUTRAL)) {
      units.remove(u.id);
      return 0;
    }
    u.dead = true;
    u.x = 50 * u.level;
    u.y = 30000;
    return u.x;
  }

  String battle(Account acc, Unit u, List<Unit> stack, int tar) {
    Unit t = units.get(tar);
    if (t == null || !stack.contains(t)) t = stack.get(0);
    int dealt = strike(u, t), back = hitBack;
    record(u, t, dealt, back);
    String result = block(u, dealt, null) + "," + block(t, back, acc);
    List<Unit> mine = stack(u.x, u.y);
    if (t.hp > 0 && t.owner.equals(NEUTRAL) && t.moves > 0 && !mine.isEmpty()) {
      Unit victim = mine.get(0);
      int counter = strike(t, victim);
      t.moves--;
      result += "," + block(t, counter, null) + "," + block(victim, hitBack, null);
    }
    return result;
  }

  void record(Unit attacker, Unit defender, int dealt, int back) {
    if (!accounts.containsKey(defender.owner)) return;
    Calendar c = Calendar.getInstance();
    List<String[]> list = history.computeIfAbsent(defender.owner, k -> new ArrayList<>());
    list.add(0, new String[] {String.valueOf(nextId), join(nextId++, 0, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), attacker.x, attacker.y) + "," + attacker.owner + ","
        + join(attacker.type, attacker.level, dealt, attacker.hp, defender.x, defender.y, defender.type, defender.level,
        back, defender.hp)});
  }

  /** {cost, damage} of spell 1 (arrow) or 2 (mass damage), or null when u can't cast it. */
  static int[] spell(Unit u, int type) {
    int[] grid = num(GRID.split(","));
    if ((u.flags & 4) == 0 || type < 1 || type > 2) return null;
    int i = type == 1 ? 0 : 3;
    return new int[] {grid[i], grid[i + 1] + (u.level - 1) * grid[i + 2]};
  }

  /** The magic result after the caster's seven values. */
  String cast(Account acc, Unit u, List<Unit> stack, int[] spell, int type, String tar) {
    List<Unit> hit = new ArrayList<>(stack);
    if (type == 1) {
      Unit t = tar == null ? null : units.get(Integer.parseInt(tar));
      hit.clear();
      hit.add(stack.contains(t) ? t : stack.get(0));
    }
    acc.mana -= spell[0];
    int gold = acc.gold, crystals = acc.crystals, total = 0;
    StringBuilder each = new StringBuilder();
    for (Unit t : hit) {
      int dealt = Math.min(spell[1], t.hp);
      total += dealt;
      t.hp -= dealt;
      record(u, t, dealt, 0);
      each.append(",").append(join(t.id, t.hp, t.moves));
      if (t.hp == 0) block(t, 0, acc);
    }
    gainExp(u, total);
    return "," + join(acc.gold - gold, acc.crystals - crystals, spell[0], spell[1]) + each;
  }

  String capture(Account acc, Unit u, Castle fort) {
    Castle old = acc.castle;
    for (Unit o : stack(old.x, old.y)) {
      o.x = fort.x;
      o.y = fort.y;
    }
    fort.owner = acc.nick;
    fort.levels = old.levels;
    old.owner = NEUTRAL;
    old.levels = new int[] {1, 1, 1, 1};
    acc.castle = fort;
    int gold = 50;
    acc.gold += gold;
    return u.hp + ";" + u.moves + ";" + gold;
  }

  String dismiss(Account acc, Map<String, String> q) {
    Unit u = own(acc, q);
    if (u == null) return "0;6";
    units.remove(u.id);
    return "1";
  }

  String resurrect(Account acc, Map<String, String> q) {
    Unit u = own(acc, q);
    if (u == null || !u.dead) return "0;6";
    if (acc.gold < u.x || acc.crystals < 1) return "0;9";
    if (stack(acc.castle.x, acc.castle.y).size() >= STACK) return "0;11";
    acc.gold -= u.x;
    acc.crystals--;
    u.dead = false;
    u.x = acc.castle.x;
    u.y = acc.castle.y;
    u.hp = u.maxHp;
    u.moves = u.maxMoves;
    return "1;" + u.hp + ";" + u.moves;
  }

  // ---- castle ----

  String upgrade(Account acc, int building) {
    int[] l = acc.castle.levels;
    if (building < 0 || building > 3 || l[building] >= 10 || acc.gold < 100 * l[building]
        || acc.castle.x < 20 * (l[building] - 1)) return "0;10";
    acc.gold -= 100 * l[building];
    l[building]++;
    if (building == 3) acc.mana = Math.min(acc.mana, bonus(3, l[3]));
    return "1;" + join(acc.gold, bonus(building, l[building]), 20 * (l[building] - 1), 100 * l[building]).replace(',', ';');
  }

  String hireList() {
    StringBuilder out = new StringBuilder();
    int count = 0;
    for (int type = 1; type < TYPES.length; type++) {
      if (type == DUMMY) continue;
      int[] t = TYPES[type];
      out.append(";").append(join(type, 1, 0, t[0], t[1], t[2], t[3], t[4], t[5], t[6]));
      count++;
    }
    return "1;" + count + out;
  }

  String hire(Account acc, int type) {
    if (type < 1 || type >= TYPES.length || type == DUMMY) return "0;9";
    int[] t = TYPES[type];
    int count = 0;
    for (Unit u : units.values())
      if (u.owner.equals(acc.nick)) count++;
    if (acc.gold < t[4] || acc.castle.levels[1] < t[5] || count >= bonus(1, acc.castle.levels[1])) return "0;9";
    if (stack(acc.castle.x, acc.castle.y).size() >= STACK) return "0;11";
    acc.gold -= t[4];
    return "1;" + newUnit(type, acc.nick, acc.castle.x, acc.castle.y).id + ";" + acc.gold;
  }

  // ---- training ----

  String startTraining(Account acc, Map<String, String> q) {
    Unit u = own(acc, q);
    if (u == null || u.dead) return "0;6";
    Match m = new Match();
    m.id = nextId++;
    m.unit = u;
    m.cell = randomCell();
    matches.put(m.id, m);
    return "1;" + m.id + ";" + u.level + ";" + m.cell;
  }

  Match match(Account acc, Map<String, String> q) {
    Match m = matches.get(num(q, "id"));
    return m != null && m.unit.owner.equals(acc.nick) ? m : null;
  }

  String strikeTraining(Account acc, Map<String, String> q) {
    Match m = match(acc, q);
    if (m == null) return "0;9";
    if (num(q, "pl") == m.cell) {
      gainExp(m.unit, 10);
      m.cell = randomCell();
    }
    return "1;" + m.unit.exp + ";" + m.unit.level + ";" + m.cell;
  }

  int randomCell() {
    int cell = random.nextInt(8);
    return cell < 4 ? cell : cell + 1;
  }

  String endTraining(Account acc, Map<String, String> q) {
    Match m = match(acc, q);
    if (m == null) return "0;9";
    matches.remove(m.id);
    return "1;" + m.unit.attack + ";" + m.unit.defense + ";" + m.unit.maxHp;
  }

  // ---- messages ----

  int colour(String nick) {
    return moderators.contains(nick) ? 2 : banned.contains(nick) ? 1 : 0;
  }

  boolean visible(Msg m, Account acc, int type) {
    if (type == 1) return m.chat;
    if (type == 2) return !m.chat && m.to.equals(acc.nick) && !m.deletedByTo;
    return !m.chat && m.from.equals(acc.nick) && !m.deletedByFrom;
  }

  /** dir 1: the newest page; 2: the page older than mid; 3: the page newer than mid, oldest first. */
  String page(Account acc, int type, int dir, int mid) {
    if (type < 1 || type > 3) return "0;9";
    List<Msg> list = new ArrayList<>();
    if (dir == 3) {
      for (Msg m : messages)
        if (list.size() < PAGE && m.id > mid && visible(m, acc, type)) list.add(m);
    } else {
      for (int i = messages.size() - 1; i >= 0 && list.size() < PAGE; i--) {
        Msg m = messages.get(i);
        if ((dir == 1 || m.id < mid) && visible(m, acc, type)) list.add(m);
      }
    }
    if (type == 2) acc.unread = 0;
    StringBuilder out = new StringBuilder("1;" + acc.unread + ";" + (moderators.contains(acc.nick) ? 4 : 0));
    Calendar c = Calendar.getInstance();
    for (Msg m : list) {
      c.setTimeInMillis(m.time);
      out.append(";").append(m.id).append(",").append(m.from).append(",").append(join(colour(m.from),
          c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH)))
          .append(",").append(m.hex);
    }
    return out.toString();
  }

  String write(Account acc, Map<String, String> q) {
    String to = q.getOrDefault("tar", NEUTRAL), hex = q.getOrDefault("mes", "");
    if (!to.equals(NEUTRAL) && !accounts.containsKey(to)) return "0;14";
    if (banned.contains(acc.nick)) return "0;13";
    if (hex.isEmpty() || !hex.matches("[0-9a-f]*")) return "0;9";
    Msg m = new Msg();
    m.id = nextId++;
    m.from = acc.nick;
    m.to = to;
    m.chat = to.equals(NEUTRAL);
    m.hex = hex;
    m.time = System.currentTimeMillis();
    messages.add(m);
    if (!m.chat) accounts.get(to).unread++;
    int lm = num(q, "lm");
    return lm == 0 ? "1" : page(acc, lm, 1, 0);
  }

  String delete(Account acc, Map<String, String> q) {
    int mid = num(q, "mid"), lm = num(q, "lm");
    for (Msg m : messages)
      if (m.id == mid && visible(m, acc, lm)) {
        if (lm == 1 && !m.from.equals(acc.nick) && !moderators.contains(acc.nick)) return "0;9";
        if (lm == 1) messages.remove(m);
        else if (lm == 2) m.deletedByTo = true;
        else m.deletedByFrom = true;
        break;
      }
    return page(acc, lm, 1, 0);
  }

  String ban(Account acc, Map<String, String> q) {
    if (!moderators.contains(acc.nick)) return "0;9";
    if (!accounts.containsKey(q.get("us"))) return "0;14";
    banned.add(q.get("us"));
    return "1";
  }

  // ---- lists ----

  String history(Account acc, int hid) {
    StringBuilder out = new StringBuilder("1");
    int n = 0;
    for (String[] e : history.getOrDefault(acc.nick, new ArrayList<>()))
      if ((hid == 0 || Integer.parseInt(e[0]) < hid) && n++ < PAGE) out.append(";").append(e[1]);
    return out.toString();
  }

  String rating(Map<String, String> q) {
    int type = num(q, "ty"), from = num(q, "pl"), count = num(q, "c");
    List<String> rows = new ArrayList<>();
    if (type == 1) {
      List<Unit> list = new ArrayList<>();
      for (Unit u : units.values())
        if (!u.owner.equals(NEUTRAL)) list.add(u);
      list.sort((a, b) -> b.exp != a.exp ? b.exp - a.exp : a.id - b.id);
      for (Unit u : list) rows.add(join(u.type, u.level, u.exp) + "," + u.owner);
    } else if (type == 2) {
      List<Account> list = new ArrayList<>(accounts.values());
      list.sort((a, b) -> sum(b.castle.levels) - sum(a.castle.levels));
      for (Account a : list) rows.add(sum(a.castle.levels) + "," + a.nick);
    } else return "0;9";
    return "1;" + String.join(",", rows.subList(Math.min(from, rows.size()), Math.min(from + count, rows.size())));
  }

  String online(Map<String, String> q) {
    long now = System.currentTimeMillis();
    List<Account> list = new ArrayList<>();
    for (Account a : accounts.values())
      if (now - a.last < CYCLE_MS) list.add(a);
    list.sort((a, b) -> Long.compare(b.last, a.last));
    int from = Math.min(num(q, "pl"), list.size()), to = Math.min(from + num(q, "c"), list.size());
    List<String> rows = new ArrayList<>();
    for (Account a : list.subList(from, to)) rows.add(a.nick + "," + colour(a.nick) + "," + (now - a.last) / 1000);
    return "1;" + list.size() + ";" + String.join(",", rows);
  }

  String forum() {
    StringBuilder out = new StringBuilder("1");
    int id = 1;
    for (String[] topic : forum) {
      int author = accounts.containsKey(topic[0]) ? new ArrayList<>(accounts.keySet()).indexOf(topic[0]) + 1 : 0;
      out.append(";").append(join(id++)).append(",").append(topic[0]).append(",").append(author).append(",")
          .append(hexText(topic[1])).append(",").append(topic[2].trim());
    }
    return out.toString();
  }

  /** The protocol's text form: two hex digits per character, Cyrillic less 0x380. */
  static String hexText(String text) {
    StringBuilder out = new StringBuilder();
    for (char ch : text.toCharArray()) out.append(String.format("%02x", ch >= 1024 ? ch - 0x380 : (int) ch));
    return out.toString();
  }

  // ---- small helpers ----

  static String join(int... values) {
    StringBuilder out = new StringBuilder();
    for (int v : values) out.append(out.length() > 0 ? "," : "").append(v);
    return out.toString();
  }

  static int num(Map<String, String> q, String name) {
    return Integer.parseInt(q.getOrDefault(name, "0"));
  }

  static int[] num(String[] values) {
    int[] out = new int[values.length];
    for (int i = 0; i < values.length; i++) out[i] = Integer.parseInt(values[i]);
    return out;
  }

  static int[] point(String xay) {
    String[] v = xay.split("a");
    return new int[] {Integer.parseInt(v[0]), Integer.parseInt(v[1])};
  }

  static int sum(int[] values) {
    int s = 0;
    for (int v : values) s += v;
    return s;
  }
}
