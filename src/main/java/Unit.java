/*
 * Holds one unit's stats and its own Sprite, built either from another unit or from raw values,
 * with the image chosen by type.
 */
import javax.microedition.lcdui.game.Sprite;

public final class Unit {
  
  public int id;
  public int exp;
  public int hp;

  public int maxHp;
  
  public short type;
  public short level;
  public short attack;
  public short defense;
  public short moves;
  public short maxMoves;
  public short flags;

  public Sprite sprite;
  
  public Unit(Unit origin) {
    id = origin.id;
    type = origin.type;
    level = origin.level;
    exp = origin.exp;
    attack = origin.attack;
    defense = origin.defense;
    hp = origin.hp;
    maxHp = origin.maxHp;
    moves = origin.moves;
    maxMoves = origin.maxMoves;
    flags = origin.flags;
    // A new Sprite is made from the origin's, so moving or hiding the new unit's sprite leaves the
    // origin's sprite alone.
    sprite = new Sprite(origin.sprite);
  }
  
  public Unit(int n_id, short n_type, short n_level, int n_exp, short n_attack, short n_defense, int n_hp, int n_maxHp, short n_moves, short n_maxMoves, short n_flags) {
    id = n_id;
    type = n_type;
    level = n_level;
    exp = n_exp;
    attack = n_attack;
    defense = n_defense;
    hp = n_hp;
    maxHp = n_maxHp;
    moves = n_moves;
    maxMoves = n_maxMoves;
    flags = n_flags;
    // type is 1-based: type 1 uses unitImages[0].
    sprite = new Sprite(Game.unitImages[n_type - 1]);
  }
  
  /**
   * Orders by higher hp first, then by higher id; for two units with hp 5 and ids 2 and 7, the one
   * with id 2 is not before the other.
   */
  public final boolean isBefore(Unit u) {
    if (hp > u.hp) { return true; }
    else if (hp < u.hp) { return false; }
    else if (id > u.id) { return true; }
    return false;
  }
}
