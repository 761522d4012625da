/*
 * Keeps the application's display and location options in static fields and persists them as one
 * record in a device record store. Defaults are set when the class loads and again at the start of
 * every load. saveSettings writes the version number and then each field in a fixed order.
 * loadSettings reads them back in exactly that order, so the two sequences must always change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class Settings {
	
	/**
	 * Written first in every saved record. On load, a record whose leading int differs is ignored
	 * and the defaults stay, so raising this after changing the field layout discards old data
	 * instead of misreading it.
	 */
	private static int version = 2;
	
	private static String recordStoreName = "weatheropt";
	
    public static String backgroundPath;
    public static int cityCode;
    public static boolean textOutline;
    public static int textColor;
    public static int backgroundColor;
    public static int spacing;
    public static int refreshInterval;
    public static int displayMode;
    private static int itemHeight;
    private static int scrollOffset;
    private static boolean showDetails;
    private static boolean showWind;
    public static boolean oneDay;
    
    static {
    	// Gives every field a usable value even if loadSettings is never called.
    	resetDefaults();
    }
    
    private static void resetDefaults() {
		backgroundPath = null;
        cityCode = 0x6BDC;
        textOutline = true;
        textColor = 0;
        backgroundColor = 0xC0C0C0;
        spacing = 4;
        refreshInterval = 6;
        displayMode = 10000;
        itemHeight = 32;
        scrollOffset = 0;
    	showDetails = false;
    	showWind = false;
    	oneDay = false;
    }
    
    public static void saveSettings() {
		RecordStore rs = null;
    	try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			os.writeInt(version);
			// writeUTF cannot take null, so a missing background is saved as "" and loads back as "",
			// not null.
			os.writeUTF(backgroundPath == null ? "" : backgroundPath);
			os.writeInt(cityCode);
			os.writeInt(textColor);
			os.writeInt(backgroundColor);
			os.writeInt(spacing);
			os.writeInt(refreshInterval);
			os.writeInt(displayMode);
			os.writeInt(itemHeight);
			os.writeInt(scrollOffset);
	        os.writeBoolean(showDetails);
	        os.writeBoolean(showWind);
	        os.writeBoolean(oneDay);
	        os.writeBoolean(textOutline);
			rs = RecordStore.openRecordStore(recordStoreName, true);
			// Record ids start at 1. Empty records are added until at least two exist, so record 1
			// is present when setRecord overwrites it.
			while (rs.getNumRecords() < 2) {
				rs.addRecord(null, 0, 0);
			}
			os.flush();
			byte[] data = baos.toByteArray();
			// Only record 1 holds the settings, and loadSettings reads the same id.
			rs.setRecord(1, data, 0, data.length);
			os.close();baos.close();rs.closeRecordStore();
    	} catch (Exception e) {
    		// a store that was opened is closed on the error path too
    		if (rs != null) try { rs.closeRecordStore(); } catch (Exception f) {}
    	}
    }

	public static void loadSettings() {
	    // Clears earlier values first, so any field not read from the store keeps its default.
	    resetDefaults();
		try {
			// With create set to false, a device that never saved throws here, and the catch
			// leaves the defaults in place.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			int v = in.readInt();
			if (v == version) {
				backgroundPath = in.readUTF();
				cityCode = in.readInt();
				textColor = in.readInt();
				backgroundColor = in.readInt();
				spacing = in.readInt();
				refreshInterval = in.readInt();
				displayMode = in.readInt();
				itemHeight = in.readInt();
				scrollOffset = in.readInt();
		    	showDetails = in.readBoolean();
		    	showWind = in.readBoolean();
		    	oneDay = in.readBoolean();
		    	textOutline = in.readBoolean();
			} else {
				resetDefaults();
			}
			in.close();bais.close();
		} catch (Exception e) {
		    // A short or corrupt record that runs out mid-read lands here and resets every field,
		    // so no half-read values survive.
		    resetDefaults();
		}
	}

}
