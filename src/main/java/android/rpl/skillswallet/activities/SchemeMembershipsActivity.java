package android.rpl.skillswallet.activities;

import app.webservice.ResultStatus;
import app.ui.adapters.SchemeMembershipAdapter;
import app.error.StorageException;
import app.cards.util.DialogUtils;
import app.cards.util.EnvUtils;
import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;
import app.storage.facade.CardUpdater;
import app.core.cards.listeners.RefreshListener;
import app.core.cards.listeners.SchemeRefreshHandler;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.rpl.skillswallet.customcontrols.RecyclerViewEmptySupport;
import android.rpl.skillswallet.global.SchemeState;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeMembership;
import android.rpl.skillswallet.services.RenderResourceDownloader;
import android.rpl.skillswallet.webservices.GetSchemeInfoRequest;
import android.rpl.skillswallet.webservices.GetSchemeInfoResponse;
import android.rpl.skillswallet.webservices.WebServiceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.raygun.raygun4android.RaygunClient;

import java.util.Collections;
import java.util.List;

import rpl.vircarda.R;

import timber.log.Timber;

/**
 * Displays the list of scheme membership cards held in the storage database.
 */
public class SchemeMembershipsActivity extends AppCompatActivity implements RefreshListener, SchemeRefreshHandler
{
    private String logTag = "SchemeMemAct";

    RecyclerViewEmptySupport schemeList;
    LinearLayoutManager layoutManager;
    SchemeMembershipAdapter adapter;

    /**
     * Creates the adapter used in the recycler view.
     */
    private SchemeMembershipAdapter createAdapter()
    {
        // in case the user has had the scheme deleted remotely, then remove any that are marked as revoked
        SchemeHelper.deleteRevokedSchemes();

        // Revoked schemes are deleted before loading, so they never appear in the list.
        List<SchemeMembership> schemeList = loadSchemeMemberships();

        return new SchemeMembershipAdapter(SchemeMembershipsActivity.this, schemeList, this);
    }

    // handles error thrown while recycler view was being built
    private void onLoadError(Throwable throwable)
    {
        // show the error to the user
        DialogUtils.showToast(this,"Error loading scheme membership list", true);
    }

    // called once recycler view is built and ready to be shown
    private void showAdapter(SchemeMembershipAdapter adapter)
    {
        // updateSchemeList dereferences this field, so refresh results expect showAdapter to have
        // run first.
        this.adapter = adapter;

        final TextView emptyView = findViewById(R.id.empty_scheme_membership_list);
        emptyView.setText("You do not currently have any memberships");
        schemeList.setEmptyView(emptyView);

        schemeList.setAdapter(this.adapter);
    }

    /**
     * Loads all the scheme memberships from the database.
     */
    private List<SchemeMembership> loadSchemeMemberships()
    {
        // Collections.sort below sorts this list in place, so it must be mutable. A null scheme
        // name would throw in the comparator.
        List<SchemeMembership> schemeList = CardUpdater.SchemeEnrolmentDb.getSchemeMemberships();

        // sort the list by scheme name, ignoring case
        Collections.sort(schemeList, (lhs, rhs) ->
                lhs.getSchemeName().toLowerCase().compareTo(rhs.getSchemeName().toLowerCase()));

        return schemeList;
    }

    /**
     * Updates and sorts the scheme membership list after a scheme refresh has completed.
     * @param schemeRefreshedSuccessfully is true if the list was updated successfully, otherwise false.
     */
    private void updateSchemeList(boolean schemeRefreshedSuccessfully)
    {
        if (!schemeRefreshedSuccessfully)
        {
            DialogUtils.showToast(this,"Refresh is not currently available - please try again later.", true);
        }

        // Reloaded even on failure, so the list always reflects what the database now holds.
        adapter.setMemberships(loadSchemeMemberships());
    }

    //
    // call back handlers for scheme refresh calls, called once the refresh call has received a response
    //

    private void onSchemeInfoRefreshed(String tag, String requestId, Object response, ResultStatus status, Object requestObject, String errorMessage)
    {
        // Uses the tag captured in refreshScheme; the callback's own tag is dropped.
        handleSchemeInfoResponse(response, status, requestObject, tag);
    }

    private void onRefreshAvailable(boolean success)
    {
        updateSchemeList(success);
    }

    //
    // process responses to scheme refresh calls
    //

    private void handleSchemeInfoResponse(Object response, ResultStatus status, Object requestObject, String tag)
    {
        // the activity may have been closed before the response arrived
        if (!EnvUtils.isActivityAlive(this))
        {
            return;
        }

        // name of the webservice response, used in error reports
        String selectedClassName = GetSchemeInfoResponse.class.getName();

        // now process response based on status
        switch (status)
        {
            case SUCCESS:
                try
                {
                    final GetSchemeInfoResponse schemeInfoResponse = (GetSchemeInfoResponse)response;
                    final GetSchemeInfoRequest schemeInfoRequest = (GetSchemeInfoRequest)requestObject;
                    processSchemeInfo(schemeInfoResponse, schemeInfoRequest, tag);
                    break;
                }
                catch (StorageException ex)
                {
                    // scheme has been revoked
                    updateSchemeList(false);
                    break;
                }
                catch (Exception e)
                {
                    // report handled exception
                    RaygunClient.send(new Throwable("Unexpected exception handling webservice response for [" + selectedClassName + "]"));
                    updateSchemeList(false);
                    break;
                }
            case UNAUTHORISED:
                // navigate to the login screen allowing the user to re-establish a logged in session
                Navigator.openLogin(this,true);
                break;
            case OFFLINE:
                // Treated as success: the list is reloaded without the "not available" toast.
                updateSchemeList(true);
                break;
            // Covers FAILED and any other status.
            default:
                try
                {
                    // report unexpected response code
                    RaygunClient.send(new Throwable("Failed response code received for webservice call " + selectedClassName));

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                updateSchemeList(false);
                break;
        }
    }

    @Override
    public void onSchemeRefreshed(boolean schemeRefreshSuccess)
    {
        // the activity may have been closed before the refresh completed
        if (!EnvUtils.isActivityAlive(this))
        {
            return;
        }

        // Call on refresh complete handler on main thread, flag whether the scheme was updated successfully or not
        runOnUiThread(() -> onRefreshAvailable(schemeRefreshSuccess));
    }

    /**
     * A failed response or a failed save reloads the list with a toast. Only a saved, non-revoked
     * scheme goes on to the render resource download, with this activity passed in.
     */
    private void processSchemeInfo(GetSchemeInfoResponse response, GetSchemeInfoRequest request, String tag) throws StorageException
    {
        if (!response.success)
        {
            Timber.tag(logTag).d("Scheme config request failed");
            updateSchemeList(false);
            return;
        }

        try
        {
            Timber.tag(logTag).d("Updating scheme config in db...");

            // abort if the scheme has been removed from the device or has been revoked
            Scheme schemeInfo = SchemeHelper.addOrUpdateScheme(response.schemeInfo);
            // Both the null and the revoked outcome land in the catch below, so no download starts
            // for them.
            if (schemeInfo == null)
            {
                throw new Exception("Scheme has been removed from device.");
            }
            else if (schemeInfo.schemeState == SchemeState.REVOKED)
            {
                // abort attempt to download render resources if the scheme has been marked revoked
                throw new StorageException("Scheme has been revoked.");
            }
        }
        catch (Exception ex)
        {
            RaygunClient.send(new Throwable("Exception when updating a scheme following a user initiated scheme refresh."));
            updateSchemeList(false);
            ex.printStackTrace();
            return;
        }

        new RenderResourceDownloader(tag, this)
                .download(this);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheme_memberships);

        schemeList = findViewById(R.id.recyclerview_scheme_memberships);
        // Declares that adapter changes don't change the RecyclerView's own size.
        schemeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        schemeList.setLayoutManager(layoutManager);

        // create the adapter asynchronously so that the UI stays responsive while it is built
        io.reactivex.Single.fromCallable(this::createAdapter)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(this::showAdapter, this::onLoadError);
    }

    /**
     * Initiates a refresh of member scheme config data.
     */
    @Override
    public void refreshScheme(String schemeId, String tag)
    {
        // The OFFLINE branch in handleSchemeInfoResponse covers connectivity lost after this
        // check.
        if (!EnvUtils.isNetworkConnected(this))
        {
            DialogUtils.showToast(this,"Device is currently offline", true);
        }
        else
        {
            Timber.tag(logTag).d("Refresh scheme config [%s] first...", schemeId);

            WebServiceManager.getSchemeInfo("GetSchemeInfo", (requestId, response, status, requestObject, errorMessage) ->
                    onSchemeInfoRefreshed(tag, requestId, response, status, requestObject, errorMessage), schemeId);
        }
    }

}
