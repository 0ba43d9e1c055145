import javax.microedition.lcdui.game.Sprite;

public final class Unit {
  
  public int priority;
  public int depth;
  public int rank;

  public int slot;
  
  public short spriteId;
  public short level;
  public short attack;
  public short defense;
  public short range;
  public short speed;
  public short moves;

  public Sprite sprite;
  
  public Unit(Unit origin) {
    priority = origin.priority;
    spriteId = origin.spriteId;
    level = origin.level;
    depth = origin.depth;
    attack = origin.attack;
    defense = origin.defense;
    rank = origin.rank;
    slot = origin.slot;
    range = origin.range;
    speed = origin.speed;
    moves = origin.moves;
    sprite = new Sprite(origin.sprite);
  }
  
  public Unit(int n_priority, short n_sprite, short n_level, int n_depth, short n_attack, short n_defense, int n_rank, int n_slot, short n_range, short n_speed, short n_moves) {
    priority = n_priority;
    spriteId = n_sprite;
    level = n_level;
    depth = n_depth;
    attack = n_attack;
    defense = n_defense;
    rank = n_rank;
    slot = n_slot;
    range = n_range;
    speed = n_speed;
    moves = n_moves;
    sprite = new Sprite(Game.tileImages[n_sprite - 1]);
  }
  
  public final boolean isBefore(Unit u) {
    if (rank > u.rank) { return true; }
    else if (rank < u.rank) { return false; }
    else if (priority > u.priority) { return true; }
    return false;
  }
}
