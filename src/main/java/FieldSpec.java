/**
 * Values are stored as given, with no check that minWidth, prefWidth and maxWidth are in order.
 */
final class FieldSpec
{
   int id;
   short kind;
   short weight;
   short align;
   short indent;
   Point font;
   String label;
   short minWidth;
   short maxWidth;
   short prefWidth;
   int color;
   Point border;
   short padTop;
   short padLeft;
   short padBottom;
   int rows;
   // a field description; the second argument is not stored
   FieldSpec(int id, short ignored, short kind, short weight, short align, short indent,
   Point font, String label, short minWidth, short maxWidth, short prefWidth, int color, Point border,
   short padTop, short padLeft, short padBottom, int rows)
   {
	   this.id=id;
	   this.kind=kind;
	   this.weight=weight;
	   this.align=align;
	   this.indent=indent;
	   // Font and border keep the caller's Point objects, so later changes to them show through.
	   this.font=font;
	   this.label=label;
	   this.minWidth=minWidth;
	   this.maxWidth=maxWidth;
	   this.prefWidth=prefWidth;
	   this.color=color;
	   this.border=border;
	   this.padTop=padTop;
	   this.padLeft=padLeft;
	   this.padBottom=padBottom;
	   this.rows=rows;
   }
}
