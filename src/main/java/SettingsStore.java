/*
 * Keeps game settings in two in-memory key/value tables, where row 0 holds keys and row 1 holds
 * values, and stores the first four settingTable values as four ints in record 1 of the "settings"
 * record store. Reads and writes go through openReader or openWriter, which fill shared static
 * streams, and closeAll finishes each one. Written bytes reach the store only when closeAll runs
 * flushRecord, so every write must end with closeAll. attrTable values live only in memory. Every
 * exception is caught and dropped, so a failed load or save leaves the tables as they were.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {

    public static int currentScreen = 0;
    public static int level = 5;
    public static int selectedItem = 0;
    public static int[] selectedItems;
    public static boolean changed;
    public static boolean redrawBackground;
    public static boolean debugMode = false;
    public static int highScore = 0;
    public static boolean firstRun = false;
    
    private static RecordStore recordStore = null;
    private static ByteArrayOutputStream outBuffer = null;
    private static DataOutputStream dataOut = null;
    private static DataInputStream dataIn = null;
    private static int recordId = -1;
    /**
     * Keys 12, 11, 10 and 13 sit in the first four columns, which are the ones persisted; keys 9
     * and 17 are kept in memory only.
     */
    private static int[][] settingTable = {
        {12, 11, 10, 13, 9, 17},
        {0, 0, 0, 0, 0, 0}
    };
    /**
     * Key 13 appears twice, and indexOf returns the last match, so getAttr(13) and setAttr(13, v)
     * always use column 5 and never column 3.
     */
    private static int[][] attrTable = {
        {10, 11, 12, 13, 16, 13},
        {0, 0, 0, 0, 0, 0}
    };
    
    /**
     * On a first run, the store is empty and the current row-1 values are written as record 1.
     * Otherwise the four ints from record 1 replace the first four values.
     */
    public static void load() {
        try {
            recordStore = RecordStore.openRecordStore("settings", true);
            if (recordStore.getNumRecords() == 0) {
                // First run
                firstRun = true;
                
                // openWriter opens the store again, and closeAll closes it once.
                recordStore.closeRecordStore();
                DataOutputStream d = openWriter("settings", 1);
                for (int i = 0; i < 4; i++) {
                    d.writeInt(settingTable[1][i]);
                }
                d = null;
                closeAll();
            } else {
                // If openReader fails it returns null, so the readInt below throws; the catch at
                // the end then leaves the current values in place.
                DataInputStream d = openReader("settings", 1);
                for (int i = 0; i < 4; i++) {
                    settingTable[1][i] = d.readInt();
                }
                d = null;
                closeAll();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Scans every column rather than stopping at the first match, so it returns the last column
     * whose key matches, or -1 if there is none.
     */
    private static int indexOf(int key, int[][] store) {
        int k = -1;
        for (int i = 0; i < store[0].length; i++) {
            if (store[0][i] == key) {
                k = i;
            }
        }
        return k;
    }
    
    /**
     * Stores an integer setting; the first four settings are also written
     * to the record store.
     */
    public static void saveSetting(int key, int val) {
        int index = indexOf(key, settingTable);
        settingTable[1][index] = val;
        
        // Any change to a persisted setting rewrites the whole four-int block, so the record
        // always holds all four values in table order.
        if (index < 4) {
            try {
                DataOutputStream d = openWriter("settings", 1);
                for (int i = 0; i < 4; i++) {
                    d.writeInt(settingTable[1][i]);
                }
                d = null;
                closeAll();
            } catch (Exception e) {
            }
        }
    }
    
    public static int getSetting(int key) {
        int index = indexOf(key, settingTable);
        return settingTable[1][index];
    }
    
    public static void setAttr(int key, int val) {
        int index = indexOf(key, attrTable);
        attrTable[1][index] = val;
    }
    
    public static int getAttr(int key) {
        int index = indexOf(key, attrTable);
        return attrTable[1][index];
    }
    
    public static void setLevel(int v) {
        level = v;
    }
    
    public static int getLevel() {
        return level;
    }
    
    /**
     * The record bytes are copied into memory and the store is closed at once, so closeAll only
     * has to close the stream. Returns null if the store or record cannot be read.
     */
    public static DataInputStream openReader(String recordStoreID, int record) {
        recordId = -1;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreID, false);
            dataIn = new DataInputStream(new ByteArrayInputStream(
                    rs.getRecord(record)));
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
            dataIn = null;
        }
        
        return dataIn;
    }
    
    /**
     * Unlike openReader, this leaves the store open in recordStore, because flushRecord writes to
     * it later.
     */
    public static DataOutputStream openWriter(String recordStoreID, int record) {
        try {
            recordId = record;
            recordStore = RecordStore.openRecordStore(recordStoreID, true);
            outBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(outBuffer);
        } catch (Exception e) {
        }
        
        return dataOut;
    }
    
    /**
     * Flushing comes first, because flushRecord needs both outBuffer and the open store; the store
     * is closed last for the same reason.
     */
    public static void closeAll() {
        try {
            if (outBuffer != null) {
                flushRecord();
            }
            if (dataOut != null) {
                dataOut.close();
                dataOut = null;
            }
            if (dataIn != null) {
                dataIn.close();
                dataIn = null;
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
        }
    }
    
    private static void flushRecord() {
        try {
            byte[] record_bytes = outBuffer.toByteArray();
            outBuffer.close();
            outBuffer = null;
            
            // Overwrite the existing record, or add the first one
            // A store that has records is written at recordId, and an empty one gets its first
            // record added; this is why the first-run record becomes 1.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(recordId, record_bytes, 0,
                        record_bytes.length);
            } else {
                // addRecord picks its own id, so recordId is used only when records already exist.
                recordStore.addRecord(record_bytes, 0, record_bytes.length);
            }
            
            recordId = -1;
            
        } catch (Exception e) {
        }
    }
}
