/*
 * Boots one emulated session that every test in the JVM shares. The static initializer builds a
 * temporary home holding a picture under root1/pics, starts the forecast server as a child process
 * on a free port, and routes HTTP through it as a proxy. It also copies System.err into ERRORS and
 * launches ScrWeather headless. Tests call reset before each case, drive screens through current
 * and fire, and read private state with field. paint renders the canvas into a Recorder so tests
 * can check strings, colours, fill and images without a real screen.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the forecast stand-in and ScrWeather in MicroEmulator once for all tests of this JVM,
 * with user.home in a new folder under target/ that holds the file system root "root1".
 */
final class Emulator
{
   /**
    * Text of the sample forecast file, written back to FORECAST by reset and by tests that restore
    * it.
    */
   static final String SAMPLE;
   /**
    * The server rereads this file on every request, so serve changes the next answer without
    * restarting anything.
    */
   static final Path FORECAST;
   /** What the MIDlet prints to System.err. */
   static final ByteArrayOutputStream ERRORS = new ByteArrayOutputStream();
   /** The refresh task that startApp scheduled, when startApp returned, and what the task reported then. */
   static final Object FIRST_TASK;
   /**
    * STARTED is read right after Headless.main returns, and FIRST_SCHEDULE is what FIRST_TASK
    * reported at that moment; ScreenTest compares the two.
    */
   static final long STARTED, FIRST_SCHEDULE;

   static
   {
      try
      {
         // Resolved against the working directory, so the tests must run from the project root.
         Path home = Files.createTempDirectory(Paths.get("target"), "home");
         // Makes root1 a file system root for the emulator's file connection, and pics/pic.png the
         // picture the browser test picks.
         Path pictures = Files.createDirectories(home.resolve(".microemulator/filesystem/root1/pics"));
         Files.copy(Paths.get("src/main/resources/clear.png"), pictures.resolve("pic.png"));
         SAMPLE = new String(Files.readAllBytes(Paths.get("stubs/gismeteo/forecast.properties")), StandardCharsets.UTF_8);
         FORECAST = home.resolve("forecast.properties");
         // Written before the server starts so its first request already finds the sample.
         serve(SAMPLE);

         // Port 0 lets the system pick a free port, which is released at once and passed to the
         // server process.
         int port;
         try (ServerSocket socket = new ServerSocket(0))
         {
            port = socket.getLocalPort();
         }
         // Runs the single-file server with the same JDK's launcher, and sends its output and
         // errors to stub.log in the home folder.
         Process stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/gismeteo/ForecastServer.java", Integer.toString(port), FORECAST.toString())
            .redirectErrorStream(true).redirectOutput(home.resolve("stub.log").toFile()).start();
         // Ends the child process when the test JVM exits, since nothing else stops it.
         Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
         // Polls until a TCP connect succeeds, meaning the server is listening, or fails after
         // waitFor's 15 s.
         waitFor(() -> {
            try (Socket socket = new Socket("localhost", port))
            {
               return true;
            }
            catch (Exception e)
            {
               return false;
            }
         });

         // These properties must be set before Headless.main so the emulator sees root1 under the
         // new home and the MIDlet's HTTP requests go to the local server acting as proxy.
         System.setProperty("user.home", home.toString());
         System.setProperty("java.awt.headless", "true");
         System.setProperty("http.proxyHost", "localhost");
         System.setProperty("http.proxyPort", Integer.toString(port));
         final PrintStream err = System.err;
         // Each byte goes to the real stderr and into ERRORS; autoflush keeps println output
         // moving without delay.
         System.setErr(new PrintStream(new OutputStream()
         {
            public void write(int b)
            {
               err.write(b);
               ERRORS.write(b);
            }
         }, true));

         // Record stores kept in memory make each JVM start with no stored settings; the
         // FileSystem implementation supplies the file connection the browser uses.
         Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
            "--impl", "org.microemu.cldc.file.FileSystem", "ScrWeather"});
         STARTED = System.currentTimeMillis();
         // Read straight after startup, before the task has run, so its scheduled time still
         // describes the first run.
         FIRST_TASK = field(ScrWeather.class, "refreshTask");
         FIRST_SCHEDULE = ((WeatherTask) FIRST_TASK).scheduledExecutionTime();
         // The initializer returns only once the first fetch has filled the canvas's forecast.
         waitFor(() -> forecast() != null);
      }
      catch (Exception e)
      {
         throw new ExceptionInInitializerError(e);
      }
   }

   /** Default settings, none stored, and the sample forecast on the canvas. */
   static void reset() throws Exception
   {
      try
      {
         // Deleting a store that does not exist throws, and that case is ignored so reset also
         // works when nothing is stored.
         RecordStore.deleteRecordStore("weatheropt");
      }
      catch (Exception e)
      {
      }
      // With the store gone, this puts the default values back into the static Settings fields.
      Settings.loadSettings();
      serve(SAMPLE);
      // Waits until the canvas is shown again with the sample's city, which covers tests that left
      // another screen or another forecast.
      waitFor(() -> current() == canvas() && forecast() != null && "Москва".equals(forecast().get("city")));
   }

   static void serve(String forecast) throws Exception
   {
      Files.write(FORECAST, forecast.getBytes(StandardCharsets.UTF_8));
   }

   static void waitFor(BooleanSupplier condition) throws InterruptedException
   {
      // Checks every 50 ms and throws AssertionError after about 15 s; a condition that already
      // holds returns without sleeping.
      for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
         if (System.currentTimeMillis() > end)
            throw new AssertionError("timed out");
   }

   static Displayable current()
   {
      // Uses the emulated MIDlet's Display, so this is the screen the emulator currently shows.
      return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   static WeatherCanvas canvas()
   {
      return (WeatherCanvas) field(ScrWeather.class, "canvas");
   }

   static Hashtable forecast()
   {
      // Null before the first fetch and after saves that clear the forecast.
      return (Hashtable) field(canvas(), "weatherData");
   }

   /** Fires the command of the shown screen that has this label, as its key would. */
   static void fire(String label) throws Exception
   {
      // The first command whose label matches exactly is fired; a label that appears twice only
      // ever fires its first command.
      Displayable shown = current();
      for (Object command : commands(shown))
         if (((Command) command).getLabel().equals(label))
         {
            fire((Command) command);
            return;
         }
      throw new AssertionError("no command " + label + " on " + shown);
   }

   static void fire(Command command)
   {
      MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, current());
   }

   static Vector commands(Displayable displayable) throws Exception
   {
      // getCommands is not public here, so it is reached by reflection; its order is what
      // ScreenTest compares.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      return (Vector) getCommands.invoke(displayable);
   }

   /** A field of the object, or a static one of the class. */
   static Object field(Object owner, String name)
   {
      try
      {
         // A Class argument reads a static field; otherwise an instance field is read, and
         // getDeclaredField looks only in the object's own class, not its superclasses.
         Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(owner instanceof Class ? null : owner);
      }
      catch (ReflectiveOperationException e)
      {
         // Wrapped unchecked so the lambdas passed to waitFor can call field.
         throw new AssertionError(e);
      }
   }

   /** Paints the canvas into a Recorder. */
   static Recorder paint()
   {
      Recorder recorder = new Recorder();
      // paint runs on the test thread, apart from any repaint the emulator does itself.
      canvas().paint(recorder);
      return recorder;
   }

   /** Graphics that notes what is drawn: each string with its colour, the fill and the images. */
   static final class Recorder extends Graphics
   {
      /**
       * texts and colors are parallel lists: colors.get(i) is the colour that was set when
       * texts.get(i) was drawn.
       */
      final List<String> texts = new ArrayList<>();
      final List<Integer> colors = new ArrayList<>();
      final List<Image> images = new ArrayList<>();
      int color;
      /**
       * Colour at the most recent fillRect, or null if nothing was filled, which tells a tiled
       * picture apart from a plain fill.
       */
      Integer fill;

      public void setColor(int color)
      {
         this.color = color;
      }

      public void setFont(Font font)
      {
      }

      public void fillRect(int x, int y, int width, int height)
      {
         fill = color;
      }

      public void drawImage(Image image, int x, int y, int anchor)
      {
         images.add(image);
      }

      public void drawString(String text, int x, int y, int anchor)
      {
         texts.add(text);
         colors.add(color);
      }
   }
}
