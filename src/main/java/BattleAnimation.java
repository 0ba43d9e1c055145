/*
 * Plays a 60-frame attack between two map cells, one frame per paint call, and then applies the
 * queued results to the unit map. start stores the two sprites, the tile offset, the damage and
 * loot values and the effect queue, and isRunning reports whether frames remain. The first paint
 * hides every unit sprite in both cells and shows only the two fighting sprites. Later paints move
 * the attacker out and back while damage numbers rise, then show any gold or crystal gain. When
 * the count reaches zero, the icon sprite is shown again and each queued effect is applied to
 * Game.cellsByCoord.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BattleAnimation {
  
  /**
   * Position is kept in doubles so fractional per-frame steps add up; it is cast to int only when
   * the sprite is placed.
   */
  private double posX, posY, dx, dy;
  private short frames = 0, tileX, tileY, attackerDamage, defenderDamage, goldGain, crystalGain, offsetX, offsetY;
    
  private Sprite attackerSprite, defenderSprite, iconSprite;
  
  private Point attackerKey, defenderKey;
  private Vector effects;
  
  public final void start(short tile_x, short tile_y, short x, short y, Sprite attacker_moving, Point i_attackerKey, Sprite defender, Point i_defenderKey, Sprite icon_sprite, short attacker_damage, short defender_damage, short gold, short crystal, Vector effect_queue) {
    tileX = tile_x;
    tileY = tile_y;
    offsetX = x;
    offsetY = y;
    
    // The per-frame step equals the tile offset, since 0.5 * t * 40 / 20 = t. With tile_x = 1 the
    // attacker moves 1 px a frame, or 20 px over the 20 outward frames, which is half of a 40-px
    // tile.
    dx = 0.5 * tile_x * 40.0 / 20.0;
    dy = 0.5 * tile_y * 40.0 / 20.0;

    attackerKey = new Point(i_attackerKey);
    defenderKey = new Point(i_defenderKey);
    
    defenderSprite = defender;
    attackerSprite = attacker_moving;
    
    posX = attackerSprite.getX();
    posY = attackerSprite.getY();
    iconSprite = icon_sprite;
    
    attackerDamage = attacker_damage;
    defenderDamage = defender_damage;
    goldGain = gold;
    crystalGain = crystal;
    
    // Three 20-frame phases; paint decrements this once per call and does nothing once it is zero.
    frames = 60;
    
    // Held by reference and read only when the count reaches zero.
    effects = effect_queue;
  }
  
  public final boolean isRunning() {
    if (frames == 0) {
      return false;
    }
    return true;
  }
  
  public final void paint(Graphics g, int x, int y) {
    String s;
    short cnt, max;
    
    if (frames == 0) { return; }
    
    // Only the first call, while the count is still 60, swaps the cell sprites for the two
    // fighting sprites.
    if (frames == 60) {
      
      max = Game.cellsByCoord.get(attackerKey.toString()).count();
      for (cnt = 0; cnt < max; cnt++) {
        Game.cellsByCoord.get(attackerKey.toString()).get(cnt).sprite.setVisible(false);
      }
      
      max = Game.cellsByCoord.get(defenderKey.toString()).count();
      for (cnt = 0; cnt < max; cnt++) {
        Game.cellsByCoord.get(defenderKey.toString()).get(cnt).sprite.setVisible(false);
      }
      
      defenderSprite.setVisible(true);
      attackerSprite.setVisible(true);
      iconSprite.setVisible(false);
    }
    
    // frames 60..41: attacker moves toward the defender
    if (frames > 40) {
      posX += dx;
      posY += dy;
      
      attackerSprite.setPosition((int)posX, (int)posY);
    }
    // frames 40..21: attacker moves back while the damage numbers rise
    else if (frames > 20) {
      posX -= dx;
      posY -= dy;
      
      attackerSprite.setPosition((int)posX, (int)posY);
      
      g.setColor(Game.textColor.getRgb());
      // Both labels rise 1 px a frame, since 0.5 * (40 - frames) / 20 * 40 = 40 - frames. This
      // label's x also uses frames * dx, so with tileX = 1 it goes from 40 at frame 40 to 21 at
      // frame 21, while the next label stays at tileX * 40.
      g.drawString("-" + defenderDamage, (int)((x + 40) / 2.0 + frames * dx - Game.font.stringWidth("-" + defenderDamage)) + offsetX, (int)((y - 40) / 2.0 + frames * dy - 0.5 * (40 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
      
      g.drawString("-" + attackerDamage, (int)((x + 40) / 2.0 + tileX * 40 - Game.font.stringWidth("-" + attackerDamage)) + offsetX, (int)((y - 40) / 2.0 + tileY * 40 - 0.5 * (40 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
    }
    // last frames: show the loot, or finish at once if there is none
    else {
      if (goldGain == 0 && crystalGain == 0) {
        // Setting 1 lets the decrement below reach zero in this same call, so the effects are
        // applied at once.
        frames = 1;
      }
      else {
        posX -= dx;
        posY -= dy;
        
        if (goldGain > 0) {
          s = "+" + goldGain;
          
          g.setColor(Game.textColor.getRgb());
          // Loot rises 1 px a frame, from 0 at frame 20 to 19 at frame 1. The gold text ends where
          // its icon begins, at base minus 10; the crystal text starts at base minus 60, with its
          // icon just after the text.
          g.drawString(s, (x + 40) / 2 + tileX * 40 - Game.font.stringWidth(s) - 10 + offsetX, (int)((y - 40) / 2.0 + tileY * 40 - 0.5 * (20 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Game.goldIcon, (x + 40) / 2 + tileX * 40 - 10 + offsetX, (int)((y - 40) / 2.0 + tileY * 40 - 0.5 * (20 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        
        if (crystalGain > 0) {
          s = "+" + crystalGain;

          g.setColor(Game.textColor.getRgb());
          g.drawString(s, (x + 40) / 2 + tileX * 40 - 60 + offsetX, (int)((y - 40) / 2.0 + tileY * 40 - 0.5 * (20 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Game.crystalIcon, (x + 40) / 2 + tileX * 40 - 60 + Game.font.stringWidth(s) + offsetX, (int)((y - 40) / 2.0 + tileY * 40 - 0.5 * (20 - frames) / 20.0 * 40.0) + offsetY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    frames--;
    
    if (frames == 0) {
      iconSprite.setVisible(true);
      
      // effects come in triples: unit id, destination x (0 = no move), source cell key
      if (!effects.isEmpty()) {
        // Steps three entries at a time, so the queue must hold whole triples or elementAt throws.
        for (cnt = 0; cnt < effects.size(); cnt += 3) {

          if (((Integer)effects.elementAt(cnt + 1)).intValue() == 0) {
            Game.removeUnit(((Integer)effects.elementAt(cnt)).intValue(), (Point)effects.elementAt(cnt + 2));
          }
          else {
            Point destKey = new Point(((Integer)effects.elementAt(cnt + 1)).intValue(), 30000);
            // The unit is fetched before removeUnit is called with the same id and source key. It
            // is then given hp 0 and placed in the cell keyed by the destination x and y 30000.
            Unit pUnit = Game.cellsByCoord.get(((Point)effects.elementAt(cnt + 2)).toString()).getById(((Integer)effects.elementAt(cnt)).intValue());
            
            Game.removeUnit(((Integer)effects.elementAt(cnt)).intValue(), (Point)effects.elementAt(cnt + 2));

            pUnit.hp = 0;
            
            // A new key goes into both coordList and cellsByCoord, with a new stack owned by
            // Game.playerName; an existing stack receives the unit through addCopy.
            if (!Game.cellsByCoord.containsKey(destKey.toString())) {
              Game.coordList.addElement(destKey);
              Game.cellsByCoord.put(destKey.toString(), new UnitStack(pUnit, Game.playerName));
            }
            else {
              Game.cellsByCoord.get(destKey.toString()).addCopy(pUnit);
            }
          }
        }
      }
    }
  }
}
