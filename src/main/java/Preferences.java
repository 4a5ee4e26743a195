/*
 * Loads every record of the named record store into a Hashtable when constructed, serves get and
 * put from that table alone, and writes the whole table back on save. Each record is two UTF
 * strings, key then value, and the constructor reads them in the order save writes them. Nothing
 * reaches the store between construction and save, so puts are lost unless save follows.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Named settings kept in one record store, one record per key holding the key and its value.
 */
public class Preferences {

    private String name;
    private Hashtable table = new Hashtable();

    /**
     * Opens the store with create set, so a first run gives an empty table. An IOException while
     * parsing a record becomes a RecordStoreException, and the finally block still closes the
     * store.
     */
    public Preferences(String name) throws RecordStoreException {
        this.name = name;
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(re.nextRecord()));
                table.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        } finally {
            rs.closeRecordStore();
        }
    }

    public String get(String key) {
        // Gives null for a key that was never loaded or put.
        return (String)table.get(key);
    }

    public void put(String key, String value) {
        // Hashtable throws NullPointerException on a null key or value.
        table.put(key, value);
    }

    /**
     * Replaces what the store holds with the table.
     */
    public void save() throws RecordStoreException {
        // Deleting first drops records of keys no longer in the table and keeps a key saved twice
        // from leaving two records. Each key then gets exactly one new record.
        RecordStore.deleteRecordStore(name);
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bStrm);
                out.writeUTF(key);
                out.writeUTF((String)table.get(key));
                byte[] record = bStrm.toByteArray();
                rs.addRecord(record, 0, record.length);
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        } finally {
            rs.closeRecordStore();
        }
    }
}
