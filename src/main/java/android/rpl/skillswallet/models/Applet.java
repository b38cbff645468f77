/*
 * Applet record for a card, holding its identifiers, its party type and DataStore lists for applet
 * data and images.
 */
package android.rpl.skillswallet.models;

import android.rpl.skillswallet.global.PartyType;

import java.util.ArrayList;
import java.util.List;

public class Applet {

    public long AppletID;
    public long CardID;
    public String AID;
    public String AppletLoadName;

    public PartyType AppletType;
    public List<DataStore> AppletData;
    public List<DataStore> ImageData;

    /**
     * Keeps the passed lists by reference; AppletID stays zero.
     */
    public Applet(long CardID, String AID, String AppletLoadName, PartyType AppletType,List<DataStore> AppletData,List<DataStore> ImageData){
        this.CardID = CardID;
        this.AID = AID;
        this.AppletLoadName = AppletLoadName;
        this.AppletType = AppletType;
        this.AppletData = AppletData;
        this.ImageData = ImageData;
    }

    /**
     * Starts both lists empty, ready to add to.
     */
    public Applet(){
        this.AppletData = new ArrayList<>();
        this.ImageData = new ArrayList<>();
    }
}
