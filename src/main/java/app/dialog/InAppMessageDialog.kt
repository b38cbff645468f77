/*
 * Shows one server-sent in-app message as a full-width dialog. onCreateView parses the
 * notification from the fragment arguments as JSON, stores it in currentNotification, and fills
 * the layout with the title, message and date, then either a QR code or a hero image, attachment
 * links and up to three action buttons. Each button carries its click action as JSON in its view
 * tag, and handleButtonClick decodes it to post a result to a web service, open a URL or start an
 * app screen. Clicks record statistics against the notification's requestId when there is one, and
 * every dismissal triggers a stats sync.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.rpl.skillswallet.activities.DashboardActivity
import android.rpl.skillswallet.activities.IAMListActivity
import android.rpl.skillswallet.global.AppLaunchActivity
import android.rpl.skillswallet.global.AppMain
import android.rpl.skillswallet.global.IAMAppEventType
import android.rpl.skillswallet.global.NotificationActionType
import android.rpl.skillswallet.models.ButtonNotificationClickAction
import android.rpl.skillswallet.models.InAppMessageAttachment
import android.rpl.skillswallet.models.ServerNotification
import android.rpl.skillswallet.services.IamManager
import android.rpl.skillswallet.webservices.FileDownloadResponse
import android.rpl.skillswallet.webservices.SendResultEmptyResponse
import android.rpl.skillswallet.webservices.WebServiceManager
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.cards.util.CardIntentUtils
import app.cards.util.DateUtils2
import app.cards.util.DialogUtils
import app.cards.util.FileOpener
import app.cards.util.Navigator
import app.contact.QrCodeEncoder
import app.storage.facade.CardUpdater
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.squareup.picasso.Picasso
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rpl.vircarda.R
import java.io.IOException
import kotlin.math.roundToInt

class InAppMessageDialog() : DialogFragment() {
    private val tag = "IAMPopup"
    /**
     * Caps how many entries of the button array are bound. It matches the three button views
     * looked up in bindActionButtons, and any further actions are ignored.
     */
    private val maxButtons = 3
    /**
     * Set in onCreateView before any binding. Click handlers read its requestId when the click
     * happens, and sendResultRequest dereferences it with !!, so it must be set before a button
     * can be clicked.
     */
    private var currentNotification: ServerNotification? = null
    /**
     * Holds the pending send-result request so onDestroy can dispose it. A second send_result
     * click replaces it with the newer request.
     */
    private var sendResultSubscription: Disposable? = null

    /**
     * Error path of the send-result Single. The user sees a generic toast, and the exception only
     * reaches the stack trace output.
     */
    private fun showErrorToast(e: Throwable) {
        e.printStackTrace()
        DialogUtils.showToast(context, "error!", true)
    }

    /**
     * Runs on the main thread. On HTTP success it shows the click action's own success message, or
     * a default when that is null, and closes the dialog. On failure the dialog stays open so the
     * user can choose again.
     */
    private fun handleSendResponse(sendResultResponse: SendResultEmptyResponse){
        if (sendResultResponse.isHTTPSuccess) {
            DialogUtils.showToast(context, sendResultResponse.clickAction.actionMessageSuccess ?: "Your selection has been successfully sent", true);
            dismiss()
        } else {
            DialogUtils.showToast(context, "It was not possible to send your request - please try again later", true);
        }
    }

    /**
     * Only message_list and open_message open the message list. A null appLaunchActivity or any
     * other value falls through to the dashboard.
     */
    private fun navigateToAppLaunch(clickAction: ButtonNotificationClickAction) {
        clickAction.appLaunchActivity?.let {
            when (it) {
                AppLaunchActivity.message_list, AppLaunchActivity.open_message ->  {
                    //  Navigate to message list page
                    startActivity(Intent(context, IAMListActivity::class.java))
                    return
                }
                else -> {}
            }
        }

        //   navigate to default dashboard activity
        startActivity(Intent(context, DashboardActivity::class.java))
    }

    /**
     * Without a URL the click does nothing and records no statistic. When clickAction.trusted is
     * true the URL opens at once. Otherwise a cancelable dialog shows the URL, and only Proceed
     * records the click and opens it, while Cancel does nothing.
     */
    private fun handleBrowserAction(clickAction: ButtonNotificationClickAction, requestId: String?){
        if (clickAction.url.isNullOrEmpty()) return

        if (clickAction.trusted) { // no confirmation dialog required since the URL is trusted
            navigateToButtonUrl(clickAction.url, requestId, clickAction.buttonLabel)
        } else {
            DialogUtils.showCancelableDialog(context,
                    "Navigate to URL", "You are about to open the following URL:\n${clickAction.url}.\n"
                    + "If you trust this site then click Proceed.",
                    "Proceed", {
                    _,_ ->
                navigateToButtonUrl(clickAction.url, requestId, clickAction.buttonLabel)
            }, "Cancel", DialogInterface.OnClickListener { _, _ -> }, true)
        }
    }

    /**
     * Returns early for an empty URL, because sendResultRequest calls replace on the URL.
     */
    private fun submitSendResult(clickAction: ButtonNotificationClickAction) {
            if (clickAction.url.isNullOrEmpty()) return

            // The request runs off the main thread, and the result comes back on the main thread
            // because handleSendResponse shows toasts and dismisses. An exception thrown by the
            // request goes to showErrorToast instead. Neither runs once the dialog is destroyed.
            sendResultSubscription = Single.fromCallable { sendResultRequest(clickAction) }
               .subscribeOn(Schedulers.io())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(this::handleSendResponse, this::showErrorToast)
    }

    /**
     * With no buttons, the close button layout is aligned to the end of its parent and the action
     * container stays hidden. Otherwise the views are filled in order, so two actions use only the
     * first two views.
     */
    private fun bindActionButtons(buttons: Array<ButtonNotificationClickAction>?, view: View) {
        if (buttons == null || buttons.size == 0) {
            val buttonLayout = view.findViewById<LinearLayout>(R.id.CloseButtonLayout)
            val layoutParams = buttonLayout.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            view.findViewById<LinearLayout>(R.id.CloseButtonLayout).layoutParams = layoutParams
            return
        }

        val container = view.findViewById<LinearLayout>(R.id.iam_action_buttons_container)
        container.visibility = View.VISIBLE

        val jsonMapper = Gson()

        val buttonViews = arrayOf(
            view.findViewById<TextView>(R.id.iam_btn_action_one),
            view.findViewById<TextView>(R.id.iam_btn_action_two),
            view.findViewById<TextView>(R.id.iam_btn_action_three))

        var charCount = 0

        //  Bind the buttons
        buttons.forEachIndexed { index, notificationClickAction ->
            if (index < maxButtons) {
                buttonViews[index].text = notificationClickAction.buttonLabel
                // The whole action is stored as JSON in the tag, so handleButtonClick can rebuild
                // it from the clicked view alone without an index lookup.
                buttonViews[index].tag = jsonMapper.toJson(notificationClickAction)
                buttonViews[index].setOnClickListener { handleButtonClick(it) }
                buttonViews[index].visibility = View.VISIBLE
                // This is overwritten on each pass, so after the loop it holds the label length of
                // the last bound button. For example, labels "Yes" and "Not now" leave 7.
                charCount = buttonViews.get(index).text.length
            }
        }

        //  Adjust the button layout to one, two or three columns -
        //  show each spacer only when the button after it is visible
        view.findViewById<TextView>(R.id.iam_spacer_one).visibility = view.findViewById<TextView>(R.id.iam_btn_action_two).visibility
        // Each spacer copies the visibility of the button after it. With two actions, spacer one
        // becomes visible and spacer two takes whatever visibility the third button view already
        // has.
        view.findViewById<TextView>(R.id.iam_spacer_two).visibility = view.findViewById<TextView>(R.id.iam_btn_action_three).visibility

        //  Hide the third spacer when the last button label is short
        if (charCount <= 20) {
            view.findViewById<TextView>(R.id.iam_spacer_three).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.iam_spacer_three).visibility = View.VISIBLE
        }
    }

    /**
     * A null array leaves the container untouched. Entries with a blank uri get no view from
     * createAttachmentView and are skipped, and the container is made visible for any non-null
     * array.
     */
    private fun bindAttachments(attachments: Array<InAppMessageAttachment>?, view: View) {
        if (attachments ==null) return

        //  Bind the attachments
        attachments.forEach { attachment ->
                val attView = createAttachmentView(attachment)
                if (attView != null) {
                    val container = view.findViewById<LinearLayout>(R.id.iam_attachments_container)
                    container.addView(attView)
                }
            }

        view.findViewById<LinearLayout>(R.id.iam_attachments_container).visibility = View.VISIBLE
    }

    /**
     * Picasso loads asynchronously and resizes the image to 1024 by 512 pixels. The hero container
     * is shown only on success. On error the offline image container is shown instead, so at most
     * one of them ends up visible.
     */
    private fun bindHeroImage(notification: ServerNotification, view: View) {
        if (notification?.richNotificationOptions?.heroImageURL != null) {
            Picasso.get()
                .load(notification.richNotificationOptions.heroImageURL)
                .resize(1024, 512)
                .into(view.findViewById<ImageView>(R.id.iam_hero_image),
                    object : com.squareup.picasso.Callback {
                        override fun onError(e: Exception?) {
                            view.findViewById<LinearLayout>(R.id.iam_offline_image_container).visibility = View.VISIBLE
                        }
                        override fun onSuccess() {
                            view.findViewById<LinearLayout>(R.id.iam_hero_image_container).visibility = View.VISIBLE
                        }
                    })
            }
    }

    private fun bindQrCode(notification: ServerNotification, view: View) {
        val size = 120
        // Density is rounded to a whole number before multiplying. For example, a density of 2.75
        // becomes 3, giving a 360 pixel code.
        val smallestDimension = size * resources.displayMetrics.density.roundToInt() // Convert Dp value to actual pixels
        // If encoding fails, a toast is shown and the QR container stays hidden.
        try {
            val qrCodeEncoder = QrCodeEncoder (
                notification.richNotificationOptions.qrCode,
                null,
                "TEXT_TYPE",
                BarcodeFormat.QR_CODE.toString(),
                smallestDimension)
            val bitmap = qrCodeEncoder.encodeAsBitmap()
            view.findViewById<ImageView>(R.id.iam_qr_code).setImageBitmap(bitmap)
            view.findViewById<LinearLayout>(R.id.iam_qr_code_container).visibility = View.VISIBLE
        } catch (ex: Exception){
            DialogUtils.showToast(context, "Failed to generate the app message QR code", true);
        }
    }

    private fun bindNotification(notification: ServerNotification, view: View) {
        //  Bind notification data
        view.findViewById<TextView>(R.id.iam_title).text = notification.title
        view.findViewById<TextView>(R.id.iam_message).text = notification.message
        // The timestamp is formatted with separate date and time patterns, and the result is
        // inserted into a string resource.
        view.findViewById<TextView>(R.id.iam_date_received).text = context?.getString(R.string.iam_date_received_value,
            DateUtils2.formatTimestamp(notification.timestamp, "dd/MM/yyyy", "HH:mm"))

        // A non-empty QR code takes precedence, and in that case the hero image is never
        // requested.
        if (!TextUtils.isEmpty(notification?.richNotificationOptions?.qrCode)) {
            bindQrCode(notification, view)
        } else bindHeroImage(notification, view)

        //  Add the attachment links
        bindAttachments(notification?.richNotificationOptions?.InAppMessageAttachments, view)

        //  Add the action buttons
        bindActionButtons(notification?.richNotificationOptions?.InAppMessageButtonActions, view)
    }

    /**
     * The statistic is recorded before the request starts, so it counts even when the download
     * later fails.
     */
    private fun downloadAttachmentFile(uri: String, requestId: String?, friendlyDisplayName: String) {
        try {
            if (requestId != null) {
                CardUpdater.NotificationDb.addIamStatDetailed(requestId, IAMAppEventType.AttachmentClick, friendlyDisplayName);
            }

            DialogUtils.showToast(context, "Downloading attachment...", false);
            // A new client is built for each download, and the request URL comes straight from the
            // attachment uri.
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(uri)
                .build();

            // enqueue returns at once, and the callbacks run later on an OkHttp thread, not the
            // main thread, so the failure toast and the file viewer are posted to the main thread.
            // The viewer is opened from the context the user tapped in, even if the dialog has
            // been closed by then.
            val viewerContext = context
            // Callbacks arrive on an OkHttp thread, and this handler moves the UI work onto the
            // main thread.
            val mainThread = Handler(Looper.getMainLooper())
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Uses the application instance rather than the fragment context, so the toast
                    // can still show after the dialog is gone.
                    mainThread.post { DialogUtils.showToast(AppMain.getInstance(), "Download failed. Please check your network connection.", false) }
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response both after the body is read and on the early return.
                    response.use { response ->
                        if (!response.isSuccessful) {
                            // Non-success status codes go through the same path as network errors,
                            // so the user sees the same toast.
                            onFailure(call, IOException("Unexpected response code $response"))
                            return
                        }

                        val downloadedFile = FileDownloadResponse()
                        downloadedFile.ContentType = response.header("content-type")
                        // The whole body is read into memory on the callback thread. It is then
                        // passed, together with the content-type header, to FileOpener on the main
                        // thread.
                        downloadedFile.FileDataBytes = response.body()?.bytes()

                        mainThread.post { FileOpener.openDownloadedFile(viewerContext, downloadedFile, friendlyDisplayName) }
                    }
                }
            })

        } catch (ex: Throwable){
            DialogUtils.showToast(context, "Download failed. Please check your network connection.", false);
        }
    }

    /**
     * Returns null for a blank uri, so no view is added. The icon marks entries with isAttachment
     * set to true as downloadable attachments and all others as web links.
     */
    private fun createAttachmentView(attachment: InAppMessageAttachment): TextView? {
        if (attachment.uri.isNullOrBlank()) return null

        //  Build the attachment TextView
        val attView = TextView(context).apply {
            id = CardIntentUtils.newViewId(this@InAppMessageDialog.view)
            setCompoundDrawablesWithIntrinsicBounds(if (attachment.isAttachment == true) R.drawable.iam_attachment else R.drawable.ic_language_24px, 0, 0, 0)
            compoundDrawablePadding = 15
            // Falls back to the raw uri when there is no display name.
            text = attachment.friendlyDisplayName ?: attachment.uri
            textSize = 16f
            isClickable = true
            setTextColor(ContextCompat.getColor(this@InAppMessageDialog.context!!, R.color.dialogButtonBlue))
            layoutParams = ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(0, 0, 0, 30)
        }

        //  Add a click handler for the Textview
        attView.setOnClickListener { view ->
            val requestId: String? = currentNotification?.requestId

            // With the trusted flag set, attachments are downloaded and other links are opened.
            // Without it, a confirmation dialog is shown, and Proceed always goes through
            // navigateToLink, whatever isAttachment is.
            if (attachment.trusted) { //  no confirmation dialog required since the URL is trusted
                if (attachment.isAttachment == true) downloadAttachmentFile(attachment.uri, requestId, attachment.friendlyDisplayName)
                else navigateToLink(attachment.uri, requestId, attachment.friendlyDisplayName)
            } else {
                DialogUtils.showCancelableDialog(context,
                    "Navigate to URL", "You are about to open the following URL:\n${attachment.uri}\n"
                        + "If you trust this site then click Proceed.",
                    "Proceed", {
                            _, _->  navigateToLink(attachment.uri, requestId, attachment.friendlyDisplayName)
                    }, "Cancel", DialogInterface.OnClickListener { _, _ -> }, true)
            }
        }

        return attView
    }

    /**
     * Records the same AttachmentClick event type that downloads use. Any exception thrown while
     * recording or opening ends in a toast.
     */
    private fun navigateToLink(uri: String, requestId: String?, friendlyDisplayName: String){
        try {
            if (requestId != null) CardUpdater.NotificationDb.addIamStatDetailed(requestId, IAMAppEventType.AttachmentClick, friendlyDisplayName);
            Navigator.openUrl(context, uri);
        } catch (ex: Throwable){
            DialogUtils.showToast(context, "Failed to navigate to link. Please check your network connection.", false);
        }
    }

    /**
     * Records a ButtonClick under the button label before opening the URL. It is reached either
     * directly or from the Proceed button of the confirmation dialog.
     */
    private fun navigateToButtonUrl(url: String, requestId: String?, buttonLabel: String){
        if (requestId != null) CardUpdater.NotificationDb.addIamStatDetailed(requestId, IAMAppEventType.ButtonClick, buttonLabel);
        Navigator.openUrl(context, url);
    }

    @SuppressLint("CheckResult")
    private fun handleButtonClick(view: View?) {
        val jsonMapper = Gson()
        // The tag holds the JSON written in bindActionButtons. A view without a tag turns into the
        // text "null", and Gson parses that to null, so no action runs.
        val clickAction = jsonMapper.fromJson(view?.tag.toString(), ButtonNotificationClickAction::class.java)
        val reqId = currentNotification?.requestId

        if (clickAction!=null) {
            // send_result and app record the click and show a toast right away. browser records
            // the click only when the URL is actually opened, and any other action type does
            // nothing.
            when(clickAction.actionType) {
                NotificationActionType.send_result -> {
                    if (reqId != null) CardUpdater.NotificationDb.addIamStatDetailed(reqId, IAMAppEventType.ButtonClick, clickAction.buttonLabel);
                    DialogUtils.showToast(AppMain.getInstance(), clickAction?.buttonLabel + " button successfully clicked", false)

                    //  Send the result to the web service
                    submitSendResult(clickAction)
                }
                NotificationActionType.browser -> {
                    handleBrowserAction(clickAction, reqId)
                }
                NotificationActionType.app -> {
                    if (reqId != null) CardUpdater.NotificationDb.addIamStatDetailed(reqId, IAMAppEventType.ButtonClick, clickAction.buttonLabel)
                    DialogUtils.showToast(AppMain.getInstance(), clickAction?.buttonLabel + " button successfully clicked", false)
                    navigateToAppLaunch(clickAction)
                }
                else -> {}
            }
        }
    }

    /**
     * Runs on an io thread. The {scheme-member-number} placeholder is replaced with the
     * notification's member number, or with an empty string when that is null. The action is
     * attached to the response so handleSendResponse can read its success message.
     */
    private fun sendResultRequest(clickAction: ButtonNotificationClickAction) : SendResultEmptyResponse {
        var url = clickAction.url
        url = url.replace("{scheme-member-number}", currentNotification!!.schemeMemberNumber ?: "")
        val sendResult = WebServiceManager.sendResult(context, url)
        sendResult.clickAction = clickAction
        return sendResult
    }

    /**
     * The dialog window exists by onStart, so this is where it is widened to full width with a
     * wrapped height.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT )
    }

    /**
     * Disposing here stops handleSendResponse and showErrorToast from running against a destroyed
     * fragment.
     */
    override fun onDestroy() {
        sendResultSubscription?.dispose()
        super.onDestroy()
    }

    /**
     * Runs however the dialog closes, whether by the close button, a successful send or otherwise,
     * so statistics recorded while it was open are synced.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        IamManager.statsSync.syncStats()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        // Missing arguments, or JSON that parses to null, return no view, and then nothing is
        // bound.
        if (arguments == null) {
            return null
        }

        val jsonMapper = Gson()
        val notification = jsonMapper.fromJson(arguments!!["ARGS_SERVER_NOTIFICATION_JSON"]?.toString(), ServerNotification::class.java)
        if (notification != null) {
            currentNotification = notification
            val view = inflater.inflate(R.layout.dialog_iam, container)
            (view.findViewById<TextView>(R.id.iam_btn_close)).setOnClickListener { dismiss() }
            // The close listener is attached before binding, so the dialog can be closed even if
            // no action buttons are bound.
            bindNotification(notification, view)
            return view
        }
        return null
    }

    override fun getTheme(): Int {
        return R.style.Theme_IAMDialog
    }

    companion object
}
