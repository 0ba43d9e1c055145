/*
 * Builds a form with one text field per constraint, lets callers read, write and clear a field by
 * index, and passes every form command to Game.canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputForm implements CommandListener
{
   /**
    * Read only by the constructor, so changing it affects later forms only.
    */
   public static String title = "Text";
   
   private Form form;
   private TextField[] fields;
   /**
    * Static, so each new instance replaces the commands shared by all instances.
    */
   private static Command okCommand,cancelCommand;

   /**
    * Field i gets labels[i] and constraints[i], so labels needs at least constraints.length
    * entries.
    */
   public InputForm(int[] constraints, String[] labels)
   {
      okCommand=new Command("OK",8,1);
      cancelCommand=new Command("Cancel",2,1);

      form=new Form(title);
      fields=new TextField[constraints.length];
      for(int i=0;i<constraints.length;++i)
      {
         fields[i]=new TextField(labels[i],"",constraints[i],0);
         form.append(fields[i]);
      }
      form.addCommand(okCommand);
      form.addCommand(cancelCommand);
      form.setCommandListener(this);
   }
   
   public final Form getForm()
   { return form; }

   public final String getText(int field)
   {
      if((field<0)||(field>=fields.length))
      { return ""; }
      return fields[field].getString();
   }
   public final void setText(int field, String text)
   {
      // A bad index or text longer than the field's maximum size is ignored silently.
      if((field<0)||(field>=fields.length)||(text.length()>fields[field].getMaxSize()))
      { return; }
      fields[field].setString(text);
   }
   public final char[] getChars(int field)
   {
      // Unlike getText, a bad index gives null here, not an empty string.
      if((field<0)||(field>=fields.length))
      { return null; }
      // Sized to the current content, so getChars fills it exactly.
      char[] tmp=new char[fields[field].getString().length()];
      fields[field].getChars(tmp);
      return tmp;
   }
   public final void clearText(int field)
   {
      if((field<0)||(field>=fields.length))
      { return; }
      fields[field].setString("");
   }
   
   public final void commandAction(Command c, Displayable d)
   { Game.canvas.commandAction(c,d); }
}
