import java.util.Vector;

/**
 * Holds a list of Unit copies that is kept ordered by Unit.isBefore, plus a title.
 */
public final class MessageThread
{
    private Vector   units;
    public  String   title;
    /**
     * Always starts with one unit, so first() works until a removal empties the list.
     */
    public MessageThread(int priority, short spriteId, short level, int depth, short attack, short defense, int rank, int slot, short range, short speed, short moves, String title)
    {
        this.units = new Vector();
        this.units.addElement(new Unit(priority, spriteId, level, depth, attack, defense, rank, slot, range, speed, moves));
        this.title = title;
    }
    /**
     * Stores a field-by-field copy, so later changes to source do not reach the list.
     */
    public MessageThread(Unit source, String title)
    {
        this.units = new Vector();
        this.units.addElement(new Unit(source.priority, source.spriteId, source.level, source.depth, source.attack, source.defense, source.rank, source.slot, source.range, source.speed, source.moves));
        this.title = title;
    }
    public final void addEntry(int priority, short spriteId, short level, int depth, short attack, short defense, int rank, int slot, short range, short speed, short moves)
    {
        this.units.addElement(new Unit(priority, spriteId, level, depth, attack, defense, rank, slot, range, speed, moves));
        reposition(this.units.size() - 1);
    }
    public final void addCopy( Unit source)
    {
        this.units.addElement(new Unit(source.priority, source.spriteId, source.level, source.depth, source.attack, source.defense, source.rank, source.slot, source.range, source.speed, source.moves));
        reposition(this.units.size() - 1);
    }
    /**
     * Throws when the list is empty, unlike get, which returns null out of range.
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
     * Removal keeps the remaining order, so no repositioning is needed.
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
     * The count setter runs last because it is the only one that may move the unit. The earlier
     * setters all need index to still point at it.
     */
    public final void updateAll(int index, int rank, short range, int depth, short level, short attack, short defense, int slot)
    {
        setSlotAt (index, range);
        setOwnerAt (index, depth);
        setPriorityAt (index, level);
        setKindAt (index, attack);
        setStateAt (index, defense);
        setStampAt (index, slot);
        setCountAt (index, rank);
    }
    /**
     * Only this setter re-sorts. A field the ordering uses, changed through another setter, leaves
     * the list out of order.
     */
    public final void setCountAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).rank = value;
        reposition(index);
    }
    public final void setSlotAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).range = value;
    }
    public final void setKindAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).attack = value;
    }
    public final void setStateAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).defense = value;
    }
    public final void setStampAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).slot = value;
    }
    public final void setOwnerAt(int index, int value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).depth = value;
    }
    public final void setPriorityAt(int index, short value)
    {
        if (this.units.size() <= index || index < 0)
            return;
        ((Unit)this.units.elementAt(index)).level = value;
    }
    /**
     * Matches on the priority field and returns the first match, or -1 when there is none.
     */
    public final int indexOfId( int id)    { for (int i = 0; i < this.units.size(); i++)     if (((Unit)this.units.elementAt(i)).priority == id)         return i;      return -1; }

    // Moves the unit at index up or down until the list is ordered again
    private void reposition(  int index)    {
        // Assumes every other unit is already in order, so one pass each way restores it.
        if (index >= this.units.size() || this.units.size() <= 1)         return;
        Unit  moved = (Unit)this.units.elementAt(index);
        int i = 1;
        for (int j = index - 1; j >= 0; j--)         if (moved.isBefore( (Unit)this.units.elementAt( j)))         {             this.units.setElementAt( (Unit)this.units.elementAt( j), j + 1);             this.units.setElementAt( moved, j);             i = 0;         }         else             break;
        // Only when no move toward the front happened is the unit pushed toward the back, past
        // each later unit that isBefore it.
        if (i != 0)
            for (int j = index + 1; j < this.units.size(); j++) {
                Unit other = (Unit) this.units.elementAt(j);
                if (!other.isBefore(moved))
                    break;
                this.units.setElementAt(other, j - 1);
                this.units.setElementAt(moved, j); }
    }
}
