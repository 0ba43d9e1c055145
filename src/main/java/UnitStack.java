/*
 * Keeps an ordered list of Unit records, each built from given values or copied field by field
 * from another Unit; title is a public label kept alongside. The order is defined by
 * Unit.isBefore. reposition moves a unit up or down after it is added and whenever setHpAt changes
 * its hp, while the other setters change fields in place without reordering. Index-based access
 * ignores out-of-range indices, returning null or doing nothing, and id lookups scan for the first
 * matching id.
 */
import java.util.Vector;

public final class UnitStack
{
    private Vector   units;
    public  String   title;
    public UnitStack(int id, short type, short level, int exp, short attack, short defense, int hp, int maxHp, short moves, short maxMoves, short flags, String title)
    {
        this.units = new Vector();
        this.units.addElement(new Unit(id, type, level, exp, attack, defense, hp, maxHp, moves, maxMoves, flags));
        this.title = title;
    }
    /**
     * The stack gets its own Unit built from the source's fields, so later setters here change
     * that new object and not source.
     */
    public UnitStack(Unit source, String title)
    {
        this.units = new Vector();
        this.units.addElement(new Unit(source.id, source.type, source.level, source.exp, source.attack, source.defense, source.hp, source.maxHp, source.moves, source.maxMoves, source.flags));
        this.title = title;
    }
    /**
     * Appends the unit, then reposition carries it up past any units it isBefore. The downward
     * pass finds nothing after the last slot.
     */
    public final void addEntry(int id, short type, short level, int exp, short attack, short defense, int hp, int maxHp, short moves, short maxMoves, short flags)
    {
        this.units.addElement(new Unit(id, type, level, exp, attack, defense, hp, maxHp, moves, maxMoves, flags));
        reposition(this.units.size() - 1);
    }
    public final void addCopy( Unit source)
    {
        this.units.addElement(new Unit(source.id, source.type, source.level, source.exp, source.attack, source.defense, source.hp, source.maxHp, source.moves, source.maxMoves, source.flags));
        reposition(this.units.size() - 1);
    }
    /**
     * Both constructors add one unit, but once removals empty the Vector, firstElement throws
     * NoSuchElementException.
     */
    public final Unit first()
    {
        return (Unit)this.units.firstElement();
    }
    public final short count()
    {
        return (short)this.units.size();
    }
    public final  Unit get(int index)
    {
        if (index < 0 || index >= this.units.size())
            return null;
        return (Unit)this.units.elementAt(index);
    }
    public final Unit getById(int id)
    {
        int i;
        if ((i = indexOfId (id)) < 0)
            return null;
        return (Unit)this.units.elementAt(i);
    }
    /**
     * Removing an element keeps the rest in order, so no reposition follows.
     */
    public final void removeAt(int index)
    {
        if (index < 0 || index >= this.units.size())
            return;
        this.units.removeElementAt(index);
    }
    public final void removeById(int id)
    {
        int i;
        if ((i = indexOfId (id)) < 0)
            return;
        this.units.removeElementAt(i);
    }
    /**
     * The hp setter runs last because it is the only one that may move the unit. The earlier
     * setters all need index to still point at it.
     */
    public final void updateAll(int index, int hp, short moves, int exp, short level, short attack, short defense, int maxHp)
    {
        setMovesAt (index, moves);
        setExpAt (index, exp);
        setLevelAt (index, level);
        setAttackAt (index, attack);
        setDefenseAt (index, defense);
        setMaxHpAt (index, maxHp);
        setHpAt (index, hp);
    }
    /**
     * Only this setter reorders, so afterwards the caller's index may no longer point at this
     * unit.
     */
    public final void setHpAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).hp = value;
        reposition(index);
    }
    public final void setMovesAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).moves = value;
    }
    public final void setAttackAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).attack = value;
    }
    public final void setDefenseAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).defense = value;
    }
    public final void setMaxHpAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).maxHp = value;
    }
    public final void setExpAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).exp = value;
    }
    public final void setLevelAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).level = value;
    }
    /**
     * Matches on the id field and returns the first match, or -1 when there is none.
     */
    public final int indexOfId( int id)    { for (int i = 0; i < this.units.size(); i++)     if (((Unit)this.units.elementAt(i)).id == id)         return i;      return -1; }

    // Moves the unit at index up or down until the list is ordered again
    private void reposition(  int index)    {
        if (index >= this.units.size() || this.units.size() <= 1)         return;
        Unit  moved = (Unit)this.units.elementAt(index);
        // The flag starts at 1 and drops to 0 once the unit has moved up; the downward pass runs
        // only when it has not.
        int i = 1;
        // Example: in [A, B, C], if C isBefore both B and A, C is swapped up twice, giving [C, A,
        // B].
        for (int j = index - 1; j >= 0; j--)         if (moved.isBefore( (Unit)this.units.elementAt( j)))         {             this.units.setElementAt( (Unit)this.units.elementAt( j), j + 1);             this.units.setElementAt( moved, j);             i = 0;         }         else             break;
        if (i != 0)
            for (int j = index + 1; j < this.units.size(); j++) {
                // Each later unit that isBefore the moved one shifts up a slot, carrying the moved
                // unit down until it meets one that is not before it.
                Unit other = (Unit) this.units.elementAt(j);
                if (!other.isBefore(moved))
                    break;
                this.units.setElementAt(other, j - 1);
                this.units.setElementAt(moved, j); }
    }
}
