/*
 * Checks the fetched forecast on the canvas: what paint draws under several display settings, that
 * Обновить fetches a changed forecast, and that a 500 answer leaves the shown forecast in place.
 * Settings changed here are undone by the next reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 and 3: the forecast from the stand-in, drawn in each mode, and Обновить. */
public class ForecastTest
{
   @Before
   public void reset() throws Exception
   {
      Emulator.reset();
   }

   @Test
   public void forecastIsDrawnInEachMode() throws Exception
   {
      // Both icons are loaded from the sample's cloud cells, so a null here means the page parse
      // failed.
      assertNotNull(Emulator.field(Emulator.canvas(), "iconDay"));
      assertNotNull(Emulator.field(Emulator.canvas(), "iconNight"));

      // full mode, both days, black text in a white outline on the background colour
      Emulator.Recorder full = Emulator.paint();
      assertTrue(full.texts.containsAll(Arrays.asList("Москва", "12.12", "-3°C", "ночью: -8°C", "СЗ 3м/с, 745мм, 85%",
         "13.12", "-1°C", "ночью: -6°C", "штиль, 748мм, 80%")));
      // With the outline on, each string is drawn several times, first in white and last in the
      // text colour, which the first and last indexes below check.
      assertEquals(10, Collections.frequency(full.texts, "Москва"));
      assertEquals(Integer.valueOf(0xFFFFFF), full.colors.get(full.texts.indexOf("Москва")));
      assertEquals(Integer.valueOf(0), full.colors.get(full.texts.lastIndexOf("Москва")));
      // With no picture set, the canvas is filled with the default background colour.
      assertEquals(Integer.valueOf(0xC0C0C0), full.fill);

      // Mode 10001 drops the wind, pressure and humidity lines and shows tomorrow's night value,
      // -6, per the checks below.
      Settings.displayMode = 10001;
      Emulator.Recorder brief = Emulator.paint();
      assertTrue(brief.texts.containsAll(Arrays.asList("-3°C", "ночью: -6°C")));
      assertFalse(brief.texts.contains("СЗ 3м/с, 745мм, 85%"));
      assertFalse(brief.texts.contains("штиль, 748мм, 80%"));

      Settings.oneDay = true;
      Emulator.Recorder today = Emulator.paint();
      assertTrue(today.texts.containsAll(Arrays.asList("12.12", "-3°C", "ночью: -8°C")));
      assertFalse(today.texts.contains("13.12"));

      Settings.textOutline = false;
      Settings.textColor = 0xFFFFFF;
      Settings.backgroundColor = 0;
      Emulator.Recorder plain = Emulator.paint();
      // Without the outline, each string is drawn once in textColor, and the fill follows
      // backgroundColor.
      assertEquals(1, Collections.frequency(plain.texts, "Москва"));
      assertEquals(Integer.valueOf(0xFFFFFF), plain.colors.get(plain.texts.indexOf("Москва")));
      assertEquals(Integer.valueOf(0), plain.fill);
   }

   @Test
   public void refreshFetchesTheChangedForecast() throws Exception
   {
      try
      {
         // Only code 27612's day temperatures change, from -3|-1 to +2|+4; the server reads the
         // edited file on the next request.
         Emulator.serve(Emulator.SAMPLE.replace("27612.day=-3|-1", "27612.day=+2|+4"));
         refresh();
         assertTrue(Emulator.paint().texts.containsAll(Arrays.asList("+2°C", "+4°C")));
      }
      finally
      {
         // Restored even after a failure, so reset and later tests see the sample again.
         Emulator.serve(Emulator.SAMPLE);
         refresh();
      }
   }

   @Test
   public void failedAnswerKeepsTheScreenAndClosesTheConnection() throws Exception
   {
      Hashtable shown = Emulator.forecast();
      // Saved so the shared proxy setting is put back whatever happens.
      String port = System.getProperty("http.proxyPort");
      try (ServerSocket server = new ServerSocket(0))
      {
         // Sends only the next request to this one-shot socket instead of the server.
         System.setProperty("http.proxyPort", Integer.toString(server.getLocalPort()));
         // Cleared so that only this refresh's log output is matched below.
         Emulator.ERRORS.reset();
         Emulator.fire("Обновить");
         try (Socket socket = server.accept())
         {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 5\r\n\r\nerror".getBytes());
            // the request, then the end of the stream once the MIDlet closes its connection
            while (socket.getInputStream().read() != -1)
               ;
         }
      }
      finally
      {
         System.setProperty("http.proxyPort", port);
      }
      Emulator.waitFor(() -> Emulator.ERRORS.toString().contains("Server error: 500"));
      // The same Hashtable object proves the failed fetch replaced nothing.
      assertSame(shown, Emulator.forecast());
      assertTrue(Emulator.paint().texts.contains("Москва"));
   }

   private static void refresh() throws Exception
   {
      Hashtable before = Emulator.forecast();
      Emulator.fire("Обновить");
      // Waits for a new Hashtable object rather than new contents, so even an identical answer
      // ends the wait.
      Emulator.waitFor(() -> Emulator.forecast() != before);
   }
}
