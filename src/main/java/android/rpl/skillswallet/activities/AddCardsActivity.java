/*
 * Runs the add-cards flow for one scheme: it fetches the first loadable card and a queue of other
 * serial numbers, decrypts and draws each card, and lets the user enrol it, skip it or report it.
 * Each web call returns through a callback that dispatches on ResultStatus, and success paths end
 * in prepareCardViews, which downloads render resources when needed and then calls drawCard to
 * render off the main thread. Enrol, skip and failure dialogs all call loadNextCard, which pops
 * the queue until it is empty. finishAddingCards then opens the dashboard if any card was saved,
 * or the scheme selection screen if none was, and closes the activity. memberCardData, the image
 * views and the counters are shared state, so these steps assume one card is in progress at a
 * time.
 */
package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.cards.model.CardMapper;
import app.cards.util.HexUtils;
import app.cards.util.CardUtils;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;
import app.error.ServerException;
import app.cards.parser.CardDataParser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.models.Applet;
import android.rpl.skillswallet.models.MemberCardDataFormatted;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.services.RenderResourceDownloader;
import android.rpl.skillswallet.webservices.EnrolCardResponse;
import android.rpl.skillswallet.webservices.GetCardDataRequest;
import android.rpl.skillswallet.webservices.GetCardDataResponse;
import android.rpl.skillswallet.webservices.GetLoadCardListRequest;
import android.rpl.skillswallet.webservices.GetLoadCardListResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rpl.vircarda.R;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.common.CardData;
import uk.co.referencepoint.android.smartcard.sdk.common.ICardInfo;
import uk.co.referencepoint.android.smartcard.sdk.common.IMetadata;

/**
 * The activity stays open for the whole run of loading cards for one scheme, and the user's
 * buttons drive it from card to card.
 */
public class AddCardsActivity extends AppCompatActivity {

    Scheme scheme;
    MemberCardDataFormatted memberCardData;
    /**
     * Third bitmap from the renderer, if there was one; showCardBitmaps replaces it for each card,
     * and saveCardToDatabase stores it with the card when it is not null.
     */
    Bitmap cardBitmap;
    /**
     * Starts from scheme.renderResourcesExist() and becomes true after the first card draws, so
     * later cards skip the resource download in prepareCardViews.
     */
    boolean renderResourcesReady;
    ProgressDialog progressDialog;
    String globalSchemeId;
    String schemeEnrolmentId;
    Button loadCardButton;
    TextView loadLaterButton;
    TextView notMyCardButton;
    LinearLayout actionsLayout;
    ViewFlipper cardFlipper;
    ImageView frontCardImage;
    ImageView backCardImage;
    /**
     * Taken from the last card-data response; it makes the load-later link visible and adds an
     * already-loaded notice once the card is drawn.
     */
    boolean loadedOnAnotherDevice = false;
    private final int unsetValue = -1;
    /**
     * Counts only cards both enrolled and saved locally; finishAddingCards uses it to choose
     * between the dashboard and the scheme selection screen.
     */
    private int loadedCardCount = 0;
    private String logTag = "addCardsAct";
    /**
     * Queue of serial numbers still to load, taken from the first list response; loadNextCard
     * removes entries from the front, and null or empty means no more cards.
     */
    private ArrayList<String> otherCardSerialNumbers;
    /**
     * Never reset in this class, so only one render-resource refresh is tried per activity
     * instance, not one per card.
     */
    private int renderRefreshCount = 0;

    /**
     * Any dismiss of a failed-enrol dialog goes on to the next queued card rather than ending the
     * flow.
     */
    final DialogInterface.OnDismissListener loadFailedDismissListener = dialog -> onLoadFailedDismissed(dialog);

    /**
     * Reached from the "No More Cards Found" dialog; loadedCardCount decides where the user goes
     * next.
     */
    private void onNoMoreCardsDismissed(DialogInterface dialog) {

        //scheme load cards finished
        finishAddingCards();

    }

    /**
     * Shown when the card already exists locally; the card is not enrolled again and the flow
     * moves on.
     */
    private void onCardLoadBlockedDismissed(DialogInterface dialog) {
        loadNextCard();
    }

    /**
     * After metadata validation fails in onEnrolCard, the card is skipped and not enrolled.
     */
    private void onBadCardDataDismissed(DialogInterface dialog) {
        //next card or no more cards / show default screen
        loadNextCard();
    }

    /**
     * Web service callback for enrolCard; the name and error message are not used.
     */
    private void onEnrolCardResult(String webServiceName, Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage) {

        processEnrolCardResponse(responseObject, resultStatus, inputParams, errorMessage);

    }

    private void showNextCardFace(View view) {
        cardFlipper.showNext();
    }


    /**
     * Called from drawCardIfReady on the UI thread when the render-resource download fails;
     * dismissing ends the flow.
     */
    private void showDownloadFailed() {
        progressDialog.hide();

        DialogUtils.showDismissDialog(AddCardsActivity.this, "Unable to Show Card",
                "It was not possible to download the card images at this time.\n\nPlease retry again later.", errorDismissListener);

    }

    /**
     * Used by every error path that stops the run; dismissing leads to finishAddingCards, so cards
     * saved earlier still produce the success toast and the dashboard.
     */
    final DialogInterface.OnDismissListener errorDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            //scheme load cards finished
            finishAddingCards();
        }
    };

    /**
     * Callback from RenderResourceDownloader; control goes through drawCardIfReady, which checks
     * the activity is still alive before drawing.
     */
    private void onRenderResourcesDownloaded(boolean success){
        drawCardIfReady(success);
    }


    /**
     * Final step of every path that ends the run, and finish() runs in both branches.
     */
    private void finishAddingCards(){
        //go to dashboard
        if(loadedCardCount>0)
        {
            // Plural wording from the count: 1 gives "card has", and 3 gives "cards have".
            String noOfCardsMsg =
                    "Your " + scheme.friendlySchemeName + " card" + ((this.loadedCardCount == 1) ? " has" : "s have") + " been loaded successfully";
            DialogUtils.showToast(this, noOfCardsMsg, false);

            // The dashboard intent clears the task, so the user cannot go back into this activity.
            openDashboard();
        }
        else
        {
            //default
            launchDefaultScreen();
        }

        //finish this activity
        finish();
    }


    /**
     * Moves to the next queued serial. The enrol, skip, blocked and bad-data paths all call this,
     * so it must undo what the previous card left on screen before fetching.
     */
    private void loadNextCard()
    {

        // Cleared so the next card's data can only come from a fresh GetCardData response.
        memberCardData = null;
        //clear
        progressDialog.setTitle("Please Wait..");
        progressDialog.setMessage("Checking for more cards...");
        progressDialog.show();
        actionsLayout.setVisibility(View.GONE);

        //card views are only bound once a card has been shown
        if(backCardImage != null)
        {
            // Resource 0 clears the image. This runs after saveCardToDatabase has already read the
            // bitmaps, because imageViewToPngBytes needs a BitmapDrawable in each view.
            backCardImage.setImageResource(0);
        }
        if(frontCardImage != null)
        {
            frontCardImage.setImageResource(0);
        }

        // With an empty or null queue the run ends here, and no further web call is made.
        if(!hasMoreCards())
        {
            finishAddingCards();
        }
        else
        {
            //pass in scheme id and next card for that scheme
            String nextCardSerialNumber = otherCardSerialNumbers.get(0);
            // The serial is removed before the request, so a failed fetch for it is not retried by
            // later calls.
            otherCardSerialNumbers.remove(0);

            // load next card for scheme
            WebServiceManager.getCardData("GetCardData", (webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage) ->
                    onGetCardDataResult(webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage), 
                            nextCardSerialNumber, globalSchemeId);
        }




    }

    /**
     * Web service callback for getCardData; it only forwards to the handler.
     */
    private void onGetCardDataResult(String webServiceName, Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage) {
        handleGetCardDataResult(responseObject, resultStatus, inputParams, errorMessage);
    }

    /**
     * Fields and listeners are reached from the web callbacks and dialog listeners that follow.
     */
    private void onLoadFailedDismissed(DialogInterface dialog)
    {
        loadNextCard();
    }

    /**
     * Opened only when at least one card was saved in this run.
     */
    private void openDashboard()
    {
        Intent dashboard = new Intent(this, DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK removes the existing back stack, including this activity and
        // the screens before it.
        dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(dashboard);
    }

    /**
     * Used on UNAUTHORISED from every web call; the boolean is passed to Navigator unchanged.
     */
    private void logoutAndFinish() {
        Navigator.openLogin(this, true);
        finish();
    }

    /**
     * Fallback when the run ends without saving a card.
     */
    private void launchDefaultScreen() {
        Navigator.openSelectScheme(this);
    }

    /**
     * Expects the front face at index 0 and the back at index 1. Index 2, when there is one, is
     * kept in cardBitmap so it can be saved with the card.
     */
    private void showCardBitmaps(Bitmap[] bitmaps)
    {
        // Both faces get the same black and white corner treatment before display.
        frontCardImage.setImageBitmap(CardUtils.applyRoundedCorners(bitmaps[0], Color.BLACK, Color.WHITE));
        backCardImage.setImageBitmap(CardUtils.applyRoundedCorners(bitmaps[1], Color.BLACK, Color.WHITE));

        // A new card always starts on its front face, even if the user had flipped the previous
        // one.
        if(cardFlipper.getDisplayedChild() > 0)
        {
            cardFlipper.setDisplayedChild(0);
        }
        // For example, a render of 2 bitmaps leaves cardBitmap null, so the saved card gets no
        // bitmap bytes.
        cardBitmap = (bitmaps.length > 2) ? bitmaps[2] : null;

        //configure the flip animation
        cardFlipper.setInAnimation(AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.grow_from_middle));
        cardFlipper.setOutAnimation(AnimationUtils.loadAnimation(AppMain.getInstance(), R.anim.shrink_to_middle));

        // Each tap on the flipper shows its next child, which moves between front and back with
        // the grow and shrink animations.
        cardFlipper.setOnClickListener(view -> showNextCardFace(view));

        // The action buttons appear only once both faces are on screen.
        showCardActions();
    }

    //Process EnrolCard.
    private void processEnrolCardResponse(Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage)
    {
        // Used only to name the call in error reports.
        String responseClassName = EnrolCardResponse.class.getName();

        // all web service calls will return a ResultStatus to indicate how they went. In the invent of a successfull
        // or failed request for data we can would then process the web service response object accordinly
        progressDialog.hide();
        // progressDialog is hidden first, so every branch below starts with no spinner.
        switch (resultStatus ){
            case SUCCESS: {
                //successful call
                try{
                    EnrolCardResponse wsResp = (EnrolCardResponse)responseObject;

                    // The cast and all of handleEnrolSuccess, including the database save, run
                    // inside this try, so any exception there ends the flow through the generic
                    // error dialog.
                    handleEnrolSuccess(wsResp);

                }
                catch(Exception ex)
                {
                    //UE
                    com.raygun.raygun4android.RaygunClient.send(new Throwable("Unexpected exception handling webservice response for [" + responseClassName + "]"));

                    DialogUtils.showDismissDialog(AddCardsActivity.this, "Error", "Error getting card. Please try again later.", errorDismissListener);

                }
                break;
            }
            case FAILED: {
                //user message using toast
                try{
                    com.raygun.raygun4android.RaygunClient.send(new Throwable("Failed response code received for webservice call " + responseClassName));
                }catch(Exception er){er.printStackTrace();}

                DialogUtils.showToast(AppMain.getInstance(), "Error getting card. Please try again later.", false);
                // A failed enrol call ends the whole run straight away, with no dialog; cards
                // saved earlier still count.
                finishAddingCards();

                break;
            }
            // An unauthorised response sends the user to the login screen and closes this
            // activity.
            case UNAUTHORISED: {
                logoutAndFinish();
                break;
            }
            case OFFLINE: {
                // Offline during enrol ends the run when the dialog is dismissed; the remaining
                // queued cards are not tried.
                DialogUtils.showDismissDialog(AddCardsActivity.this, "Offline", "Unable to enrol the card due to network connectivity. Please try again later.", errorDismissListener);

                break;
            }
        }
    }



    /**
     * Handles a SUCCESS transport status whose body may still report failure; the server's success
     * flag decides between the local unenrol and the save.
     */
    private void handleEnrolSuccess(EnrolCardResponse wsResp)
    {
        if(!wsResp.success)
        {
            //un-enrol card that wsResp truthy status returned but wsResp success flag is not legit
            CardUpdater.CardUnenrolDb.unenrolCard(memberCardData.cardDataResponse.serialNumber, enumCardUnenrolReason.CLIENT_APP_ERROR);

            //failure reason - optionally provided by the server
            String failureReason = "Unfortunately we were unable to enrol your card at this time. Please try again later.";
            // The server's reason replaces the default text only when it is non-empty.
            if(!TextUtils.isEmpty(wsResp.failureReason))
            {
                failureReason = wsResp.failureReason;
            }

            DialogUtils.showDismissDialog(AddCardsActivity.this, "Load Card Failed", failureReason, loadFailedDismissListener);
        }
        else{

            //persist card, show success message (toast) and get more cards if there are any
            boolean _cardSaved = saveCardToDatabase(wsResp.cardReadToken);

            // The enrol is undone locally when the save fails, and the flow carries on with the
            // next card after the dialog.
            if(!_cardSaved){
                //this is nasty, means we now have a card enrolled but not loaded, but could be a problem with storage on the device.
                CardUpdater.CardUnenrolDb.unenrolCard(memberCardData.cardDataResponse.serialNumber, enumCardUnenrolReason.CLIENT_APP_ERROR);

                String failureReason = "It was not possible to load this card due to a dataJSON saving error. This error has been automatically reported.";

                // loadNextCard is reached only through the dismiss listener, so the next card
                // waits until the user closes this message.
                DialogUtils.showDismissDialog(AddCardsActivity.this, "Card Load Error", failureReason, loadFailedDismissListener);

            }else{
                //card saved - all good
                loadedCardCount++;

                //more / none
                loadNextCard();
            }
        }
    }


    /**
     * Dispatches the GetCardData result for a queued card. Unlike the first-card path, every
     * failure here ends the run through errorDismissListener, even when serials remain in the
     * queue.
     */
    private void handleGetCardDataResult(Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage)
    {
        String responseClassName = GetCardDataResponse.class.getName();
        // all web service calls will return a ResultStatus to indicate how they went. In the invent of a successfull
        // or failed request for data we can would then process the web service response object accordinly
        switch (resultStatus ){
            case SUCCESS: {
                //successful call
                try{
                    // Both casts and processGetCardDataResponse run inside the try, so a wrong
                    // response type or any unexpected exception while processing reaches the
                    // generic error dialog below.
                    GetCardDataResponse wsResp = (GetCardDataResponse)responseObject;
                    GetCardDataRequest reqWsArgs = (GetCardDataRequest)inputParams;

                    processGetCardDataResponse(wsResp, reqWsArgs);

                }
                catch(Exception ex)
                {
                    progressDialog.hide();
                    //UE
                    com.raygun.raygun4android.RaygunClient.send(new Throwable("Unexpected exception handling webservice response for [" + responseClassName + "]"));

                    DialogUtils.showDismissDialog(AddCardsActivity.this, "Error", "Error getting card. Please try again later.", errorDismissListener);

                }
                break;
            }
            // A failed fetch of a queued card stops the whole run, not just this card.
            case FAILED: {
                //user message; dismissing it ends the flow
                progressDialog.hide();
                try{
                    com.raygun.raygun4android.RaygunClient.send(new Throwable("Failed response code received for webservice call " + responseClassName));
                }catch(Exception er){er.printStackTrace();}

                // Dismissing leads to finishAddingCards, so the cards already saved in this run
                // are still counted.
                DialogUtils.showDismissDialog(AddCardsActivity.this, "Error", "Error getting card. Please try again later.", errorDismissListener);

                break;
            }
            case UNAUTHORISED: {
                progressDialog.hide();
                logoutAndFinish();
                break;
            }
            case OFFLINE: {
                progressDialog.hide();
                DialogUtils.showDismissDialog(AddCardsActivity.this, "Offline", "Unable to get card dataJSON due to network connectivity. Please try again later.", errorDismissListener);

                break;
            }
        }
    }

    /**
     * Decrypts one queued card using the scheme key and the IV from the request that was sent,
     * then hands over to prepareCardViews.
     */
    private void processGetCardDataResponse(GetCardDataResponse wsResp, GetCardDataRequest wsReq) {

        // A success flag with null card data is treated the same as failure.
        if ((wsResp.success) &&
                (wsResp.cardData != null)) {

            //decrypt
            MemberCardDataFormatted memberCardData;
            try{
                // The IV comes from the outgoing request object, so the request and response must
                // belong to the same call.
                memberCardData = CardUtils.decryptMemberCard(
                        wsResp.cardData,
                        wsResp.cardDataSignature,
                        this.scheme.cardDataEncryptionKey,
                        wsReq.iVKey,
                        wsResp.cardDataSyncDateTime);
            }
            catch (ServerException sEx)
            {
                //report the exception
                Map<String, String> tags = new HashMap<>();
                tags.put("app-id", AppPreferences.databaseKey);

                // Only a ServerException is caught here; other exceptions from decryption reach
                // the catch in handleGetCardDataResult.
                com.raygun.raygun4android.RaygunClient.send(new Throwable ("Failed to process member card dataJSON from the server (processGetCardDataResponse). " +
                        "See inner exception for more info.", sEx), null, tags);

                //no more cards, showing message
                progressDialog.hide();
                DialogUtils.showDismissDialog(AddCardsActivity.this, "Unable To Continue",
                        "Unable to check for more cards at this time. Please retry again later.", errorDismissListener);
                return;
            }

            // The card becomes current only after decryption succeeds, so the field stays null
            // from loadNextCard until then.
            this.memberCardData = memberCardData;

            // Read by prepareCardViews through canLoadLater and by onCardDrawn for the notice.
            this.loadedOnAnotherDevice = wsResp.isCardLoadedOnAnotherDevice;

            prepareCardViews();

        } else {
            // The server's reason is added to the report only when it is non-empty.
            com.raygun.raygun4android.RaygunClient.send(new Throwable("Warning: Failed to get the next card during Load Card procedure." +
                    ((wsResp.failureReason.length()>0) ? " Server reported the following failure reason: [" + wsResp.failureReason + "]." : "")));

            progressDialog.hide();
            DialogUtils.showDismissDialog(AddCardsActivity.this, "Unable To Continue", "Unable to check for more cards at this time. Please retry again later.", errorDismissListener);
        }

    }

    //Process GetLoadCardList.
    private void handleGetLoadCardListResult(Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage)
    {
        // Dispatches the first GetLoadCardList result; this is the call made from onCreate.
        String responseClassName = GetLoadCardListResponse.class.getName();

        // all web service calls will return a ResultStatus to indicate how they went. In the invent of a successfull
        // or failed request for dataJSON we can would then process the web service response object accordinly
        switch (resultStatus ){
            // Casting and processing run inside the try, so an unexpected response shape goes to
            // showLoadFailure, which ends the run.
            case SUCCESS: {
                //successful call
                try{
                    GetLoadCardListResponse wsResp = (GetLoadCardListResponse)responseObject;
                    GetLoadCardListRequest reqWsArgs = (GetLoadCardListRequest)inputParams;

                    processGetLoadCardListResponse(wsResp, reqWsArgs);

                }
                catch(Exception ex)
                {
                    //UE
                    progressDialog.hide();
                    // showLoadFailure sends the message as an error report and shows a generic
                    // dialog that ends the flow.
                    showLoadFailure("Unexpected exception handling webservice response for [" + responseClassName + "]");
                }

                break;
            }
            case FAILED: {
                progressDialog.hide();
                showLoadFailure("Failed response code received for webservice call " + responseClassName);

                break;
            }
            case UNAUTHORISED: {
                progressDialog.hide();
                logoutAndFinish();
                break;
            }
            case OFFLINE: {
                //go back to dashboard
                DialogUtils.showToast(AppMain.getInstance(), "Offline - unable to get card data. Try again when network strength improves", false);
                // Offline at this first step shows only a toast and then leaves; with no cards
                // saved, that means the scheme selection screen.
                progressDialog.hide();
                // Here loadedCardCount is still 0, so finishAddingCards takes the default-screen
                // branch.
                finishAddingCards();

                break;
            }
        }
    }

    /**
     * Handles the first card and the queue of further serials. A missing card or signature with
     * success set means nothing is left to load.
     */
    private void processGetLoadCardListResponse(GetLoadCardListResponse wsResp, GetLoadCardListRequest wsReq) {

        if(wsResp.success)
        {
            // The progress dialog is not hidden on this branch before the message is shown.
            if(wsResp.cardData==null || wsResp.cardDataSignature==null){
                //no more cards
                DialogUtils.showDismissDialog(AddCardsActivity.this, "No More Cards Found", "You have successfully loaded all available cards for this scheme.", noMoreCardsDismissListener);
            }
            else{
                // Worked out before the decrypt so the failure path can decide whether to move on
                // to the next serial.
                boolean hasOtherCards = (wsResp.otherCardSerialNumbers!=null) && (wsResp.otherCardSerialNumbers.size() > 0);

                // The queue is the response's own list object, so loadNextCard removes entries
                // from it.
                this.otherCardSerialNumbers = wsResp.otherCardSerialNumbers;

                //decrypt
                MemberCardDataFormatted memberCardData;
                try{
                    // The IV is the one sent in the request, read back from the request object.
                    memberCardData = CardUtils.decryptMemberCard(wsResp.cardData, wsResp.cardDataSignature,
                            this.scheme.cardDataEncryptionKey, wsReq.iVKey, wsResp.cardDataSyncDateTime);
                }
                catch (ServerException pEx)
                {
                    //report issue
                    Map<String, String> tags = new HashMap<>();
                    tags.put("app-id", AppPreferences.databaseKey);
                    tags.put("scheme-member-number", wsReq.schemeMemberNumber);
                    tags.put("global-scheme-id", wsReq.globalSchemeID);
                    com.raygun.raygun4android.RaygunClient.send(new Throwable("Failed to process member card dataJSON from the server (processGetLoadCardListResponse). " +
                            "See inner exception for more info.", pEx), null, tags);

                    // With other serials queued, a bad first card is skipped; with none, the run
                    // ends after the message.
                    if(hasOtherCards)
                    {
                        DialogUtils.showToast(AddCardsActivity.this, "Error loading card - attempting to load next card", true);

                        //load next card
                        loadNextCard();
                    }
                    else
                    {
                        progressDialog.hide();

                        //no more cards, showing message
                        DialogUtils.showDismissDialog(AddCardsActivity.this, "Card Load Problem",
                                "The card for this account could not be loaded. Please try again later. This problem has been reported.", errorDismissListener);
                    }
                    return;
                }

                // Same hand-over as the queued-card path: set the current card, record the
                // other-device flag, then draw.
                this.memberCardData = memberCardData;

                this.loadedOnAnotherDevice = wsResp.isCardLoadedOnAnotherDevice;

                prepareCardViews();
            }
        }
        else
        {
            progressDialog.hide();

            String failureReason = "Unfortunately we were not able to get your card at this time. Please try again later.";
            // A non-empty server reason replaces the default message.
            if(wsResp.failureReason.length()>0)
            {
                failureReason = wsResp.failureReason;
            }

            //back to dashboard
            DialogUtils.showDismissDialog(AddCardsActivity.this, "Unable to Complete", failureReason, errorDismissListener);
        }
    }


    /**
     * Called from the download callback, which may arrive after the activity has closed; the alive
     * check stops any UI work on a dead activity.
     */
    private void drawCardIfReady(boolean success) {

        // Nothing is drawn or shown if the activity is no longer alive.
        if(!EnvUtils.isActivityAlive(this)){
            return;
        }

        // Both branches post to the UI thread, because the download callback may run on another
        // thread.
        if(success){
            runOnUiThread(() -> drawCard());
        }else{
            runOnUiThread(() -> showDownloadFailed());
        }
    }


    /**
     * A render refresh is tried once; drawCard runs again whatever the result, and a second render
     * error then goes to the final error dialog because renderRefreshCount is above 0.
     */
    private void onRenderRefreshCompleted(boolean success) {

        Timber.tag(this.logTag).d("Render refresh completed. Success = [%s]", success);

        //try again
        drawCard();
    }

    /**
     * Error exit used by onCreate and the first list call: it reports the message and shows a
     * dialog whose dismiss ends the flow.
     */
    private void showLoadFailure(String errorMessage) {
        //general load failure
        if(!EnvUtils.isActivityAlive(this)){
            return;
        }

        //report error
        try{
            // Reporting failures are caught so the user dialog below is still shown.
            com.raygun.raygun4android.RaygunClient.send(new Throwable(errorMessage));
        }catch(Exception e){e.printStackTrace();}

        DialogUtils.showDismissDialog(AddCardsActivity.this, "Load Failed",
                "It was not possible to load cards for this scheme right now.\n\nYour issue has been reported.\n\nPlease try again later.", errorDismissListener);
    }

    /**
     * Stores the current card locally and returns true only when addCard gives an id greater than
     * 0. It must run while the image views still hold this card's bitmaps.
     */
    private boolean saveCardToDatabase(String cardReadToken) {

        String errorCardRef ="";
        long cardId;

        try {
            // The metadata transform is done again here, so checking it in onEnrolCard does not
            // remove the exception path below.
            IMetadata cardMetadata = CardMapper.getMetadata(scheme.schemeID);

            CardData cardData = cardMetadata.transformCardDataResponse(memberCardData.cardDataResponse, scheme.msSchemeID);

            ICardInfo cardInfo = cardMetadata.getCardInfo(cardData);

            // The bitmap is converted only when the renderer produced a third image; otherwise
            // null is stored.
            byte[] cardBitmapBytes = (cardBitmap != null) ? HexUtils.bitmapToBytes(cardBitmap) : null;

            // Applets are parsed from the same card-data response that is being saved.
            List<Applet> applets = CardDataParser.parseApplets(memberCardData.cardDataResponse, 0L);
            errorCardRef = memberCardData.cardDataResponse.serialNumber;

            // Front and back PNGs come from the image views; any exception from the metadata calls
            // or the conversion is caught below and returns false.
            cardId = CardUpdater.CardDb.addCard(
                    errorCardRef, // v1
                    scheme.schemeID, //v1
                    applets, // APPLETS
                    imageViewToPngBytes(frontCardImage), // CARD FRONT PNG
                    imageViewToPngBytes(backCardImage), // CARD BACK PNG
                    cardBitmapBytes, // BITMAP
                    cardInfo.getExpiryDate(), //v2 (may fail here)
                    cardInfo.getCancelledDate(), //v2 (may fail here)
                    cardReadToken, //v1
                    cardInfo.getFullName(), // v2
                    memberCardData.cardDataJSON, // v1
                    memberCardData.cardDataJSONSignature, //v1
                    memberCardData.cardDataSyncDateTime); //v1

        } catch (Exception e) {

            //handle error reference exception because serial number may not be set in metadata
            String cardReference = "";
            // Each level is checked for null so the log line can still be written whatever was
            // missing.
            if(memberCardData!=null){
                if(memberCardData.cardDataResponse!=null){
                    cardReference = (memberCardData.cardDataResponse.serialNumber != null) ? memberCardData.cardDataResponse.serialNumber : "";
                }
            }

            AppMain.getInstance().logError(String.format("Exception thrown while trying to save card serial [%s] to the database. See inner exception.", cardReference), e);

            return false;
        }

        // An id of 0 or below counts as a failed insert; it is logged and false is returned.
        if (cardId > 0) {
            return true;
        } else {

            //handle error reference exception because serial number may not be set in metadata
            String cardReference = "";
            if(memberCardData!=null){
                if(memberCardData.cardDataResponse!=null){
                    cardReference = (memberCardData.cardDataResponse.serialNumber != null) ? memberCardData.cardDataResponse.serialNumber : "";
                }
            }

            AppMain.getInstance().logError(String.format("Invalid id returned by the db when saving card serial [%s}. Card may not have been committed to the db. No other info available.", cardReference), null);
        }

        return false;
    }

    /**
     * True only when the queue exists and still holds at least one serial.
     */
    private boolean hasMoreCards()
    {
        return otherCardSerialNumbers!=null && otherCardSerialNumbers.size()>0;
    }

    /**
     * Used only by the "No More Cards Found" dialog.
     */
    final DialogInterface.OnDismissListener noMoreCardsDismissListener = this::onNoMoreCardsDismissed;

    /**
     * Actions are hidden in onCreate, loadNextCard and during enrol, and shown only once a card is
     * displayed.
     */
    private void showCardActions(){
        //show
        actionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts an asynchronous render; the result arrives on the main thread at onCardDrawn, or at
     * onRenderError if renderCardBitmaps throws.
     */
    @SuppressLint("CheckResult")
    private void drawCard(){
        runOnUiThread(() -> showDrawingMessage());

        Timber.tag(this.logTag).d("Drawing card...");

        // render off the main thread, deliver the result back on it
        io.reactivex.Single.fromCallable(() -> renderCardBitmaps())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((bitmaps) -> onCardDrawn(bitmaps),
                        (error) -> onRenderError(error));

    }

    /**
     * Runs on an io thread through drawCard; it reads memberCardData, which must not be cleared
     * while the render is running.
     */
    private Bitmap[] renderCardBitmaps() throws Exception {
        return CardUtils.renderFromResponse(this, scheme.schemeID, memberCardData.cardDataResponse);
    }

    /**
     * Binds the card views, which is why loadNextCard checks them for null, then either downloads
     * render resources or draws at once.
     */
    private void prepareCardViews(){

        //show front of card and actions
        frontCardImage = findViewById(R.id.imgViewCardFront_LoadCard);
        backCardImage = findViewById(R.id.imgViewCardBack_LoadCard);
        cardFlipper = findViewById(R.id.flipper_card_load_Card);


        // Without this id neither the download nor the render can run, so the run ends after a
        // restart message.
        if(scheme.msSchemeID == null)
        {
            DialogUtils.showDismissDialog(AddCardsActivity.this, "App Restart Required",
                    "The app is missing some dataJSON and will need to be restarted before any new cards for the selected scheme can be loaded.",
                    errorDismissListener);

            return;
        }

        // The load-later link is shown when more serials are queued or the card is loaded on
        // another device.
        loadLaterButton.setVisibility( canLoadLater() ? View.VISIBLE : View.GONE);

        // The download is needed only until one card has drawn, or when the scheme reported no
        // resources in onCreate.
        if(!renderResourcesReady){

            Timber.tag(this.logTag).d("No render resource - starting download...");

            //download bitmaps
            progressDialog.setMessage("Downloading card render resources...");

            // The callback goes through drawCardIfReady, which checks that the activity is still
            // alive.
            RenderResourceDownloader renderResourceDownloader = new RenderResourceDownloader(
                    this.scheme.msSchemeID,
                    success -> onRenderResourcesDownloaded(success));

            renderResourceDownloader.download(this);

        }else{
            //draw card
            drawCard();
        }

    }

    /**
     * The first render error triggers one resource refresh followed by a redraw; any later render
     * error, for this card or a later one, shows the final error dialog.
     */
    private void onRenderError(Throwable error) {

        Timber.tag(this.logTag).d("Error rendering card: %s", error.getMessage());

        // The counter is greater than zero only after a refresh has already been tried in this
        // activity.
        if(this.renderRefreshCount > 0){

            Timber.tag(this.logTag).d("Load card failed after a render refresh attempt.");

            progressDialog.hide();

            //report the exception
            Map<String, String> tags = new HashMap<>();
            tags.put("serial-number", memberCardData.cardDataResponse.serialNumber);
            tags.put("ms-scheme-id", scheme.msSchemeID);

            com.raygun.raygun4android.RaygunClient.send(new Throwable("Exception raised drawing card render images when adding a new card. " +
                    "See user dataJSON for details.", error), null, tags);

            DialogUtils.showDismissDialog(AddCardsActivity.this, "Error",
                    "It has not been possible to show your card due to a card rendering issue." +
                    "\n\nThe app may be missing some server configuration, so restarting the app may resolve the problem." +
                    "\n\nThis problem has been automatically reported.", errorDismissListener);

        }else{
            Timber.tag(this.logTag).d("Starting render refresh...");

            //refresh render resource
            this.renderRefreshCount++;
            // This download's callback goes through onRenderRefreshResult to drawCard without the
            // alive check used for the first download.
            RenderResourceDownloader renderResourceDownloader = new RenderResourceDownloader(
                    this.scheme.msSchemeID,
                    success -> onRenderRefreshResult(success));
            renderResourceDownloader.download(this);
        }
    }

    /**
     * Forwarder used as the refresh download callback.
     */
    private void onRenderRefreshResult(boolean success){
        this.onRenderRefreshCompleted(success);
    }

    /**
     * For example, a card with no serials left and not loaded elsewhere gives false, so the link
     * is hidden.
     */
    private boolean canLoadLater(){
        return hasMoreCards() || this.loadedOnAnotherDevice;
    }

    /**
     * Accepts a render only when it holds at least the front and back faces. Success marks
     * resources as ready, so the next card skips the download.
     */
    private void onCardDrawn(Bitmap[] bitmaps){

        // A null array or one with fewer than 2 bitmaps is reported and ends the run; there is no
        // refresh retry on this path.
        if(bitmaps!=null && bitmaps.length >= 2){

            //card drawn ok
            this.renderResourcesReady = true;

            // The bitmaps are displayed before the spinner is hidden, so the actions appear
            // together with the card.
            this.showCardBitmaps(bitmaps);

            progressDialog.hide();

            //popup to indicate if the card has already been loaded somewhere.
            if(this.loadedOnAnotherDevice)
            {
                // The notice is informational only; the enrol and skip buttons stay available.
                DialogUtils.showMessageDialog(AddCardsActivity.this,
                        getResources().getText(R.string.card_loaded_on_another_device_title).toString(),
                        getResources().getText(R.string.card_loaded_on_another_device_msg).toString());
            }
        }
        else{

            //report the exception
            Map<String, String> tags = new HashMap<>();
            tags.put("serial-number", memberCardData.cardDataResponse.serialNumber);
            tags.put("ms-scheme-id", scheme.msSchemeID);

            com.raygun.raygun4android.RaygunClient.send(new Throwable("Failed to draw card render images when adding a new card." +
                    " See user dataJSON for details."), null, tags);

            progressDialog.hide();

            DialogUtils.showDismissDialog(AddCardsActivity.this, "Error",
                    "It has not been possible to show your card due to a card rendering issue." +
                    "\n\nThe app may be missing some server configuration, so restarting the app may resolve the problem." +
                    "\n\nThis problem has been automatically reported.", errorDismissListener);
        }
    }

    /**
     * First web call of the run, made from onCreate with the enrolment id and the global scheme
     * id.
     */
    private void fetchLoadableCards(){
        progressDialog.setTitle("Please Wait..");
        progressDialog.setMessage("Checking for " + scheme.friendlySchemeName + " cards...");
        progressDialog.show();

        // The result comes back through onLoadCardListResult to handleGetLoadCardListResult.
        WebServiceManager.getLoadCardList("GetLoadCardList", (webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage) ->
                onLoadCardListResult(webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage), schemeEnrolmentId, globalSchemeId);
    }

    /**
     * Web service callback for getLoadCardList; it only forwards to the handler.
     */
    private void onLoadCardListResult(String webServiceName, Object responseObject, ResultStatus resultStatus, Object inputParams, String errorMessage) {
        handleGetLoadCardListResult(responseObject, resultStatus, inputParams, errorMessage);
    }

    /**
     * Encodes the bitmap shown in an image view as PNG bytes; it needs a BitmapDrawable, which
     * showCardBitmaps puts there through setImageBitmap.
     */
    private byte[] imageViewToPngBytes(ImageView imageView){
        // The cast fails for any other kind of drawable, and getDrawable returns null once
        // loadNextCard has cleared the view.
        Bitmap imageBitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 90.
        imageBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
        return stream.toByteArray();
    }

    /**
     * Posted to the UI thread by drawCard before the background render starts.
     */
    private void showDrawingMessage()
    {
        progressDialog.setMessage("Drawing card render images...");
    }

    /**
     * Reads the global scheme id, binds the controls, then loads the scheme and its enrolment
     * record from the local database before the first web call. Each missing piece ends the run
     * through showLoadFailure.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_cards);

        //check intent params
        Intent activityIntent = getIntent();

        //resolve scheme global id param
        globalSchemeId = activityIntent.getStringExtra("EXTRA_LOAD_CARDS_GLOBAL_SCHEME_ID");
        // Without the extra there is nothing to load; the method returns before the dialog and the
        // controls are set up.
        if(globalSchemeId == null)
        {
            showLoadFailure("Card load request was aborted because the globalSchemeID in the intent was missing.");
            return;
        }

        //progressDialog
        progressDialog = new ProgressDialog(this);

        //controls for this activity
        loadCardButton = findViewById(R.id.btn_load_card);
        loadLaterButton = findViewById(R.id.btn_load_card_later);
        // Setting the underline flag on top of the existing paint flags draws both links as
        // underlined text.
        loadLaterButton.setPaintFlags(loadLaterButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        notMyCardButton = findViewById(R.id.btn_not_my_card);
        notMyCardButton.setPaintFlags(notMyCardButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        actionsLayout = findViewById(R.id.layout_load_card_actions);
        actionsLayout.setVisibility(View.GONE);


        //scheme profile
        scheme = CardUpdater.SchemeDb.getSchemeByGlobalId(globalSchemeId);
        // The scheme supplies the decryption key, the scheme ids and the names used across the
        // flow, so the run cannot go on without it.
        if(scheme==null)
        {
            showLoadFailure("Scheme profile for globalSchemeID [" + globalSchemeId + "] was not found in the local db.");
            return;
        }
        else{
            // Scheme resources already on the device let prepareCardViews skip the download for
            // the first card.
            renderResourcesReady = scheme.renderResourcesExist();
        }

        //scheme enrolment record
        schemeEnrolmentId = CardUpdater.SchemeEnrolmentDb.getSchemeAccountId(globalSchemeId);

        if(schemeEnrolmentId == null)
        {
            showLoadFailure("An expected scheme enrolment record for globalSchemeID [" + globalSchemeId + "] was not found in the local db.");
            return;
        }

        // Reached only when the extra, the scheme and the enrolment record are all present.
        this.fetchLoadableCards();
    }

    /**
     * The progress dialog is dismissed whenever the activity pauses.
     */
    @Override
    protected void onPause() {
        // The null check covers the early return in onCreate, where the dialog is never created.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onPause();
    }


    /**
     * Enrol handler for the current card. It refuses cards already in the local database,
     * validates the card through the metadata library, and only then calls the enrolCard web
     * service.
     */
    public void onEnrolCard(View v)
    {
        // check if the card has been synced and inserted in the db
        if (CardUpdater.CardDb.cardExists(memberCardData.cardDataResponse.serialNumber))
        {
            DialogUtils.showDismissDialog(AddCardsActivity.this, "Card Load Failed",
                    "It was not possible to load the card. Please try again later", this::onCardLoadBlockedDismissed);
        }
        else {
            // The spinner stays visible through validation and the enrol call;
            // processEnrolCardResponse hides it.
            progressDialog.setTitle("Please Wait..");
            progressDialog.setMessage("Checking card data...");
            progressDialog.show();

            // metadata enrich
            try {
                // The same transform, info and expiry steps run again in saveCardToDatabase, so a
                // card that fails here would also fail to save.
                IMetadata cardMetadata = CardMapper.getMetadata(scheme.schemeID); //v2
                CardData cardData = cardMetadata.transformCardDataResponse(memberCardData.cardDataResponse, scheme.msSchemeID);

                // A null from each metadata step is turned into an exception so that one catch
                // handles every validation failure.
                if (cardData == null) {
                    throw new Exception("Transformation of v1 card dataJSON (returned by the server) to v2 failed. Metadata library returned null.");
                }

                ICardInfo cardInfo = cardMetadata.getCardInfo(cardData);
                if (cardInfo == null) {
                    throw new Exception("Card load aborted because card info generated by metadata library is null.");
                }

                Date expiryDate = cardInfo.getExpiryDate();
                // A card without a usable expiry date is never sent for enrolment.
                if (expiryDate == null) {
                    //expiry date null - cannot enrol/load the card
                    throw new Exception(String.format("Card load aborted for serial number [%s] because the expiry date is either null or not in a recognised date format.", memberCardData.cardDataResponse.serialNumber));
                }
            } catch (Exception e) {

                // The exception is reported as it is, then the dialog moves the flow on to the
                // next card.
                com.raygun.raygun4android.RaygunClient.send(e);

                progressDialog.hide();

                DialogUtils.showDismissDialog(AddCardsActivity.this, "Card Load Failed",
                        "It was not possible to load the card due to bad dataJSON. This has been reported. Please try again later", this::onBadCardDataDismissed);

                return;
            }

            // The actions are hidden so the card cannot be enrolled twice while the call is
            // running.
            progressDialog.setMessage("Enrolling your card...");
            actionsLayout.setVisibility(View.GONE);

            // The serial sent is the current card's, and handleEnrolSuccess later reads
            // memberCardData for the same card.
            WebServiceManager.enrolCard("enrolCard", (webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage) ->
                    onEnrolCardResult(webServiceName, webServiceResponse, webServiceResultStatus, webServiceRequest, errorMessage), globalSchemeId, memberCardData.cardDataResponse.serialNumber);
        }


    }

    /**
     * Opens a report dialog with the scheme's support number; the current card stays on screen and
     * the flow does not move.
     */
    public void onNotMyCard(View v)
    {
        // The bullet-list text comes from string resources, not from the card data.
        DialogFragment reportCardFrag = DialogUtils.createReportIssueFragment(getResources().getString(R.string.not_my_card_bullet_list), scheme.supportNumber);
        reportCardFrag.show(getSupportFragmentManager(), "");
    }

    /**
     * Skipping moves on without enrolling; if the queue is empty the run ends with whatever was
     * saved earlier.
     */
    public void onSkipCard(View v)
    {
        loadNextCard();
    }

}
