/*
 * Lets the user walk the device file system in a full-screen list and pick a file. open shows the
 * list and loads the root. load marks state 1 and starts a thread whose run reads either the file
 * system roots or one directory's entries into the shared entries vector. It then sets state 2 and
 * queues run on the display thread, which rebuilds the list with folders first and files after.
 * commandAction goes into folders or up through "../", and forwards a file choice or a cancel to
 * the parent listener, which then reads getSelectedPath.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Class for browsing device file system
 */
final class FileBrowser implements Runnable, CommandListener
{
   private CommandListener parentListener;
   
   private List list;
   /**
    * 0 before the first load, 1 while the loader thread reads entries, 2 once reading is done and
    * run is queued on the display thread to rebuild the list.
    */
   private int state;
   /**
    * Directory shown, as the part of a file URL after the host; "/" stands for the list of file
    * system roots.
    */
   private String path;
   private String selectedPath;
   /**
    * Written on the loader thread in state 1 and read on the display thread in state 2; the state
    * sequence keeps the two from overlapping.
    */
   private Vector entries = new Vector();
   private boolean foldersOnly;
   
   public static final Command selectCommand = new Command("Выбрать", Command.SCREEN, 1);
   public static final Command cancelCommand = new Command("Отмена", Command.CANCEL, 2);
   
   // various member variables
   private Display display;
   
   public FileBrowser()
   {
      // IMPLICIT makes choosing an item fire List.SELECT_COMMAND, which commandAction treats like
      // selectCommand.
      list = new List(null, Choice.IMPLICIT);
      list.addCommand(selectCommand);
      list.addCommand(cancelCommand);
   }
   
   public final void open(String title, CommandListener parentListener, boolean foldersOnly, Display display)
   {
      this.display = display;
      this.parentListener = parentListener;
      // Files are listed alongside folders whatever foldersOnly argument is passed, since the
      // field is set to false here.
      this.foldersOnly = false;
      
      String root = "/";
      
      display.setCurrent(list);
      list.setCommandListener(this);
      
      load(root);
   }
   
   private void load(String path)
   {
      // A load requested while a read is still running is ignored, so repeated taps never start
      // two threads filling entries.
      if (state == 1)
         return;
      
      state = 1;
      this.path = path;
      
      (new Thread(this)).start();
   }
   
   public final void run()
   {
      switch (state)
      {
         case 1:
            try
            {
               entries.removeAllElements();
               // The root view lists roots and has no "../" entry, because there is no parent to
               // go to.
               if (path.equals("/"))
               {
                  Enumeration roots = FileSystemRegistry.listRoots();
      
                  while (roots.hasMoreElements())
                     entries.addElement(roots.nextElement());
               }
               else
               {
                  FileConnection connection = (FileConnection) Connector.open("file://localhost" + path, Connector.READ);
                  Enumeration list;
                  try { list = connection.list(); } finally { connection.close(); }
                  
                  // Added first, so it sits at the top of the folder section.
                  entries.addElement("../");
                  
                  while (list.hasMoreElements())
                     entries.addElement((String) list.nextElement());
               }
            }
            catch (Exception e)
            {
               // On failure the entries read so far are kept and the list is still rebuilt.
               e.printStackTrace();
            }
            state = 2;
            // callSerially runs this object again on the display thread, now in state 2, so the
            // list is changed only there.
            display.callSerially(this);
            break;
            
         case 2:
            
            // pos1 gets the last slash and pos2 the one before it; "/CFCard/photos/" gives 14 and
            // 7 and the title "photos", while "/" finds only one slash and gives "Root".
            int pos1 = -1, pos2 = -1;
            
            for (int pos = path.length()-1; pos >= 0; pos--)
            {
               if (path.charAt(pos) == '/')
               {
                  if (pos1 == -1) pos1 = pos;
                  else if (pos2 == -1) pos2 = pos;
                  else break;
               }
            }
            
            String title = pos1 != -1 && pos2 != -1 ? path.substring(pos2+1, pos1) : "Root";
            
            list.setTitle(title);
            list.deleteAll();
            
            // Two passes put entries ending in "/" (folders) before plain files.
            for (int i = 0; i < entries.size(); i++)
            {
               String path = (String)entries.elementAt(i);
               if (path.endsWith("/"))
                  list.append(path, null);
            }
            
            if (!foldersOnly)
            {
               for (int i = 0; i < entries.size(); i++)
               {
                  String path = (String)entries.elementAt(i);
                  if (!path.endsWith("/"))
                     list.append(path, null);
               }
            }
            
            break;
      }
   }
   
   public final void commandAction(Command c, Displayable d)
   {
      // A chosen file reaches the parent as selectCommand, never as List.SELECT_COMMAND, so the
      // parent compares against this class's static command.
      if (c == selectCommand || c == List.SELECT_COMMAND)
      {
         int index = list.getSelectedIndex();
         if (index < 0)
           return;
         String item = list.getString(index);
         selectedPath = this.path + item;
         
         if (item.equals("../"))
         {
            int pos = -1;
            
            // Starts at length-2 to skip the trailing slash; "/CFCard/photos/" finds 7 and loads
            // "/CFCard/", and "/CFCard/" finds 0 and loads the roots at "/".
            for (int i = path.length()-2; i >= 0; i--)
            {
               if (path.charAt(i) == '/')
               {
                  pos = i;
                  break;
               }
            }
            
            if (pos != -1)
               load(path.substring(0, pos + 1));
         }
         else if (item.endsWith("/"))
            load(selectedPath);
         else if (parentListener != null)
            parentListener.commandAction(selectCommand, d);
      }
      else if (c == cancelCommand)
         parentListener.commandAction(c, d);
   }
   
   /**
    * Holds the last item chosen, path plus name, and is what the parent reads after receiving
    * selectCommand.
    */
   final public String getSelectedPath()
   {
      return selectedPath;
   }
   
   public final void release()
   {
   }
}
