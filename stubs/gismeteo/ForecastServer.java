/*
 * Stand-in for the forecast site pda.gismeteo.ru, which cannot be reached here. It serves
 * GET /<city code>.htm as a page in windows-1251, in the layout that WeatherTask reads, built from
 * the forecast file's entries for that code; the file is read again for each request, and a code
 * that it lacks answers 404. Run: java stubs/gismeteo/ForecastServer.java <port> <forecast file>
 */

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ForecastServer
{
   public static void main(String[] args) throws Exception
   {
      final String file = args[1];
      HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
      server.createContext("/", exchange -> answer(exchange, file));
      server.start();
      System.out.println("Forecast stand-in on port " + args[0] + ", serving " + file);
   }

   private static void answer(HttpExchange exchange, String file) throws java.io.IOException
   {
      Properties forecast = new Properties();
      try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8"))
      {
         forecast.load(in);
      }
      // the proxied request line holds the whole address; its path is /<code>.htm
      String path = exchange.getRequestURI().getPath();
      String code = path.endsWith(".htm") ? path.substring(1, path.length() - 4) : "";
      String city = forecast.getProperty(code + ".city");
      byte[] page = city == null ? new byte[0] : page(forecast, code, city).getBytes("windows-1251");
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=windows-1251");
      exchange.sendResponseHeaders(city == null ? 404 : 200, page.length == 0 ? -1 : page.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(page);
      }
   }

   private static String page(Properties forecast, String code, String city)
   {
      return "<html><body><div class=big><center>" + city + "</center></div>\n"
         + "<table><tr><td><a href=/>Gismeteo.Ru</a></td>" + cells(forecast.getProperty(code + ".date", "|"), "", "") + "</tr>\n"
         + row("Днем", cells(forecast.getProperty(code + ".day", "|"), "", ""))
         + row("Ночью", cells(forecast.getProperty(code + ".night", "|"), "", ""))
         + row("Облачность", cells(forecast.getProperty(code + ".cloud", "|"), "<img src=/img/000", ".png>"))
         + row("Давление", cells(forecast.getProperty(code + ".pressure", "|"), "", ""))
         // a wind of "direction speed" is shown on two lines; штиль has no space
         + row("Ветер", cells(forecast.getProperty(code + ".wind", "|").replace(" ", "<br>"), "", ""))
         + row("Влажность", cells(forecast.getProperty(code + ".humidity", "|"), "", ""))
         + "</table></body></html>\n";
   }

   private static String row(String label, String cells)
   {
      return "<tr><td>" + label + "</td>" + cells + "</tr>\n";
   }

   /** The two cells, today then tomorrow, of an entry "today|tomorrow". */
   private static String cells(String entry, String before, String after)
   {
      String[] days = entry.split("\\|", 2);
      return "<td align=center>" + before + days[0] + after + "</td><td align=center>" + before + days[1] + after + "</td>";
   }
}
