/*
 * An integer ID paired with a raw byte payload, as Applet uses.
 */
package android.rpl.skillswallet.models;

public class DataStore {

    public int ID;
    public byte [] Data;

    public DataStore(int ID, byte [] Data){
        this.ID = ID;
        this.Data = Data;
    }
}
