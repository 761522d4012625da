/*
 * Shows the application settings as a form filled from the static Settings values and writes the
 * user's choices back. show builds and displays the controls; on save commandAction copies each
 * control into Settings and calls ScrWeather.closeSettings(true), which stores them and decides
 * whether to refresh the forecast, while cancel calls closeSettings(false) and leaves Settings
 * untouched. Colors are offered by name through two parallel arrays, and refresh intervals as a
 * fixed list of hours.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class SettingsForm implements CommandListener
{
   /**
    * Parallel to colorValues: the name at each index stands for the RGB value at the same index.
    */
   private String[] colorNames = new String[] { "Чёрный", "Серый", "С-серый", "Белый" };
   private int[] colorValues = new int[] { 0x00000000, 0x00606060, 0x00C0C0C0, 0x00FFFFFF };
   
   /**
    * Hours offered for the refresh interval; index 3 (6 hours) is used when the current setting is
    * not in the list.
    */
   private int[] intervals = new int[] { 1, 2, 4, 6, 12 };
   
   private Form form;
   
   private TextField cityField;
   private ChoiceGroup displayOptions, textColorGroup, backgroundColorGroup, intervalGroup, modeGroup;
   
   private Command saveCommand, cancelCommand;
   
   public SettingsForm()
   {
      saveCommand = new Command("Сохранить", Command.OK, 1);
      cancelCommand = new Command("Отменить", Command.CANCEL, 2);
      
      form = new Form("Настройки");
      form.addCommand(saveCommand);
      form.addCommand(cancelCommand);
      form.setCommandListener(this);
   }
   
   /**
    * Lists every color name, then selects the entry whose value equals color; a color not in
    * colorValues leaves the group's default selection, the first name.
    */
   private void fillColorGroup(ChoiceGroup group, int color)
   {
      // Clears the group so a repeated fill does not duplicate the names.
      group.deleteAll();
      
      for (int i = 0; i < colorNames.length; i++)
         group.append(colorNames[i], null);
      
      for (int i = 0; i < colorValues.length; i++)
         if (colorValues[i] == color)
            group.setSelectedIndex(i, true);
   }
   
   /**
    * Maps the chosen index to its RGB value, for example index 2 to 0xC0C0C0; with nothing chosen
    * (-1) it returns def, the current setting.
    */
   private int selectedColor(ChoiceGroup group, int def)
   {
      int index = group.getSelectedIndex();
      if (index == -1)
         index = def;
      else
         index = colorValues[index];
      
      return index;
   }
   
   public final void show(Display display)
   {
      // NUMERIC allows digits only, and a field that is empty on save keeps the code as it was.
      cityField = new TextField("Код города", Integer.toString(Settings.cityCode), 32, TextField.NUMERIC);
      // A new SettingsForm is built for each opening, so the controls are appended to an empty
      // form.
      form.append(cityField);
      
      int index;
      
      modeGroup = new ChoiceGroup("Режим отображения", Choice.POPUP);
      modeGroup.append("Полный", null);
      modeGroup.append("Краткий", null);
      // Settings.displayMode stores the mode as 10000 plus the index: 10000 is full, 10001 is short.
      // Any other value makes setSelectedIndex throw.
      index = Settings.displayMode - 10000;
      modeGroup.setSelectedIndex(index, true);
      form.append(modeGroup);
      
      displayOptions = new ChoiceGroup("", Choice.MULTIPLE);
      displayOptions.append("За один день", null);
      displayOptions.append("Граница текста", null);
      // Index 0 is the one-day option and index 1 the text outline; commandAction reads the same
      // indices.
      displayOptions.setSelectedIndex(0, Settings.oneDay);
      displayOptions.setSelectedIndex(1, Settings.textOutline);
      form.append(displayOptions);
      
      textColorGroup = new ChoiceGroup("Цвет текста", Choice.POPUP);
      fillColorGroup(textColorGroup, Settings.textColor);
      form.append(textColorGroup);
      
      backgroundColorGroup = new ChoiceGroup("Цвет фона", Choice.POPUP);
      fillColorGroup(backgroundColorGroup, Settings.backgroundColor);
      form.append(backgroundColorGroup);
      
      intervalGroup = new ChoiceGroup("Интервал запроса (ч)", Choice.POPUP);
      
      index = -1;
      
      for (int i = 0; i < intervals.length; i++)
      {
         intervalGroup.append(Integer.toString(intervals[i]), null);
         if (intervals[i] == Settings.refreshInterval)
            index = i;
      }
      
      intervalGroup.setSelectedIndex(index != -1 ? index : 3, true); // default = 6 hour interval
      
      form.append(intervalGroup);
      
      display.setCurrent(form);
   }
   
   public final void commandAction(Command c, Displayable d)
   {
      if (c == saveCommand)
      {
         // Text too long for an int, such as 32 digits, also throws NumberFormatException and
         // leaves cityCode unchanged.
         try { Settings.cityCode = Integer.parseInt(cityField.getString()); } catch (NumberFormatException e) { }
         Settings.oneDay = displayOptions.isSelected(0);
         Settings.textOutline = displayOptions.isSelected(1);
         Settings.textColor = selectedColor(textColorGroup, Settings.textColor);
         Settings.backgroundColor = selectedColor(backgroundColorGroup, Settings.backgroundColor);
         // The label text is parsed back into hours, so choosing "12" stores 12; with nothing
         // chosen it stores 6.
         Settings.refreshInterval = intervalGroup.getSelectedIndex() != -1 ? Integer.parseInt(intervalGroup.getString(intervalGroup.getSelectedIndex())) : 6;
        
         int index = modeGroup.getSelectedIndex();
         // Reverses the mapping in show: index 1 (short) is stored as 10001.
         Settings.displayMode = index + 10000;
         
         // save data and return to main form
         ScrWeather.closeSettings(true);
      }
      else if (c == cancelCommand)
         ScrWeather.closeSettings(false);
   }
}
