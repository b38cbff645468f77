package android.rpl.skillswallet.activities;

import app.card.tabs.CardDetails;
import app.card.tabs.CardItem;
import app.card.tabs.CardProvider;
import app.core.client.card.display.tabs.CardTabsAdapter;
import app.dialog.CertificatesDialogFragment;
import app.cards.model.CardMapper;
import app.cards.util.CardIntentUtils;
import app.cards.util.DialogUtils;
import app.cards.util.FileOpener;
import app.cards.util.Navigator;
import app.storage.facade.CardUpdater;
import app.webservice.ResultStatus;

import app.wallet.core.common.Attachment;
import app.wallet.core.common.AttachmentActionListener;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.rpl.skillswallet.backgroundservices.CardDataRenderRefreshTask;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.RPLDownloadFile;
import android.rpl.skillswallet.webservices.CardToUnEnrol;
import android.rpl.skillswallet.webservices.FileDownloadItemAttachmentResponse;
import android.rpl.skillswallet.webservices.UnenrolCardResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import crash.reporting.core.ErrorReporter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rpl.vircarda.R;

/**
 * Displays the details of a single card, showing these to the user in a tabbed display.
 */
public class DisplayCardActivity extends AppCompatActivity implements CardProvider, AttachmentActionListener
{
    private String logTag = "DisplayCard";

    ProgressDialog progressDialog;
    private CardDetails coreData;

    private Card card;

    public long cardId;
    public long schemeId;
    public String serialNumber;

    private CertificatesDialogFragment fileDialog;

    // 999 marks that no brightness has been saved yet
    private float savedBrightness = 999;

    /**
     * Listens for a completed refresh request and then shows the results to the user, including a
     * Toast message for the user.
     */
    CardRefreshReceiver refreshReceiver = new CardRefreshReceiver();

    /**
     * Required for file download after permission is granted.
     */
    private String pendingFileId;
    private String pendingFileName;
    private static String[] storagePermissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Stores the card and maps the core data associated with it.
     */
    private void  bindCard(Card card) {
        // If the card is null this dereference throws, and onCreate catches that and shows its
        // dismiss dialog instead of the tabs.
        this.cardId = card.CardID;
        this.schemeId = card.schemeID;
        this.serialNumber = card.SerialNumber;
        this.card = card;
        try {
            this.coreData = CardMapper.mapCard(card);
            this.coreData.serialNumber = this.serialNumber;
        } catch (Exception ex) {
            Map<String, String> properties = new HashMap<>();
            properties.put("serial-number",this.serialNumber);
            // The failure is reported but not rethrown. coreData keeps its previous value, which
            // is null on the first bind, so getQualifications returns an empty list and
            // getCoreData returns null.
            ErrorReporter.trackErrorWithProperties(new Throwable("Exception thrown when getting core card data from the SmartAPI.",ex),null,properties);
        }
    }

    private void onDismissed(DialogInterface dialog) {
        // false tells the dashboard that this is not a refresh, unlike the true sent after a
        // successful unenrol.
        sendResult(false);
    }

    final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(final DialogInterface dialog) {
            onDismissed(dialog);
        }
    };

    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        requestUnenrol();
    }

    /**
     * Requests that the card be unenrolled.
     */
    private void requestUnenrol() {
        // This dialog is dismissed by handleUnenrolResponse for every status, or by onPause if the
        // activity is paused first.
        showProgress(null,"De-enrolling your card...");

        ArrayList<CardToUnEnrol> cardsToUnenrol = new ArrayList<CardToUnEnrol>();
        // Only this card is sent, with the reason fixed as a user-initiated unenrol.
        cardsToUnenrol.add(new CardToUnEnrol(this.serialNumber, enumCardUnenrolReason.UNENROLLED_BY_USER));

        WebServiceManager.unenrolCard("unenrolCard", (methodName, result, status, request, message) -> {
            handleUnenrolCallback(methodName, result, status, request, message);
        },cardsToUnenrol);

    }

    private void showDateSettingsError() {
        DialogUtils.showToast(this,"Unable to open Date settings.",true);
    }

    private void handleUnenrolCallback(String methodName, Object result, final ResultStatus status, Object request, String message) {
        handleUnenrolResponse(result, status, request, message);
    }

    private void showProgress(String title, String message) {
        // Each call replaces the stored reference, so dismissProgress only reaches the most recent
        // dialog.
        progressDialog = new ProgressDialog(this);
        // A null or empty title falls back to the default.
        progressDialog.setTitle(TextUtils.isEmpty(title) ? "Please Wait.." : title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Sets up the tabs and the pager that shows them.
     */
    private void setupTabs(long cardId, int selectedTab) {
        // Locate the TabLayout
        TabLayout tabLayout = findViewById(R.id.tab_layout);

        // Set the tabs
        tabLayout.addTab(tabLayout.newTab().setText("Card"));
        tabLayout.addTab(tabLayout.newTab().setText("Read Card"));
        tabLayout.addTab(tabLayout.newTab().setText("Core Data"));
        tabLayout.addTab(tabLayout.newTab().setText("Other Data"));

        // Set the tab gravity and mode
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Use PagerAdapter to manage page views in fragments
        // Viewpager is used to swipe between Tabs
        final ViewPager viewPager = findViewById(R.id.pager);
        // The adapter receives the tab count, which is 4 after the tabs added above.
        PagerAdapter adapter = new CardTabsAdapter
                (getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Capture tab clicks
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Capture tab selection
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // On tab click, display the selected tab
                viewPager.setCurrentItem(tab.getPosition());
                // Position 1 is Read Card, the second tab added above. Adding or reordering tabs
                // must keep this index in step.
                if (tab.getPosition() == 1) {
                    // The Read Card tab is shown at full screen brightness; selecting any other
                    // tab afterwards restores the previous brightness.
                    boostBrightness();
                }
                else {
                    restoreBrightness();
                }
            }
            public void onTabReselected(TabLayout.Tab tab) { }
            public void onTabUnselected(TabLayout.Tab tab) { }
        });

        tabLayout.getTabAt(selectedTab).select();
    }

    /**
     * Initiates the card refresh process. Results are sent via a registered broadcast receiver.
     */
    public void refreshCardData() {
        if (this.serialNumber == null) {
            DialogUtils.showToast(this,"Unable to refresh card data",false);
            return;
        }

        // This action must match the case handled in CardRefreshReceiver.onReceive, because any
        // other action is ignored there.
        IntentFilter filter = new IntentFilter("BROADCAST_ACTION_CARD_DATA_REFRESH_TASK_COMPLETED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(this.refreshReceiver,filter);

        // The task starts only after the receiver is registered, so a completion broadcast that
        // arrives quickly is still received.
        startRefreshTask();
    }

    /**
     * Starts the refresh task.
     */
    private void startRefreshTask() {
        Intent refreshIntent = new Intent(this, CardDataRenderRefreshTask.class);
        refreshIntent.putExtra("CARD_RENDER_SERIAL_NUMBER_TO_BE_UPDATED",this.serialNumber);
        CardDataRenderRefreshTask.startRefresh(this,refreshIntent);
    }

    /**
     * Unregisters the broadcast receiver for refresh requests.
     */
    private void unregisterRefreshReceiver() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(this.refreshReceiver);
    }

    private void sendResult(boolean isRefresh) {
        Navigator.openDashboardTask(this,isRefresh);
    }

    /**
     * Broadcast an Intent to interested activities once refresh completes.
     */
    private void broadcastRefreshResult(boolean success) {
        // Listeners get this action with a boolean "Success" extra.
        Intent result = new Intent("BROADCAST_ACTION_DISPLAY_CARD_CARD_DATA_REFRESH_COMPLETED");
        result.putExtra("Success",success);

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void dismissProgress() {
        // The null check and reset below make repeated calls harmless. Both onPause and the
        // response handlers call this.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    private void handleFileDownloadResponse(Object result, final ResultStatus status, Object request, String fileName, String message) {
        String methodName = FileDownloadItemAttachmentResponse.class.getName();
        dismissProgress();
        // UNAUTHORISED has no case of its own, so it falls to default. There it is reported and
        // gets its own toast.
        switch (status) {
            case SUCCESS:
                try {
                    FileOpener.openDownloadedFile(this,(FileDownloadItemAttachmentResponse)result,fileName);
                }
                catch (Exception ex) {
                    ErrorReporter.trackError(new Throwable("Unexpected exception opening a file viewer for a data file attachment download."));
                    DialogUtils.showToast(AppMain.getInstance(),"Error downloading your file. Please try again later.",false);
                }
                break;
            case OFFLINE:
                DialogUtils.showToast(AppMain.getInstance(),"Offline - unable to download the file. Try again when network strength improves",false);
                break;
            default:
                Map<String, String> properties = new HashMap<>();
                properties.put("webservice-err",message);
                properties.put("serial-number",this.serialNumber);
                properties.put("file-id",fileName);
                properties.put("response-code",status.toString());
                try
                {
                    ErrorReporter.trackErrorWithProperties(new Throwable(String.format("Error during webservice call [%s]. See user data for more info.", methodName)),null,properties);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                if (status == ResultStatus.UNAUTHORISED) {
                    DialogUtils.showToast(AppMain.getInstance(),"Download was denied. Please try again later.",false);
                }
                else {
                    DialogUtils.showToast(AppMain.getInstance(),"Error downloading your file. Your error has been reported. Please try again later.",false);
                }
                break;
        }
    }

    private void handleFileDownload(String fileName, String methodName, Object result, ResultStatus status, Object request, String message) {
        handleFileDownloadResponse(result, status, request, fileName, message);
    }

    private void handleUnenrolResponse(Object result, final ResultStatus status, Object request, String message) {
        String methodName = UnenrolCardResponse.class.getName();
        dismissProgress();
        // Statuses with no case here only dismiss the progress dialog.
        switch (status) {
            case SUCCESS:
                try {
                    processUnenrolSuccess((UnenrolCardResponse)result);
                }
                catch (Exception ex) {
                    ErrorReporter.trackError(new Throwable("Unexpected exception handling webservice response for [" + methodName + "]"));
                    DialogUtils.showDismissDialog(this, "Error", "Error de-enrolling card. Please try again later.", dismissListener);
                }
                break;
            case UNAUTHORISED:
                Navigator.openLogin(this,true);
                // Falls through so the failure is also reported
            case FAILED:
                try
                {
                    ErrorReporter.trackError(new Throwable("Failed response code received for webservice call " + methodName));
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                DialogUtils.showToast(AppMain.getInstance(),"Error de-enrolling card. Please try again later.",false);
                break;
            case OFFLINE:
                DialogUtils.showMessageDialog(this,"Offline","Unable to de-enrol the card due to network connectivity. Please try again later.");
                break;
        }
    }

    private void processUnenrolSuccess(UnenrolCardResponse response) {
        if (!response.success) {
            // An empty failureReason gives the default text. A null one throws here, and
            // handleUnenrolResponse catches that and shows its error dialog.
            String reason = response.failureReason.length() > 0 ? response.failureReason : "Unfortunately we were not able to unenrol your card at this time. Please try again later.";
            DialogUtils.showMessageDialog(this,"Unable to Enrol",reason);
            return;
        }

        try {
            // A failed local delete is logged and toasted, but execution continues below.
            CardUpdater.CardDb.deleteCard(this.card.CardID);
        }
        catch(Exception ex) {
            AppMain.getInstance().logError("Unexpected error when unenroling the card.",ex);
            DialogUtils.showToast(this,"Unexpected error when de-enrolling the card",false);
        }

        // This is reached even when the local delete failed. The dashboard is opened with
        // isRefresh true before this activity finishes.
        DialogUtils.showToast(this,"Card has been de-enrolled",false);
        sendResult(true);
        finish();
    }

    /**
     * Handles receiving a result from the refresh attempt (e.g. a card data refresh completes).
     */
    private class CardRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context localContext, Intent intent)
        {
            String action = intent.getAction();
            switch (action) {
                // The receiver unregisters on the first completion, so each refresh delivers one
                // result. The next refreshCardData registers it again.
                case "BROADCAST_ACTION_CARD_DATA_REFRESH_TASK_COMPLETED":
                    // Stop listening for responses
                    unregisterRefreshReceiver();
                    // A missing "Success" extra counts as success, so the card is re-read and
                    // rebound.
                    boolean success = intent.getBooleanExtra("Success",true);
                    if (success) {
                        // Card data has been updated so bind it for display
                        bindCard(CardUpdater.CardDb.getCard(serialNumber,true,false,false));
                    }
                    DialogUtils.showToast(AppMain.getInstance(),success ? "Card successfully synchronised" : "Card refresh was unable to complete. Please try again later.",success);
                    broadcastRefreshResult(success);
                    break;
            }

        }
    }

    /**
     * Restores the previous screen brightness, if one was saved.
     */
    public void restoreBrightness() {
        // Window brightness is 0 to 1, or negative for the system default, so 999 never clashes
        // with a saved value. The saved value is kept after restoring, so restoring again
        // reapplies it.
        if (this.savedBrightness != 999) {
            //get the current window attributes
            WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
            //set the brightness of this window back to the saved value
            layoutpars.screenBrightness = this.savedBrightness;
            //apply attribute changes to this window
            getWindow().setAttributes(layoutpars);
        }
    }

    /**
     * Sets the screen brightness to the maximum, saving the current value so it can be restored.
     */
    public void boostBrightness() {
        //get the current window attributes
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        //set the brightness of this window to maximum
        this.savedBrightness = layoutpars.screenBrightness;
        // 1 is full brightness. A second boost before any restore saves this 1, so the earlier
        // level would be lost.
        layoutpars.screenBrightness = 1;
        //apply attribute changes to this window
        getWindow().setAttributes(layoutpars);
    }

    /**
     * Implements a file download from the file attachments facility.
     * @param fileId ID of the file to be downloaded.
     * @param fileName File name of the file to be downloaded.
     */
    @Override
    public void downloadAttachment(String fileId, String fileName) {
        // Close the dialog
        if(this.fileDialog != null)
            this.fileDialog.dismiss();
        // Check whether we have permission to write files
        if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Not granted so go ahead and get user to grant the permissions
            ActivityCompat.requestPermissions(this, storagePermissions,1);
            // Keep the file details so the download can be started once the permission is granted
            pendingFileId = fileId;
            // Only the most recent pending file is kept, so an earlier one waiting on the same
            // permission request is replaced.
            pendingFileName = fileName;
            return;
        }
        // OK permissions available so download the file
        showProgress(null,"Downloading attachment...");
        // fileName is captured here because the response handler needs it to open the downloaded
        // file.
        WebServiceManager.fileDownloadItemAttachment(this,schemeId, "fileDownloadItemFileAttachment", (methodName, result, status, request, message) -> {
            handleFileDownload(fileName, methodName, result, status, request, message); },fileId);
    }

    @Override
    public long getSchemeId() {
        return schemeId;
    }

    /**
     * Callback for confirming or denying permissions for access to the file system.
     * @param requestCode Request code used to identify the request.
     * @param permissions Permissions array of request.
     * @param grantResults Result of requesting permissions from the user.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches downloadAttachment. The download needs WRITE_EXTERNAL_STORAGE,
        // the permission downloadAttachment checks, so without it the user is advised instead of
        // being asked again.
        if(requestCode == 1 && ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            // Permission granted so download the file
            downloadAttachment(pendingFileId,pendingFileName);
        else{
            // Advise the user
            DialogUtils.showToast(this,"To download attachments, you will need to allow Vircarda to have file access on this device",false);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.logTag,"onCreate");
        // Mark the window as secure so its contents are kept out of screenshots and non-secure displays
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_display_cscs_card);

        // Get the Card object from the intent
        Card card = CardIntentUtils.getCardFromIntent(this,true,false);

        // Bind the card before setting up the tabs
        try {
            bindCard(card);
        }
        catch (Exception ex) {
            DialogUtils.showDismissDialog(this,"Card","An unexpected issue occurred when trying to show your card. If the problem persists, please try restarting Vircarda and trying again.",dismissListener);
            // Returning here skips the tabs and title. Dismissing the dialog opens the dashboard
            // through dismissListener.
            return;
        }

        Log.d(this.logTag,"Card loaded");
        // Get any selected tab passed in the Intent extras
        int selectedTab = getIntent().getIntExtra("SelectedTab",0);

        // SelectedTab defaults to 0, the Card tab. Values index the four tabs in the order
        // setupTabs adds them.
        setupTabs(card.CardID,selectedTab);

        this.setTitle("CARD DETAILS");

        Log.d(this.logTag,"OnCreate done");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(this.logTag,"onStart");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display_card, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_card_refresh:
                refreshCardData();
                return true;
            case R.id.action_remove_card:
                DialogUtils.showTwoButtonDialog(this,"Remove Card",getString(R.string.dialog_remove_card_are_you_sure),"OK",(dialog, which) -> {onRemoveConfirmed(dialog,which);},"Cancel",(dialog, which) -> {dialog.dismiss();});
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // A refresh still running no longer reaches this screen.
        unregisterRefreshReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The progress dialog is dismissed here so it does not outlive the visible activity. A
        // later response calling dismissProgress finds null and does nothing.
        dismissProgress();
        super.onPause();
    }

    @Override
    public Card getCard() {
        return this.card;
    }

    public void openDateSettings() {
        try {
            Intent dateSettings = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
            startActivity(dateSettings);
        } catch(Exception ex) {
            ex.printStackTrace();
            // If startActivity fails, for example when nothing handles ACTION_DATE_SETTINGS, the
            // user gets a toast instead.
            runOnUiThread(() -> {
                showDateSettingsError();
            });
        }
    }

    @Override
    public ArrayList<CardItem> getQualifications() {
        if (this.coreData != null) {
            // This returns coreData's own list, not a copy.
            return this.coreData.qualifications;
        }
        else
            return new ArrayList<>();
    }

    @Override
    public CardDetails getCoreData() {
        // This may be null when mapping in bindCard failed.
        return this.coreData;
    }

    public List<Attachment> toDownloadItems(List<RPLDownloadFile> files) {
        List<Attachment> downloadItems = new ArrayList<>();
        // A null input gives an empty list. A new list is always returned.
        if (files != null) {
            downloadItems.addAll(files);
        }
        return downloadItems;
    }

    @Override
    public void showAttachments(List<RPLDownloadFile> items) {
        if(items == null) {
            DialogUtils.showToast(DisplayCardActivity.this, "No file attachments found.", true);
            return;
        }
        // An empty list is not null and has size 0, so it reaches the dialog branch with no
        // entries.
        if(items.size() == 1) {
            // Only one file to download so just pass its ID through to the download function
            downloadAttachment(items.get(0).fileid,items.get(0).filename);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Create an instance of the dialog fragment and show it
            this.fileDialog = new CertificatesDialogFragment();
            fileDialog.certificates = toDownloadItems(items);
            // The fields are set before the dialog is shown.
            fileDialog.context = DisplayCardActivity.this;
            fileDialog.show(fragmentManager, "dialog");
        }
    }
}
