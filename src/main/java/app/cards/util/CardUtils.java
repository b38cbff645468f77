/*
 * Builds SDK card data from server payloads or stored cards and renders card bitmaps from it. A
 * server payload is base64-decoded, decrypted, checked against its signature and parsed with Gson
 * into a response that is wrapped with its signed date. A stored card goes through the scheme's
 * metadata handler from CardMapper to become CardData. Stored cards and in-memory responses both
 * end in renderCardBitmaps, which turns CardData into a key/value map and draws front, back and
 * carousel images through the rendering SDK. Failures on the decrypt path surface as
 * ServerException and on the render path as ClientException, each wrapping the cause where one is
 * passed.
 */
package app.cards.util;

import app.cards.model.CardMapper;
import app.cards.parser.CardDataParser;
import app.error.ClientException;
import app.error.ResponseException;
import app.error.ServerException;
import app.storage.facade.CardUpdater;

import android.content.Context;
import android.graphics.Bitmap;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.MemberCardDataFormatted;
import android.rpl.skillswallet.models.Scheme;
import android.util.Base64;

import com.google.gson.Gson;
import com.raygun.raygun4android.RaygunClient;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;
import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.referencepoint.android.smartcard.sdk.render.CardBuilder;
import uk.co.referencepoint.android.smartcard.sdk.render.CardRenderRoundingBorder;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.implementations.CardDataTransform;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderData;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderImage;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

public class CardUtils {
    /**
     * Tag for the Timber debug lines written while drawing the three card images.
     */
    private static String logTag = "CardUtils";

    /**
     * Decrypts a member card dataJSON from the server that has been encoded for transmission.
     */
    public static MemberCardDataFormatted decryptMemberCard(String payload, String signature, String keyFormatted, String keySalt, String signedDate) throws ServerException {
        // Extract the JSON from the payload
        String decryptedPayload = decryptPayload(payload, keyFormatted, keySalt);

        if (decryptedPayload == null) {
            throw new ServerException("Unable to extract JSON string from encrypted member card data.");
        }

        // Validate the signature
        if (!CryptoHelper.verifySignature(signature, decryptedPayload)) {
            // The signature is checked against the decrypted text, not the encoded payload, so
            // decryption must come first, and a mismatch stops before any JSON parsing.
            throw new ServerException("Signature verification failed for member card data passed by the server. This can happen if a test/uat version of the app is auto upgraded with a new live production version.");
        }

        // Hydrate payload JSON to a card dataJSON object.
        CardDataResponse cardData;
        try {
            // Any Gson failure is rethrown as ServerException with the cause attached, so callers
            // of this method handle a single exception type for decoding, signature and parse
            // errors.
            cardData = new Gson().fromJson(decryptedPayload, CardDataResponse.class);
        }
        catch(Exception ex) {
            throw new ServerException("JSON exception. Unable to rehydrate member card dataJSON JSON string to member card dataJSON object. See inner exception for more info.", ex);
        }
        // The signed date string is parsed by DateUtils2, and the wrapper keeps the raw decrypted
        // JSON and the signature alongside the parsed response.
        MemberCardDataFormatted memberCardData = new MemberCardDataFormatted(cardData, DateUtils2.parseDate(signedDate), decryptedPayload, signature);

        return memberCardData;
    }

    /**
     * Returns db card data mapped to the SDK domain object.
     */
    public static CardData getCardData(long cardId, String msSchemeId ){
        // Stays null when the transform throws; the exception is reported here, as callers cannot
        // tell a failed transform from a missing card.
        CardData cardData = null;

        // An unknown card id returns null here, before any scheme or metadata lookup is made.
        Card card = CardUpdater.CardDb.getFullCard(cardId, false, false);

        if(card == null) {
            return null;
        }

        try {
            // The metadata handler is chosen from the card's own scheme id, while the caller's
            // msSchemeId is what the transform receives; getMetadata throws ResponseException for
            // an unknown scheme or metadata type, which the catch below handles.
            IMetadata metaData = CardMapper.getMetadata(card.schemeID);
            cardData = metaData.transformCardDataResponse(CardDataParser.parseCard(card), msSchemeId);
        }
        catch(Exception ex) {
            // The reported exception wraps the original as its cause, and nothing is rethrown, so
            // the method then returns null.
            RaygunClient.send(new Exception("Exception transforming db card dataJSON to the domain CardData object.", ex));
        }

        return cardData;
    }


    public static Bitmap applyRoundedCorners(Bitmap bitmap, int borderColour, int cornerRotation) {
        // Rounding uses a fixed value of 12 and a border of width 1 in the given colour; the
        // corner rotation is passed to the SDK unchanged.
        return CardBuilder.applyRounding(bitmap, 12, cornerRotation, new CardRenderRoundingBorder(borderColour, 1));
    }

    /**
     * Decrypts a payload string using the provided key and salt.
     */
    private static String decryptPayload(String payload, String keyFormatted, String keySalt ) throws ServerException {

        // Only the payload is checked up front; a null salt or key fails inside the try below and
        // comes out as the wrapped ServerException.
        if( payload == null || payload.length() == 0 ) {
            throw new ServerException("Card dataJSON is either blank or null");
        }

        try {
            // The payload is decoded with NO_WRAP and the key with DEFAULT flags; the salt's UTF-8
            // bytes, the decoded key and the payload bytes go to CryptoHelper.decrypt, whose
            // output is read back as UTF-8 text.
            byte[] bcard = Base64.decode(payload, Base64.NO_WRAP);
            byte[] key = keySalt.getBytes("UTF-8");
            byte[] decipher = Base64.decode(keyFormatted, Base64.DEFAULT);
            return new String(CryptoHelper.decrypt(key, decipher, bcard), "UTF-8");
        }
        catch( Exception ex) {
            // Every failure in decoding or decryption, including character set errors, ends up
            // here with its cause attached.
            throw new ServerException("Failed to decrypt card data. See inner exception for more info.", ex );
        }
    }

    /**
     * Renders the card images for the given scheme and db card.
     */
    public static Bitmap[] renderCardImages(Context context, long schemeId, long cardId) throws ClientException {

        // The scheme is needed for its msSchemeID; a missing scheme or id fails before the stored
        // card is read.
        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(schemeId);
        if (scheme == null || scheme.msSchemeID == null) {
            throw new ClientException("Scheme or scheme id is null.");
        }

        // getCardData gives null both for a missing card and for a failed transform.
        CardData cardData = CardUtils.getCardData(cardId, scheme.msSchemeID);

        // The scheme id, not the scheme object, is passed on so the renderer can pick the metadata
        // handler itself.
        return renderCardBitmaps(context, schemeId, cardData);
    }

    /**
     * Returns a bitmap array of rendered images for the supplied card.
     */
    public static Bitmap[] renderCardBitmaps(Context context, long schemeId, CardData cardData) throws ClientException {

        // getRenderData flattens the CardData into string key/value pairs; a ResponseException
        // from getMetadata means the scheme's metadata type was not recognised, and other failures
        // get a separate message.
        HashMap<String,String> cardMeta;
        try {
            // This renders a HashMap of key/value pairs that will be transformed into an image.
            cardMeta = CardMapper.getMetadata(schemeId).getRenderData(cardData);
        }
        catch (ResponseException rex) {
            throw new ClientException("Unknown scheme MetaDataID value presented for factory creation. See inner exception for more info.", rex);
        }
        catch (Exception ex) {
            throw new ClientException("Unknown exception when generating render metadata.", ex);
        }
        if (cardMeta == null) {
            throw new ClientException("Card dataJSON hashmap is null. Reason unknown.");
        }

        // return card front (0), card back (1), thumbnail (2)
        Bitmap[] cardImages = new Bitmap[3];

        // Images and layout items are keyed by the scheme identifier held inside the CardData,
        // loaded once and shared by all three draws.
        List<CardRenderImage> renderImages = CardUpdater.RenderImageDb.getRenderImages(cardData.scheme.identifier);
        List<CardRenderItem> renderItems = CardUpdater.SchemeDb.getCardRenderItems(cardData.scheme.identifier);

        // Draw card front
        Timber.tag(logTag).d("Drawing front...");
        // The same map is reused for every draw: displaymode is empty for the front and,
        // unchanged, for the back, then set to carousel for the thumbnail, so the carousel draw
        // has to come last.
        cardMeta.put("displaymode", "");
        Bitmap image = drawCardBitmap(context, cardMeta, renderImages, renderItems, true);
        if (image == null) {
            throw new ClientException("Card image front is null.");
        }
        cardImages[0] = image;

        // Draw card back
        Timber.tag(logTag).d("Drawing rear...");
        image = drawCardBitmap(context, cardMeta, renderImages, renderItems, false);
        if (image == null) {
            throw new ClientException("Card image back is null.");
        }
        cardImages[1] = image;

        // Draw image for card carousel
        Timber.tag(logTag).d("Drawing abstract...");
        cardMeta.put("displaymode", "carousel");
        image = drawCardBitmap(context, cardMeta, renderImages, renderItems, true);
        cardImages[2] = image;

        Timber.tag(logTag).d("Drawing complete.");
        return cardImages;
    }

    /**
     * Draws a card bitmap (front or back) using the map of metadata supplied.
     */
    private static Bitmap drawCardBitmap(Context context, HashMap<String, String> cardMeta, List<CardRenderImage> renderImages, List<CardRenderItem> renderItems, boolean isFront) throws ClientException {
        // Generate the JSON for the template
        CardRenderData jsonData = null;
        Bitmap bitmap = null;

        try {
            // Generating render data and drawing the bitmap are wrapped separately so the
            // exception message tells which SDK step failed.
            jsonData= CardDataTransform.GenerateRenderData(cardMeta, renderItems, renderImages, isFront);
        }
        catch (Exception ex) {
            throw new ClientException("Exception thrown by SDK when generating card render dataJSON. See inner exception for details.", ex);
        }

        try {
            bitmap = CardBuilder.DrawCard(context, jsonData);
        }
        catch (Exception ex) {
            throw new ClientException("Exception thrown by SDK when drawing a card bitmap. See inner exception for details.", ex);
        }
        return bitmap;
    }

    /**
     * Renders from a CardDataResponse already in memory instead of reading the stored card, using
     * the same scheme checks and drawing path as renderCardImages.
     */
    public static Bitmap[] renderFromResponse(Context context, long schemeId, CardDataResponse cardDataResponse) throws ClientException {

        Scheme scheme = CardUpdater.SchemeDb.getSchemeById(schemeId);
        if (scheme == null || scheme.msSchemeID == null) {
            throw new ClientException("Scheme or scheme id is null.");
        }

        CardData cardData;
        try {
            IMetadata metaData = CardMapper.getMetadata(schemeId);
            // Unlike getCardData, a failed transform here is both reported and thrown, so
            // rendering never starts without card data.
            cardData = metaData.transformCardDataResponse(cardDataResponse, scheme.msSchemeID);
        }
        catch(Exception ex) {
            // Report the transform failure before failing the render.
            RaygunClient.send(new Exception("Exception transforming db card dataJSON to the domain CardData object.", ex));
            throw new ClientException("Exception transforming db card dataJSON to the domain CardData object");
        }

        return renderCardBitmaps(context, schemeId, cardData);
    }
}
