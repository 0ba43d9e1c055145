/**
 * One attack on the player, as the attack history lists it: when it happened, and the attacking
 * and the defending unit.
 */
final class AttackRecord
{
   int id;
   short minute;
   short hour;
   short day;
   short month;
   Point attackerCell;
   String attackerName;
   short attackerType;
   short attackerLevel;
   short defenderHpLost;
   int attackerHp;
   Point defenderCell;
   short defenderType;
   short defenderLevel;
   short attackerHpLost;
   int defenderHp;
   // an attack record; the second argument is not stored
   AttackRecord(int id, short ignored, short minute, short hour, short day, short month,
   Point attackerCell, String attackerName, short attackerType, short attackerLevel,
   short defenderHpLost, int attackerHp, Point defenderCell,
   short defenderType, short defenderLevel, short attackerHpLost, int defenderHp)
   {
	   this.id=id;
	   this.minute=minute;
	   this.hour=hour;
	   this.day=day;
	   this.month=month;
	   // The two cells keep the caller's Point objects, so later changes to them show through.
	   this.attackerCell=attackerCell;
	   this.attackerName=attackerName;
	   this.attackerType=attackerType;
	   this.attackerLevel=attackerLevel;
	   this.defenderHpLost=defenderHpLost;
	   this.attackerHp=attackerHp;
	   this.defenderCell=defenderCell;
	   this.defenderType=defenderType;
	   this.defenderLevel=defenderLevel;
	   this.attackerHpLost=attackerHpLost;
	   this.defenderHp=defenderHp;
   }
}
