/*
 * Exercises the settings form and the weatheropt record store. It checks that saving copies the
 * form into Settings and that cancelling leaves Settings alone. It also checks which changes clear
 * and refetch the forecast, and that stored settings are read back or replaced by defaults when
 * the record is altered. openSettings fires Настройки... and returns the Form, whose items are
 * reached by index, with the city code at 0 and the refresh interval at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 4 and 8: the settings form and the stored settings. */
public class SettingsTest
{
   @Before
   public void reset() throws Exception
   {
      Emulator.reset();
   }

   @Test
   public void saveTakesTheFormAndKeepsTheForecastWhenOnlyColoursChange() throws Exception
   {
      // The forecast and task references are kept to compare identity after saving.
      Object shown = Emulator.forecast();
      Object task = Emulator.field(ScrWeather.class, "refreshTask");
      Form form = openSettings();
      // The form opens with the default city code.
      assertEquals("27612", ((TextField) form.get(0)).getString());
      // an empty city code keeps the code and saves the rest
      ((TextField) form.get(0)).setString("");
      ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
      ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[] {true, false});
      ((ChoiceGroup) form.get(3)).setSelectedIndex(3, true);
      ((ChoiceGroup) form.get(4)).setSelectedIndex(0, true);
      // Saving returns to the canvas, and waitFor covers the screen change.
      Emulator.fire("Сохранить");
      Emulator.waitFor(() -> Emulator.current() == Emulator.canvas());

      // Checks twice: first the fields the save set, then, after loadSettings, the values read
      // back from the record store.
      for (int stored = 0; stored < 2; stored++, Settings.loadSettings())
      {
         assertEquals(27612, Settings.cityCode);
         assertEquals(10001, Settings.displayMode);
         assertTrue(Settings.oneDay);
         assertFalse(Settings.textOutline);
         assertEquals(0xFFFFFF, Settings.textColor);
         assertEquals(0, Settings.backgroundColor);
         // The interval was not touched, so it stays at the default of 6.
         assertEquals(6, Settings.refreshInterval);
      }
      // Only appearance changed, so the forecast object and the refresh task remain the same.
      assertSame(shown, Emulator.forecast());
      assertSame(task, Emulator.field(ScrWeather.class, "refreshTask"));

      form = openSettings();
      ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
      ((ChoiceGroup) form.get(5)).setSelectedIndex(0, true);
      // Отменить discards the form's changes, so the display mode and interval keep their saved
      // values.
      Emulator.fire("Отменить");
      Emulator.waitFor(() -> Emulator.current() == Emulator.canvas());
      assertEquals(10001, Settings.displayMode);
      assertEquals(6, Settings.refreshInterval);
   }

   @Test
   public void newIntervalOrCityClearsTheForecastAndFetchesIt() throws Exception
   {
      try
      {
         ((ChoiceGroup) openSettings().get(5)).setSelectedIndex(1, true);
         // Choice 1 of the interval group gives 2, as the next line checks.
         Emulator.fire("Сохранить");
         assertEquals(2, Settings.refreshInterval);
         // The save clears the forecast at once, before the new fetch answers.
         assertNull(Emulator.forecast());
         Emulator.waitFor(() -> Emulator.forecast() != null);

         ((TextField) openSettings().get(0)).setString("26063");
         Emulator.fire("Сохранить");
         assertNull(Emulator.forecast());
         Emulator.waitFor(() -> Emulator.forecast() != null);
         // The new task carries the new code, and the server answers with code 26063's entries
         // from the sample file.
         assertEquals("26063", Emulator.field(Emulator.field(ScrWeather.class, "refreshTask"), "cityCode"));
         assertTrue(Emulator.paint().texts.containsAll(Arrays.asList("Санкт-Петербург", "+1°C", "З 6м/с, 752мм, 90%")));
      }
      finally
      {
         // Puts the default city back and refetches, because reset waits for the sample's city
         // name.
         Settings.cityCode = 27612;
         ScrWeather.refreshWeather();
      }
   }

   @Test
   public void storedSettingsAreReadBackAndAnotherVersionGivesDefaults() throws Exception
   {
      Settings.backgroundPath = "/root1/pics/pic.png";
      Settings.cityCode = 26063;
      Settings.refreshInterval = 12;
      Settings.displayMode = 10001;
      Settings.oneDay = true;
      Settings.textOutline = false;
      Settings.textColor = 0xFFFFFF;
      Settings.backgroundColor = 0x606060;
      Settings.spacing = 2;
      // the host's destroyApp would also end the emulated MIDlet, which the other tests share
      ((ScrWeather) MIDletBridge.getCurrentMIDlet()).destroyApp(true);
      Settings.loadSettings();
      assertEquals("/root1/pics/pic.png", Settings.backgroundPath);
      assertEquals(26063, Settings.cityCode);
      assertEquals(12, Settings.refreshInterval);
      assertEquals(10001, Settings.displayMode);
      assertTrue(Settings.oneDay);
      assertFalse(Settings.textOutline);
      assertEquals(0xFFFFFF, Settings.textColor);
      assertEquals(0x606060, Settings.backgroundColor);
      assertEquals(2, Settings.spacing);

      RecordStore store = RecordStore.openRecordStore("weatheropt", false);
      byte[] record = store.getRecord(1);
      // With the fourth byte of record 1 changed, loadSettings drops every stored value and
      // returns to defaults, including city 27612 and interval 6.
      record[3] = 1;
      store.setRecord(1, record, 0, record.length);
      store.closeRecordStore();
      Settings.loadSettings();
      assertNull(Settings.backgroundPath);
      assertEquals(27612, Settings.cityCode);
      assertEquals(6, Settings.refreshInterval);
      assertEquals(10000, Settings.displayMode);
      assertEquals(0xC0C0C0, Settings.backgroundColor);
   }

   private static Form openSettings() throws Exception
   {
      Emulator.fire("Настройки...");
      Emulator.waitFor(() -> Emulator.current() instanceof Form);
      // The Form is taken from the current screen after the wait, so it is the screen just opened.
      return (Form) Emulator.current();
   }
}
