/*
 * Drives the MIDlet's screens through the emulator: the canvas and its commands after start, the
 * file browser choosing and then removing a background picture, and minimizing then starting
 * again. Commands are fired through Emulator, and waitForList polls until the shown List has the
 * expected title and entries, since screens change on other threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 5, 6 and 7: the start, the background and Свернуть. */
public class ScreenTest
{
   @Before
   public void reset() throws Exception
   {
      Emulator.reset();
   }

   @Test
   public void startShowsTheCanvasAndSchedulesTheRefresh() throws Exception
   {
      WeatherCanvas canvas = Emulator.canvas();
      assertSame(canvas, Emulator.current());
      // The canvas's commands must appear in exactly this order.
      assertEquals(Arrays.asList("Обновить", "Фон...", "Настройки...", "Свернуть", "Убрать фон"), labels(canvas));
      // The first task was built from the default city code.
      assertEquals("27612", Emulator.field(Emulator.FIRST_TASK, "cityCode"));
      // before its first run a repeating task reports its first time less one period:
      // first run 1 s after the start, then every 6 hours
      assertEquals(1000, Emulator.FIRST_SCHEDULE + 6 * 3600 * 1000 - Emulator.STARTED, 250);

      Hashtable forecast = Emulator.forecast();
      // With no forecast the canvas draws the source name first; the data is put back so the
      // shared canvas keeps its forecast.
      canvas.setWeatherData(null);
      assertEquals("Gismeteo.ru", Emulator.paint().texts.get(0));
      canvas.setWeatherData(forecast);
   }

   @Test
   public void fileBrowserChoosesTheBackgroundAndItIsRemoved() throws Exception
   {
      Emulator.fire("Фон...");
      waitForList("Root", "root1/");
      // SELECT_COMMAND is the List's implicit command, so this opens the selected folder the way a
      // select key would.
      choose("root1/", List.SELECT_COMMAND);
      waitForList("root1", "../", "pics/");
      choose("pics/", List.SELECT_COMMAND);
      waitForList("pics", "../", "pic.png");
      // "../" goes back up to the parent, root1.
      choose("../", List.SELECT_COMMAND);
      waitForList("root1", "../", "pics/");
      // The browser's own select command opens folders too.
      choose("pics/", FileBrowser.selectCommand);
      waitForList("pics", "../", "pic.png");
      // Choosing a file closes the browser and loads the picture as background.
      choose("pic.png", FileBrowser.selectCommand);

      Emulator.waitFor(() -> Emulator.current() == Emulator.canvas() && Emulator.field(Emulator.canvas(), "background") != null);
      assertEquals("/root1/pics/pic.png", Settings.backgroundPath);
      // Clearing the field and reloading shows the path came back from the record store.
      Settings.backgroundPath = null;
      Settings.loadSettings();
      assertEquals("/root1/pics/pic.png", Settings.backgroundPath);
      // the 32 x 32 picture is tiled over the whole canvas
      Image background = (Image) Emulator.field(Emulator.canvas(), "background");
      Emulator.Recorder tiled = Emulator.paint();
      // Rounded-up division counts the tiles: for a 240 x 320 canvas, (240+31)/32 = 8 and
      // (320+31)/32 = 10, giving 80 tiles.
      int tiles = (Emulator.canvas().getWidth() + 31) / 32 * ((Emulator.canvas().getHeight() + 31) / 32);
      // A picture covering the canvas leaves no fillRect.
      assertNull(tiled.fill);
      assertEquals(tiles, Collections.frequency(tiled.images, background));

      Emulator.fire("Фон...");
      waitForList("Root", "root1/");
      // Cancelling returns to the canvas with the background unchanged.
      Emulator.fire("Отмена");
      Emulator.waitFor(() -> Emulator.current() == Emulator.canvas());

      // job 6
      Emulator.fire("Убрать фон");
      assertNull(Settings.backgroundPath);
      assertNull(Emulator.field(Emulator.canvas(), "background"));
      // Once the picture is removed, the background colour fill returns.
      assertEquals(Integer.valueOf(Settings.backgroundColor), Emulator.paint().fill);
   }

   @Test
   public void minimizedThenStartedShowsTheSameCanvas() throws Exception
   {
      WeatherCanvas canvas = Emulator.canvas();
      Object task = Emulator.field(ScrWeather.class, "refreshTask");
      Emulator.fire("Свернуть");
      // MicroEmulator ignores setCurrent(null); another screen stands in for the device's own
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(new Form(""));
      Emulator.waitFor(() -> Emulator.current() != canvas);
      // Calls startApp as the device would on resuming.
      MIDletBridge.getMIDletAccess().startApp();
      Emulator.waitFor(() -> Emulator.current() == canvas);
      assertSame(canvas, Emulator.canvas());
      // The same task shows that restarting scheduled no second refresh.
      assertSame(task, Emulator.field(ScrWeather.class, "refreshTask"));
   }

   private static ArrayList<String> labels(WeatherCanvas canvas) throws Exception
   {
      ArrayList<String> labels = new ArrayList<>();
      for (Object command : Emulator.commands(canvas))
         labels.add(((Command) command).getLabel());
      return labels;
   }

   private static List list()
   {
      return (List) Emulator.current();
   }

   private static void waitForList(String title, String... entries) throws Exception
   {
      Emulator.waitFor(() -> {
         // Both the title and the exact order of entries must match, so a folder still loading
         // keeps the wait going.
         if (!(Emulator.current() instanceof List) || !title.equals(list().getTitle()))
            return false;
         ArrayList<String> shown = new ArrayList<>();
         for (int i = 0; i < list().size(); i++)
            shown.add(list().getString(i));
         return shown.equals(Arrays.asList(entries));
      });
   }

   private static void choose(String entry, Command command) throws Exception
   {
      // Selects the row with this text; if none matches, the current selection stays and the
      // command acts on it.
      for (int i = 0; i < list().size(); i++)
         if (list().getString(i).equals(entry))
            list().setSelectedIndex(i, true);
      Emulator.fire(command);
   }
}
