/*
 * Stand-in for the card SDK's CardData (uk.co.referencepoint smartcard SDK), which is not served here.
 * The card XML from the Primary applet's first XML data store, parsed, plus the scheme it belongs to
 * (scheme.identifier = the msSchemeId given to transformCardDataResponse). The static helpers are what
 * CSCSMetadata and SkillGuardMetadata share to read it.
 */
package uk.co.referencepoint.android.smartcard.sdk.common;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;

public class CardData {
    public Scheme scheme = new Scheme();
    public Element card;

    public static class Scheme {
        public String identifier;
    }

    /** Parses the XML of the Primary applet's first XML data store. */
    public static CardData from(CardDataResponse response, String msSchemeId) throws CardDataException {
        CardData cardData = new CardData();
        cardData.scheme.identifier = msSchemeId;
        try {
            for (CardDataResponse.CardDataApplet applet : response.applets) {
                if ("Primary".equals(applet.partyType)) {
                    byte[] xml = Base64.decode(applet.xmlData.get(0).data, Base64.NO_WRAP);
                    cardData.card = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(xml)).getDocumentElement();
                    return cardData;
                }
            }
        } catch (Exception ex) {
            throw new CardDataException("Card XML could not be read.", ex);
        }
        throw new CardDataException("Card data has no Primary applet.", null);
    }

    /** The text of the first element with this name, or null when there is none. */
    public String text(String name) {
        NodeList nodes = card.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    public static List<Element> elements(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    public List<CustomField> customFields() {
        List<CustomField> fields = new ArrayList<>();
        for (Element field : elements(card, "field")) {
            fields.add(new CustomField(field.getAttribute("name"), field.getAttribute("value")));
        }
        return fields;
    }

    /** Every element without attributes or child elements (name to text), plus "fullname". */
    public HashMap<String, String> renderData() {
        HashMap<String, String> map = new HashMap<>();
        for (Node node = card.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && !node.hasAttributes() && ((Element) node).getElementsByTagName("*").getLength() == 0) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        map.put("fullname", text("firstName") + " " + text("surname"));
        return map;
    }

    /** A dd/MM/yyyy date, or null when the text is empty or not such a date. */
    public static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException ex) {
            return null;
        }
    }
}
