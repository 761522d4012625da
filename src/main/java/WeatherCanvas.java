/*
 * Draws a two-day forecast over a tiled background image or a solid color and handles the main
 * menu. The background is decoded from Settings.backgroundPath on its own thread, icons come from
 * resources through loadIcons, and the forecast dictionary through setWeatherData, each followed
 * by a repaint. paint turns the dictionary into a vector of lines, today in the first half and
 * tomorrow in the second, fills the background, draws optional outline copies, then the text. Menu
 * commands go to ScrWeather or open a FileBrowser whose select and cancel commands come back to
 * commandAction.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherCanvas extends Canvas implements Runnable, CommandListener
{
   // commands
   private Command updateCommand = new Command("Обновить", Command.ITEM, 1);
   private Command clearBackgroundCommand = new Command("Убрать фон", Command.ITEM, 4);
   private Command backgroundCommand = new Command("Фон...", Command.SCREEN, 2);
   private Command settingsCommand = new Command("Настройки...", Command.SCREEN, 3);
   private Command hideCommand = new Command("Свернуть", Command.SCREEN, 4);
   
   // various member variables
   private Display display;
   
   /**
    * The only value used is 10000, which tells run to load the background image from
    * Settings.backgroundPath.
    */
   private int state;
   /**
    * Forecast keyed by "city", "d1", "d1t", "n1t", "w1", "p1", "h1" and the same with 2; null
    * means only the caption is drawn.
    */
   private Hashtable weatherData;
   
   /**
    * Set only while the file browser is open; this canvas is its parent listener.
    */
   private FileBrowser browser;
   
   private Image background;
   
   private Image iconDay, iconNight;
   
   // fonts
   private Font bigFont, smallFont, boldFont;
   
   // spacing and icon size
   private int padding;
   /**
    * Size of the day icon, 0 until one loads; shifts the date and temperature right of the icon
    * and sets the gap before the second day.
    */
   private int width, height;
   
   public WeatherCanvas(Display display)
   {
      bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      
      // Half the small font height, the unit for all spacing on the canvas.
      padding = smallFont.getHeight() / 2;
      
      width = 0;
      height = 0;
      
      this.display = display;
      
      // Normal mode keeps the command area, so the menu commands stay reachable.
      setFullScreenMode(false);
         
      // setup command listener
      addCommand(updateCommand);
      addCommand(backgroundCommand);
      addCommand(settingsCommand);
      addCommand(hideCommand);
      addCommand(clearBackgroundCommand);
      setCommandListener(this);
      
      // setup images
      loadBackground();
   }
   
   public final void run()
   {
      switch (state)
      {
         case 10000:
            // Declared outside the try so finally can close whichever of the two was opened.
            FileConnection connection = null;
            InputStream stream = null;
            
            try
            {
               connection = (FileConnection) Connector.open("file://" + Settings.backgroundPath, Connector.READ);
               stream = connection.openInputStream();
               
               // Cleared before decoding, so paints during the load fill with the background color
               // rather than the old image.
               background = null;
               background = Image.createImage(stream);
            }
            catch (Exception e)
            {
               e.printStackTrace();
               background = null;
            }
            finally
            {
               if (stream != null) try { stream.close(); } catch (Exception f) { }
               if (connection != null) try { connection.close(); } catch (Exception f) { }
            }
            
            // Repaints after success or failure, showing either the new image or the color fill.
            repaint();
            
            break;
      }
   }
   
   /**
    * Loads "/name.png" resources for the day and night icons; a failed load leaves that icon null
    * and paint skips it.
    */
   public final void loadIcons(String day, String night)
   {
      try
      {
         iconDay = null;
         iconDay = Image.createImage("/" + day + ".png");
         
         // The size is taken from the day icon only, and is kept from before when that load fails.
         width = iconDay.getWidth();
         height = iconDay.getHeight();
      }
      catch (Exception e)
      {
      }
      
      try
      {
         iconNight = null;
         iconNight = Image.createImage("/" + night + ".png");
      }
      catch (Exception e)
      {
      }
   }
   
   private void loadBackground()
   {
      // A null or empty path means a plain color background, with no loader thread.
      if (Settings.backgroundPath == null || Settings.backgroundPath.length() == 0)
      {
         background = null;
         return;
      }
      
      // Set before the thread starts so that run finds 10000.
      state = 10000;
      (new Thread(this)).start();
   }
   
   /**
    * Draws length lines from start: the first (small) and second (big) to the right of the icon,
    * the rest below at posX, the third bold and later ones small; returns the y below the last
    * line.
    */
   private int drawForecastBlock(Vector info, int start, int length, Graphics g, int posX, int posY)
   {
      g.setFont(smallFont);
      g.drawString((String) info.elementAt(start), posX + width + padding/2, posY, Graphics.TOP | Graphics.LEFT);
      // The first line advances by padding*2, not by its font height.
      posY += padding * 2;
      
      g.setFont(bigFont);
      g.drawString((String) info.elementAt(start+1), posX + width + padding/2, posY, Graphics.TOP | Graphics.LEFT);
      posY += bigFont.getHeight();
      
      for (int i = 2; i < length; i++)
      {
         Font font = i > 2 ? smallFont : boldFont;
         
         g.setFont(font);
         g.drawString((String) info.elementAt(start+i), posX, posY, Graphics.TOP | Graphics.LEFT);
         posY += font.getHeight();
      }
      
      return posY;
   }
   
   private void drawWeather(Vector info, Graphics g, int color1, int color2, int offsetX, int offsetY)
   {
      // draw caption
      String caption = info == null ? "Gismeteo.ru" : (String) weatherData.get("city");
      // Settings.spacing moves the block down in padding units, and when Settings.oneDay is
      // set two more units are added.
      int posY = padding * (Settings.spacing + (Settings.oneDay ? 2 : 0)) + offsetY;
      
      g.setColor(color1);
      g.setFont(bigFont);
      g.drawString(caption, padding + offsetX, posY, Graphics.TOP | Graphics.LEFT);
      // Forecast begins half a padding below the caption.
      posY += bigFont.getHeight() + padding/2;
      
      // draw forecast
      if (weatherData == null)
         return;
      
      // info holds 8 lines in full mode and 6 in short mode, so each day gets length/2, 4 or 3
      // lines.
      int length = info.size();
      
      g.setColor(color2);
      // loadIcons clears and sets the icons on the timer thread, so each is read once
      Image icon = iconDay;
      if (icon != null) g.drawImage(icon, padding, posY, Graphics.TOP | Graphics.LEFT);
      posY = drawForecastBlock(info, 0, length/2, g, padding + offsetX, posY);
      
      // When Settings.oneDay is set, only the first day is drawn, matching the one-day option
      // in the settings form.
      if (!Settings.oneDay)
      {
         // Gap of half of icon height plus padding, for example (48 + 6) / 2 = 27 pixels.
         posY += (height + padding) / 2;
         icon = iconNight;
         if (icon != null) g.drawImage(icon, padding, posY, Graphics.TOP | Graphics.LEFT);
         // Second half of info, tomorrow, starting at index length/2.
         drawForecastBlock(info, length/2, length/2, g, padding + offsetX, posY);
      }
   }
   
   protected final void paint(Graphics g)
   {
      Vector info = null;
      
      if (weatherData != null)
      {
         info = new Vector();
      
         // get today forecast
         info.addElement((String) weatherData.get("d1"));
         info.addElement((String) weatherData.get("d1t") + "°C");
         info.addElement("ночью: " + (String) weatherData.get("n1t") + "°C");
         
         // Only full mode (10000) adds the wind, precipitation and humidity line for each day.
         if (Settings.displayMode == 10000)
            info.addElement(weatherData.get("w1") + ", " + (String) weatherData.get("p1") + "мм, " + (String) weatherData.get("h1") + "%");
         
         // get tomorrow forecast
         info.addElement((String) weatherData.get("d2"));
         info.addElement((String) weatherData.get("d2t") + "°C");
         info.addElement("ночью: " + (String) weatherData.get("n2t") + "°C");
         
         if (Settings.displayMode == 10000)
            info.addElement(weatherData.get("w2") + ", " + (String) weatherData.get("p2") + "мм, " + (String) weatherData.get("h2") + "%");
      }
      
      // draw background or fill it with color; the loader thread may replace or clear the field
      // meanwhile, so it is read once
      Image image = background;
      if (image != null)
      {
         // Tiles from the top-left corner in steps of the image size; a 240x320 canvas with a
         // 100x100 image takes 3 by 4, 12 draws, with the edge tiles clipped.
         int clipWidth = getWidth(), clipHeight = getHeight();
         int w = image.getWidth(), h = image.getHeight();
         
         for (int x = 0; x < clipWidth; x += w)
            for (int y = 0; y < clipHeight; y += h)
               g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         g.setColor(Settings.backgroundColor);
         g.fillRect(0, 0, getWidth(), getHeight());
      }
      
      // draw a border around text
      if (Settings.textOutline)
      {
         int lineColor = Settings.textColor;
         // Sum of the three RGB channels, 0 to 765; above 512 (light text) the outline is black,
         // otherwise white, so 0xC0C0C0 gives 576 and black, 0x606060 gives 288 and white.
         int intensity = (lineColor & 0xFF) + ((lineColor >> 8) & 0xFF) + ((lineColor >> 16) & 0xFF);
         lineColor = (intensity > 512) ? 0 : 0xFFFFFF;
         
         // Nine copies shifted by -1 to 1 pixel in each direction form a one-pixel outline, and
         // the real text drawn after covers the center.
         for (int cx = -1; cx <= 1; cx++)
            for (int cy = -1; cy <= 1; cy++)
               drawWeather(info, g, lineColor, lineColor, cx, cy);
      }
      
      // draw the text
      drawWeather(info, g, Settings.textColor, Settings.textColor, 0, 0);
   }
   
   /**
    * Passing null clears the forecast and leaves only the caption.
    */
   public final void setWeatherData(Hashtable data)
   {
      weatherData = data;
      repaint();
   }
   
   public final void commandAction(Command c, Displayable d)
   {
      if (c == updateCommand)
      {
         ScrWeather.refreshWeather();
      }
      else if (c == settingsCommand)
      {
         ScrWeather.openSettings();
      }
      else if (c == backgroundCommand)
      {
         // A new browser each time, with this canvas as parent, so its select and cancel commands
         // reach this method.
         browser = new FileBrowser();
         browser.open(null, this, false, display);
      }
      else if (c == FileBrowser.cancelCommand)
      {
         browser = null;
         display.setCurrent(this);
      }
      else if (c == hideCommand)
      {
         ScrWeather.setHidden(true);
      }
      else if (c == FileBrowser.selectCommand)
      {
         display.setCurrent(this);
         
         // Path of the file chosen in the browser, saved at once so it survives a restart.
         Settings.backgroundPath = browser.getSelectedPath();
         Settings.saveSettings();
         
         try { browser.release(); } catch (Exception e) { }
         
         browser = null;
      
         // Starts a loader thread for the new path; the repaint after shows the color fill until
         // the image is ready.
         loadBackground();
         repaint();
      }
      else if (c == clearBackgroundCommand)
      {
         Settings.backgroundPath = null;
         Settings.saveSettings();
         
         // Clearing the field directly means the next paint fills with Settings.backgroundColor.
         background = null;
         repaint();
      }
   }
}
