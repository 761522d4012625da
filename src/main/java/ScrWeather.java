import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
Place your favorite image on the background and display the current weather forecast
*/

public class ScrWeather extends MIDlet
{
   /**
    * Set after the first startApp so later calls, such as resuming from pause or after being
    * hidden, only show the canvas again instead of rebuilding it.
    */
   private static boolean started;
   
   private static WeatherCanvas canvas;
   private static WeatherTask refreshTask;
   private static Timer timer = new Timer();
   
   private static Display display;
   private static SettingsForm settings;
   
   /**
    * Snapshot of the Settings.cityCode and Settings.refreshInterval values taken when the settings form
    * opens, compared on save to decide whether a refresh is needed.
    */
   private static int savedCity = 0;
   private static int savedInterval = 0;

   protected void destroyApp(boolean unconditional)
   {
      // save settings prior to exit
      Settings.saveSettings();
   }

   protected void pauseApp()
   {
   }

   protected void startApp()
   {
      if (!started)
      {
         // get display reference
         display = Display.getDisplay(this);
         
         // load settings
         Settings.loadSettings();
         
         // create and display canvas
         canvas = new WeatherCanvas(display);
         // Settings are loaded before the canvas is built because the canvas constructor reads
         // Settings.backgroundPath to start loading the background.
         display.setCurrent(canvas);
         
         // schedule weather refresh
         scheduleRefresh();
      }
      else
      {
         // show main form
         setHidden(false);
      }
      
      started = true;
   }
   
   /**
    * Passing null to setCurrent asks the device to move this MIDlet to the background; the canvas
    * stays intact and is shown again on resume.
    */
   public static void setHidden(boolean hidden)
   {
      if (hidden)
         display.setCurrent(null);
      else
         display.setCurrent(canvas);
   }
   
   public static void setWeather(Hashtable dict)
   {
      canvas.setWeatherData(dict);
   }
   
   public static void loadImages(String day, String night)
   {
      canvas.loadIcons(day, night);
   }
   
   /**
    * A TimerTask cannot be rescheduled once cancelled, so a new task is created; cancelling first
    * keeps two tasks from running at once.
    */
   public static void refreshWeather()
   {
      // reschedule refresh
      refreshTask.cancel();
      scheduleRefresh();
   }
   
   private static void scheduleRefresh()
   {
      refreshTask = new WeatherTask(Integer.toString(Settings.cityCode));
      // The first run happens after one second, then repeats every Settings.refreshInterval hours; for
      // example, 6 gives 6 * 3600 * 1000 = 21600000 ms. An interval of zero or less makes schedule
      // throw.
      timer.schedule(refreshTask, 1000, Settings.refreshInterval * 3600 * 1000);
   }
   
   public static void openSettings()
   {
      // remember current city and interval
      savedCity = Settings.cityCode;
      savedInterval = Settings.refreshInterval;
      
      // set settings form
      settings = new SettingsForm();
      settings.show(display);
   }
   
   public static void closeSettings(boolean save)
   {
      settings = null;
      
      if (save)
      {
         Settings.saveSettings();
         
         // Old weather data is cleared only when the value used as the task id or the interval
         // changed, so a change of colours alone keeps the displayed forecast.
         if (savedCity != Settings.cityCode || savedInterval != Settings.refreshInterval)
         {
            // refresh weather
            canvas.setWeatherData(null);
            refreshWeather();
         }
      }
      
      // show main form again
      display.setCurrent(canvas);
      canvas.repaint();
   }
}
