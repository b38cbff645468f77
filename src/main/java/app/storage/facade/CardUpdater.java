/*
 * Wraps the app's SQLCipher database access in static methods, grouped into nested classes by
 * table: notifications and their stats, the account, cards and applets, unenrol requests, settings
 * flags, swipes, schemes, scheme enrolments and render images. A typical method takes a handle
 * from DatabaseManager.getInstance().openDatabase(), builds a DAO on it, makes one call and then
 * calls closeDatabase(), usually inside a finally block so the open and close stay paired even
 * when the DAO throws. Several methods chain such sessions. For example, updateCardApplets parses,
 * clears old applets, inserts new ones and saves the card, each in its own session, and
 * addNotification checks for a duplicate and for the referenced scheme before inserting. Write
 * paths mostly wrap failures in ConfigException, while many reads let DAO exceptions through or
 * return null. The two cursor methods instead open a separate readable database through
 * HceDatabaseHelper and run raw SQL.
 */
package app.storage.facade;

import app.error.AuthException;
import app.error.ConfigException;
import app.cards.parser.CardDataParser;
import app.db.dao.AccountRepository;
import app.db.dao.AppletDao;
import app.db.dao.CardDao;
import app.db.dao.CardRenderImageRepository;
import app.db.dao.IamRepository;
import app.db.dao.SchemeEnrolmentRepo;
import app.db.dao.SchemeRepo;
import app.db.dao.SettingsDao;
import app.db.dao.SwipeRepo;
import app.database.DatabaseManager;
import app.database.HceDatabaseHelper;
import app.cards.util.DialogUtils;

import android.content.Context;
import android.database.Cursor;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.global.AppPreferences;
import android.rpl.skillswallet.global.ApiEndpoint;
import android.rpl.skillswallet.global.CardStatus;
import android.rpl.skillswallet.global.IAMAppEventType;
import android.rpl.skillswallet.global.LogoType;
import android.rpl.skillswallet.global.PrefKey;
import android.rpl.skillswallet.global.SchemeState;
import android.rpl.skillswallet.models.Applet;
import android.rpl.skillswallet.models.Card;
import android.rpl.skillswallet.models.IAMStat;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.models.RenderResourceImage;
import android.rpl.skillswallet.models.Scheme;
import android.rpl.skillswallet.models.SchemeAccountMembership;
import android.rpl.skillswallet.models.SchemeEnrolmentInfo;
import android.rpl.skillswallet.models.SchemeInfo;
import android.rpl.skillswallet.models.SchemeMembership;
import android.rpl.skillswallet.models.SchemeMembershipInfo;
import android.rpl.skillswallet.models.ServerNotification;
import android.rpl.skillswallet.models.Swipe;
import android.rpl.skillswallet.services.Loader;
import android.rpl.skillswallet.webservices.CardToUnEnrol;
import android.rpl.skillswallet.webservices.enumCardUnenrolReason;
import android.text.TextUtils;
import android.util.Log;

import com.raygun.raygun4android.RaygunClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

import uk.co.referencepoint.android.smartcard.sdk.common.response.CardDataResponse;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderImage;
import uk.co.referencepoint.android.smartcard.sdk.render.transform.models.CardRenderItem;

/**
 * Holds only static members; its one direct method, updateCardApplets, drives the nested table
 * classes below in sequence.
 */
public class CardUpdater {

    /**
     * Replaces a card's stored applets with those parsed from fresh card data, and saves the
     * card's read token and last-updated time. Returns true only when parsing, deleting, inserting
     * and updating all finish; any exception is logged through AppMain and turns into false. The
     * Card fields are set in memory before the writes, so after a false result the caller's object
     * already holds the new token and timestamp even if the stored row does not.
     */
    public static boolean updateCardApplets(Card card, CardDataResponse cardData, String cardReadToken, long cardDataLastUpdatedMilliSecs) {
        try {
            card.CardReadToken = cardReadToken;
            // Parsing runs before anything is deleted, so malformed card data throws here and
            // leaves the previously stored applets in place.
            List<Applet> applets = CardDataParser.parseApplets(cardData, card.CardID);
            card.cardDataLastUpdatedMilliSecs = cardDataLastUpdatedMilliSecs;
            // Old applets for this CardID are removed before the new list goes in; swapping these
            // two calls would delete the rows just added. Delete and insert use separate sessions,
            // so if addApplets then fails, the card is left without applets until a later update
            // succeeds.
            CardUpdateDb.deleteCardUpdates(card.CardID);
            CardDb.addApplets(applets, card.CardID);
            // Persists the CardReadToken and cardDataLastUpdatedMilliSecs assigned above;
            // CardDb.updateCard returns quietly for a null card.
            CardDb.updateCard(card);

            return true;
        } catch (Exception ex) {
            AppMain.getInstance().logError("Error updating card applets", ex);
        }
        return false;
    }

    // ##############################################################################
    // ### 1. NOTIFICATIONS DB
    // ###
    // ##############################################################################

    public static class NotificationDb {

        /**
         * Stores a server notification at most once per request ID and links it to a local scheme
         * when it names one that still exists. Null input and request IDs already stored return
         * without writing. Failures in the scheme lookup are wrapped in ConfigException. The row
         * insert, its Delivered stat and the delta-token update all happen in insertNotification.
         */
        public static void addNotification(ServerNotification messageObject) throws ConfigException {
            // If message is null, just return.
            if (messageObject == null) {
                return;
            }

            // If message is already in the db, just return.
            boolean existsInDb = notificationExists(messageObject.getRequestId());
            // notificationExists has already opened and closed its own session. A duplicate
            // request ID stops here, so a redelivered notification gets no second row and no
            // second Delivered stat.
            if (existsInDb) {
                return;
            }

            // For a non-null message, check the DB to ensure that the scheme in the message is still valid
            // (i.e. it hasn't been revoked)
          
            // For valid messages, use the scheme ID, otherwise null
            Integer intSchemeId = null;

            // If a scheme is specified, grab the scheme ID
            if ((messageObject.getNotificationLogoType() == LogoType.scheme) && (!TextUtils.isEmpty(messageObject.getGlobalSchemeId()))) {
                // The lookup runs only when the logo type is scheme and a global scheme ID is
                // present; any other message keeps intSchemeId null and is inserted unchanged.
                try {
                    // Check if the scheme is in the db.
                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    SchemeRepo schemeDao = new SchemeRepo(db);
                    Scheme scheme = schemeDao.getSchemeByGlobalId(messageObject.getGlobalSchemeId());

                    // If the scheme (referenced on the notification) is not in the db, the message is stored as a system message.
                    if (scheme == null) {
                        // The message object is changed in place, so the caller's instance also
                        // ends up with a system logo type and a null global scheme ID, and the
                        // stored row carries no scheme link.
                        Log.d("NotiRepo", "Unable to find a db scheme imatching the notification scheme. Scheme has possibly been revoked?");
                        
                        // Change the iam type to system.
                        messageObject.setNotificationLogoType(LogoType.system);
                        messageObject.setGlobalSchemeId(null);
                    } else {
                        // The local primary key, not the global ID, is what insertNotification
                        // receives as the scheme link.
                        intSchemeId = scheme.schemeID;
                    }
                } catch (Exception ex) {
                    // Any lookup failure aborts the whole add, so a notification whose scheme
                    // could not be checked is never inserted.
                    throw new ConfigException("Exception when getting a scheme from the db for a notification.", ex);
                } finally {
                    DatabaseManager.getInstance().closeDatabase();
                }
            }


            // Runs after the lookup session has closed in the finally above; insertNotification
            // opens its own session.
            insertNotification(messageObject, intSchemeId);
        }


        /**
         * Writes the notification row and a Delivered IAMStat for its request ID, then advances
         * the stored IAM delta token, all within one session. Any failure is printed and rethrown
         * as ConfigException. No transaction is opened here, so writes made before the failing
         * step stay in place.
         */
        private static void insertNotification(ServerNotification messageObject, Integer schemeId) throws ConfigException {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.insertNotification(messageObject, schemeId);
                // Also record a Delivered IAMStat for the message.
                iamDao.addIamStat(messageObject.getRequestId(), IAMAppEventType.Delivered);

                // Only store the message timestamp if it is later than the stored one.
                Long lastTimestamp = AppPreferences.getIamDeltaToken();
                // Keeps the delta token from moving backwards. With a stored token of 1000, a
                // message stamped 900 leaves it at 1000 and one stamped 1200 moves it to 1200. An
                // absent token is always replaced.
                if (lastTimestamp == null || messageObject.getTimestamp() > lastTimestamp) {
                    AppPreferences.setIamDeltaToken(messageObject.getTimestamp());
                }
            } catch (Exception ext) {
                ext.printStackTrace();
                throw new ConfigException("Exception when adding a IAM or an IAMStat to the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * Same as addIamStatDetailed with a null action link.
         */
        public static void addIamStat(String requestId, IAMAppEventType appEvent) throws ConfigException {
            addIamStatDetailed(requestId, appEvent, null);
        }

        /**
         * Records one IAMStat row for a request ID, an event type and an optional action link. A
         * null request ID returns without writing or throwing. Database failures are printed and
         * rethrown as ConfigException.
         */
        public static void addIamStatDetailed(String requestId, IAMAppEventType appEvent, String actionLink) throws ConfigException {
            // Don't attempt to create a stat if there's no request ID!
            if (requestId == null) {
                return;
            }

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.insertIamStat(requestId, appEvent, actionLink);
            } catch (Exception ext) {
                ext.printStackTrace();
                throw new ConfigException("Exception when adding an IAMStat to the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * The count comes straight from countNotifications; any exception from the DAO reaches the
         * caller unwrapped rather than as ConfigException.
         */
        public static long getNotificationCount() {
            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            long dbVal = iamDao.countNotifications();

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Calls deleteAllNotifications, which takes no filter, unlike hardDeleteMessages; failures
         * become ConfigException.
         */
        public static void deleteNotifications() throws ConfigException {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.deleteAllNotifications();
            } catch (Exception ext) {
                throw new ConfigException("Unexpected exception when deleting a notification from the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * A null list returns before any session is opened; an empty list is still passed through
         * to the DAO.
         */
        public static void deleteIamStats(List<IAMStat> iamStats) {
            // Don't attempt to delete if there's no stats to delete!
            if (iamStats == null) {
                return;
            }

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());
            
            iamDao.deleteIamStats(iamStats);
            DatabaseManager.getInstance().closeDatabase();
        }


        /**
         * Calls deleteDeletedNotifications, a different DAO call from the deleteAllNotifications
         * used by deleteNotifications; failures become ConfigException.
         */
        public static void hardDeleteMessages() throws ConfigException {

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.deleteDeletedNotifications();
            } catch (Exception ext) {
                throw new ConfigException("Unexpected exception when hard deleting a message from the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Looks up by server request ID; addNotification uses this to skip duplicates before
         * inserting.
         */
        public static boolean notificationExists(String serverNotificationUid) {

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            boolean dbVal = iamDao.hasNotification(serverNotificationUid);

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Returns whatever list getNotifications builds; DAO exceptions reach the caller
         * unwrapped.
         */
        public static List<ServerNotification> getNotifications() {

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            List<ServerNotification> dbVal = iamDao.getNotifications();

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Returns stored IAMStat rows, including the Delivered stats written by insertNotification
         * and those from addIamStatDetailed.
         */
        public static List<IAMStat> getIamStats() {

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            List<IAMStat> dbVal = iamDao.getIamStats();

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Returns the DAO's latest notification, which may be null when none is stored, as decided
         * by IamRepository.
         */
        public static ServerNotification getLatestNotification() {

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            ServerNotification dbVal = iamDao.getLatestNotification();

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Acts on a single notification by its local ID through markNotificationDeleted.
         * undoMessageDelete and hardDeleteMessages make their own separate DAO calls afterwards.
         */
        public static void softDeleteMessage(long iamId) throws ConfigException {

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.markNotificationDeleted(iamId);
            } catch (Exception ext) {
                throw new ConfigException("Unexpected exception when soft deleting a message from the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Failures here are not thrown. They are sent to Raygun and the method returns normally,
         * so callers cannot tell whether the message was marked as read.
         */
        public static void markMessageAsRead(long iamId) {

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.markNotificationRead(iamId);
            } catch (Exception ext) {
                // Exception. Report and carry on.
                RaygunClient.send(new Throwable("Exception thrown when marking a message as read."));
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Counts through countUnreadNotifications; DAO exceptions propagate unwrapped.
         */
        public static long getUnreadNotificationCount() {

            IamRepository iamDao = new IamRepository(DatabaseManager.getInstance().openDatabase());

            long unreadCount = iamDao.countUnreadNotifications();

            DatabaseManager.getInstance().closeDatabase();
            return unreadCount;
        }


        /**
         * Calls undeleteAllNotifications, which takes no ID, so it is not limited to one message;
         * failures become ConfigException.
         */
        public static void undoMessageDelete() throws ConfigException {

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                IamRepository iamDao = new IamRepository(db);

                iamDao.undeleteAllNotifications();
            } catch (Exception ext) {
                throw new ConfigException("Unexpected exception when undo'ing a message delete from the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }



    // ##############################################################################
    // ### 2. ACCOUNT TABLE DB
    // ###
    // ##############################################################################

    public static class RplAccountDb {

        /**
         * Returns the application ID held by the account repository, or null after any failure. A
         * SQLException and any other exception get different dialog titles. No dialog appears when
         * context is null, so background callers see only the null result.
         */
        public static String getAccountKey(Context context) {


            AccountRepository accountDao = new AccountRepository(DatabaseManager.getInstance().openDatabase());

            try {
                return accountDao.getApplicationId();

            } catch (SQLException ex) {
                if (context != null) {
                    DialogUtils.showMessageDialog(context, "Database Error", "Unable to add account to the database.");
                }
            }
            catch(Exception ex) {
                if (context != null) {
                    DialogUtils.showMessageDialog(context, "General Error", "Unable to add account to the database.");
                }
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            return null;

        }


        /**
         * Saves an account only when none is stored yet, and returns the result of saveAccount. If
         * an account exists, an AuthException naming both account numbers and emails is thrown,
         * and the finally still closes this method's session.
         */
        public static boolean addAccountIfNone(RPLAccount rplAccount, SchemeAccountMembership schemeAccountMembership) throws AuthException {

            AccountRepository accountDao = new AccountRepository(DatabaseManager.getInstance().openDatabase());

            try {
                // If an existing RPL account has already been added to this device, throw an exception to prevent a change to an existing RPL account.
                RPLAccount existingAccount = getAccount();
                // getAccount just opened and closed a second session while this method's own
                // session stayed open. saveAccount is only reached when that lookup gave null, so
                // this method never replaces an existing account.
                if (existingAccount != null) {
                    throw new AuthException(String.format("Attempt to add RPL account [number:%d, email:%s] was denied because an RPL account [number:%d, email:%s] already exists on this device.", rplAccount.AccountNumber, rplAccount.EmailAddress, existingAccount.AccountNumber, existingAccount.EmailAddress));
                }

                // The boolean comes from saveAccount unchanged; this method does not inspect it.
                boolean isNewAccount = accountDao.saveAccount(rplAccount, schemeAccountMembership);

                return isNewAccount;
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Calls clearAccounts; exceptions propagate unwrapped, and the close only runs after a
         * successful clear.
         */
        public static void deleteAccount() {

            new AccountRepository(DatabaseManager.getInstance().openDatabase()).clearAccounts();
         
            DatabaseManager.getInstance().closeDatabase();
        }


        /**
         * addAccountIfNone treats a null result from this method as meaning no account is stored.
         */
        public static RPLAccount getAccount() {

            RPLAccount rplAcc = new AccountRepository(DatabaseManager.getInstance().openDatabase()).getAccount();
          
            DatabaseManager.getInstance().closeDatabase();

            return rplAcc;
        }


        /**
         * Reads the refresh token kept by the account repository.
         */
        public static String getAccountToken() {
            String accountToken = new AccountRepository(DatabaseManager.getInstance().openDatabase()).getRefreshToken();
            DatabaseManager.getInstance().closeDatabase();
            return accountToken;
        }


        /**
         * Overwrites the stored refresh token with the given value, which may be null, as passed
         * through to the DAO.
         */
        public static void setAccountToken(String accountToken) {

            new AccountRepository(DatabaseManager.getInstance().openDatabase()).setRefreshToken(accountToken);

            DatabaseManager.getInstance().closeDatabase();
        }


        /**
         * Changes only the contact fields. Any failure, checked or unchecked, is wrapped in
         * ConfigException.
         */
        public static void updateAccount(String email, String mobileCountryCode, String mobileNumber) throws ConfigException {

            try {
                new AccountRepository(DatabaseManager.getInstance().openDatabase()).updateContact(email, mobileCountryCode, mobileNumber);
            } catch (Exception ext) {
                // Throw a ConfigException to pass the DB exception to a higher level.
                throw new ConfigException("Updating RPLAccount table failed.", ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    // ##############################################################################
    // ### 3. CARDS DB
    // ###
    // ##############################################################################

    public static class CardDb {

        /**
         * Uses countActiveCards, so the count covers a different set from getInactiveCards.
         */
        public static long getCardCount() {
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());


            long cardCount = cardRepo.countActiveCards();
            DatabaseManager.getInstance().closeDatabase();


            return cardCount;
        }




        /**
         * Inserts a card row and then its applets, and returns the new card ID. A null or empty
         * serial number is rejected before any session opens. The two writes use separate
         * sessions, so if applet insertion fails, the card row written first stays in the table
         * while the caller gets a ConfigException.
         */
        public static long addCard(String cardSerialNumber, int schemeID, List<Applet> applets,
                             byte[] cardRenderFront, byte[] cardRenderBack, byte[] cardRenderAbstract, Date cardExpiryDate,
                             Date cardCancelledDate, String cardReadToken, String fullName, String cardDataJSON,
                             String cardDataJSONSignature, long cardDataLastUpdatedMilliSecs) throws ConfigException {

            if (cardSerialNumber == null || cardSerialNumber.length() == 0)
                throw new ConfigException("Card added failed. Serial number null or blank.", null);

            long cardID;

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                CardDao cardDao = new CardDao(db);
                // cardID is only assigned when insertCard returns. The catch always throws, which
                // is what lets the compiler accept its use after the try.
                cardID = cardDao.insertCard(cardSerialNumber, schemeID, cardRenderFront, cardRenderBack, cardRenderAbstract, cardExpiryDate,
                        cardCancelledDate, cardReadToken, fullName, cardDataJSON, cardDataJSONSignature, cardDataLastUpdatedMilliSecs);
            } catch (Exception ext) {
                throw new ConfigException("Adding a new card to the db failed.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            try {
                // addApplets stamps each applet with this new cardID, so the applets passed in do
                // not need to carry it yet.
                addApplets(applets, cardID);
            } catch (Exception ext) {
                throw new ConfigException("Adding a new card to the db failed.", ext);
            }

            return cardID;
        }

        // Add the list of applets for the specified card.
        public static void addApplets(List<Applet> applets, long cardID) throws ConfigException {

            try {

                // Inserts applets one at a time with no rollback: if the third insert fails, the
                // first two remain stored and the error becomes ConfigException. A null list
                // throws inside the try and is reported the same way. Each applet object's CardID
                // field is overwritten, so the caller's list is changed.
                AppletDao appletDao = new AppletDao(DatabaseManager.getInstance().openDatabase());

                for (Applet applet : applets) {
                    // Set the applet cardID value for all applets, before adding them to the db.
                    applet.CardID = cardID;
                    appletDao.insertApplet(applet);
                }

            } catch (Exception e) {
                throw new ConfigException("Error adding card applets to the db", e);

            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Deletes by local card ID through CardDao.deleteCard; failures become ConfigException.
         */
        public static void deleteCard(long cardID) throws ConfigException {

            try {

                CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

                cardRepo.deleteCard(cardID);

            } catch (Exception e) {
                throw new ConfigException("Unexpected exception when deleting a card from the db.", e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Queries hasCardWithSerial directly; unlike getCard, a null or empty serial is not
         * rejected before the query.
         */
        public static boolean cardExists(String cardSerialNumber) {

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            boolean dbExists = cardRepo.hasCardWithSerial(cardSerialNumber);

            DatabaseManager.getInstance().closeDatabase();

            return dbExists;
        }


        // Retrieve the card with the specified serial number from the db.
        // If no serial number is given, return null.
        public static Card getCard(String cardSerialNumber, boolean showRender, boolean showJSON, boolean activeOnly) {

            // An empty or null serial returns null without opening a session.
            if (cardSerialNumber == null || cardSerialNumber.length() == 0) {
                return null;
            }

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            // showRender, showJSON and activeOnly are passed to getCardBySerial unchanged.
            Card card = cardRepo.getCardBySerial(cardSerialNumber, showRender, showJSON, activeOnly);

            DatabaseManager.getInstance().closeDatabase();

            return card;
        }


        /**
         * Makes the same DAO call as getPhysicalCardsForScheme, but passes null for the scheme
         * argument.
         */
        public static ArrayList<Card> getCards(boolean getLogo) {

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            ArrayList<Card> physicalCards = cardRepo.getActiveCards(getLogo, null);

            DatabaseManager.getInstance().closeDatabase();

            return physicalCards;
        }

        // Get all of the physical cards for the specified scheme.

        public static ArrayList<Card> getPhysicalCardsForScheme(boolean getLogo, long schemeId) {

            // Passes the scheme ID where getCards passes null.
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            ArrayList<Card> physicalCards = cardRepo.getActiveCards(getLogo, schemeId);

            DatabaseManager.getInstance().closeDatabase();

            return physicalCards;
        }


        /**
         * Uses getCardsByScheme rather than the getActiveCards call behind
         * getPhysicalCardsForScheme.
         */
        public static ArrayList<Card> getCardsForScheme(long schemeID) {

            ArrayList<Card> cards = null;

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            cards = cardRepo.getCardsByScheme(schemeID);
 
            DatabaseManager.getInstance().closeDatabase();

            return cards;
        }



        /**
         * Retrieve card details, including the card applets, from the db.
         * Returns null if the card or its applets could not be loaded.
         */
        public static Card getFullCard(long cardID, boolean showRender, boolean showJSON) {

            // The card row and its applets load through one shared session, so both DAOs work on
            // the same handle. If getCardById yields null, reading card.CardID throws, and the
            // catch reports to Raygun, shows a toast and returns null, which is how a missing card
            // gives null.
            Card card = null;

            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                CardDao cardRepo = new CardDao(db);
                card = cardRepo.getCardById(cardID, showRender, showJSON, true);

                // Load the applets.
                AppletDao appletDao = new AppletDao(db);
                card.Applets = appletDao.getAppletsByCardId(card.CardID);

            } catch (Exception ex) {

                RaygunClient.send(new Throwable("Error getting card and applets. See inner exception for more info.", ex));

                // The toast uses the AppMain application instance as its context, not an Activity.
                DialogUtils.showToast(AppMain.getInstance(), "Unexpected exception loading card from db", false);
                // The finally below still closes the session after this early return.
                return null;
            } finally {
                DatabaseManager.getInstance().closeDatabase();

            }
            return card;
        }


        public static ArrayList<Card> getInactiveCards() {

            // The debug lines bracket repository creation and the query, so log timestamps show
            // how long each step took.
            Timber.tag("DBManager").d("dashboardActivity - getRepo...");
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());
            Timber.tag("DBManager").d("dashboardActivity - getRepo done.");

            Timber.tag("DBManager").d("dashboardActivity - query...");
            ArrayList<Card> cards = cardRepo.getInactiveCards();
            Timber.tag("DBManager").d("dashboardActivity - query done.");

            DatabaseManager.getInstance().closeDatabase();
            return cards;
        }


        /**
         * Finds the primary card, then reloads it through getFullCard so the result includes
         * applets. Returns null when there is no card.
         */
        public static Card getPrimaryFullCard(boolean showRender, boolean showJSON) {

            // The first session only supplies the primary card's ID, and it is closed before
            // getFullCard opens a second session to load the card with its applets.
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            Card cardCore = cardRepo.getPrimaryCard(showRender, showJSON);


            DatabaseManager.getInstance().closeDatabase();

            if (cardCore == null) {
                return null;
            }

            // The render and JSON flags are passed on, so the reloaded card includes the same
            // optional data the first query was asked for.
            return getFullCard(cardCore.CardID, showRender, showJSON);
            
        }




        /**
         * Writes the state for one card ID; DAO exceptions reach the caller directly, with no
         * wrapping.
         */
        public static void setCardState(long cardId, CardStatus cardState) {
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            cardRepo.setCardState(cardId, cardState);

            DatabaseManager.getInstance().closeDatabase();
        }




        /**
         * Sets or clears the dirty flag on one card through CardDao.setCardDataDirty.
         */
        public static void setCardDataDirty(long cardId, boolean isCardDataDirty) {
            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            cardRepo.setCardDataDirty(cardId, isCardDataDirty);

            DatabaseManager.getInstance().closeDatabase();

        }

        /**
         * A null card returns before any session opens; updateCardApplets saves its token and
         * timestamp changes through this method.
         */
        public static void updateCard(Card card) {
            if (card == null)
                return;

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            cardRepo.updateCard(card);

            DatabaseManager.getInstance().closeDatabase();
        }


        /**
         * Replaces the front, rear and abstract renders for one card in a single DAO call.
         */
        public static void updateCardRenders(long cardId, byte[] cardRenderFront, byte[] cardRenderRear, byte[] cardRenderAbstract) {

            CardDao cardRepo = new CardDao(DatabaseManager.getInstance().openDatabase());

            cardRepo.updateCardRenders(cardId, cardRenderFront, cardRenderRear, cardRenderAbstract);

            DatabaseManager.getInstance().closeDatabase();
        }

    }


    // ##############################################################################
    // ### 4. CARD update DB
    // ###
    // ##############################################################################

    public static class CardUpdateDb {

        /**
         * The card updates cleared here are the card's applet rows, removed by deleteByCardId;
         * updateCardApplets calls this before adding the newly parsed applets.
         */
        public static void deleteCardUpdates(long cardID) throws ConfigException {

            try {

                AppletDao appletDao = new AppletDao(DatabaseManager.getInstance().openDatabase());

                appletDao.deleteByCardId(cardID);

            } catch (Exception e) {
                throw new ConfigException("Deleting all card updates in the db failed.", e);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }
    }


    // #################################################################################
    // ### 5. Card to Unenrol DB
    // ###
    // #################################################################################

    public static class CardUnenrolDb {
        /**
         * Queues at most one unenrol request per serial. A second call for the same serial keeps
         * the first request and its reason, and the new reason is dropped.
         */
        public static void unenrolCard(String serial, enumCardUnenrolReason reason) {

            CardDao cardDao = new CardDao(DatabaseManager.getInstance().openDatabase());

            // Only add entry to table if not one already for this serial number
            boolean doesExist = cardDao.hasUnenrolRequest(serial);
            if (!doesExist) {
                cardDao.insertUnenrolRequest(serial, reason);
            }

            DatabaseManager.getInstance().closeDatabase();
        }

        /**
         * Clears all queued unenrol requests through clearUnenrolRequests.
         */
        public static void clearCardsToUnenrol() {
            CardDao cardDao = new CardDao(DatabaseManager.getInstance().openDatabase());

            cardDao.clearUnenrolRequests();

            DatabaseManager.getInstance().closeDatabase();
        }

        /**
         * Returns the queued unenrol requests written by unenrolCard.
         */
        public static ArrayList<CardToUnEnrol> getCardsToUnenrol() {

            CardDao cardDao = new CardDao(DatabaseManager.getInstance().openDatabase());

            ArrayList<CardToUnEnrol> allCards = cardDao.getUnenrolRequests();

            DatabaseManager.getInstance().closeDatabase();

            return allCards;
        }


    }

    // ##############################################################################
    // ### 5. FLAG DB
    // ###
    // ##############################################################################
   
    public static class FlagDb {

        /**
         * Can be called again without overwriting anything: defaults are written only while the
         * settings table has zero rows.
         */
        public static void initialiseFlags() {
            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());

            // Only insert the default row when the table is empty.
            if (settingsDao.countRows() == 0)
                settingsDao.initDefaults();

            DatabaseManager.getInstance().closeDatabase();
        }

        /**
         * defaultValue is passed to the DAO, which decides when to return it.
         */
        public static boolean getBooleanSetting(PrefKey key, boolean defaultValue) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());
            boolean value = settingsDao.getBoolean(key, defaultValue);
            DatabaseManager.getInstance().closeDatabase();

            return value;
        }

        /**
         * Returns the date stored under the key, as parsed by SettingsDao.getDate.
         */
        public static Date getDate(PrefKey name) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());
            Date curVal = settingsDao.getDate(name);
            DatabaseManager.getInstance().closeDatabase();

            return curVal;
        }

        /**
         * Returns the string stored under the key, as given by SettingsDao.getString.
         */
        public static String getStringSetting(PrefKey key) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());

            String val = settingsDao.getString(key);

            DatabaseManager.getInstance().closeDatabase();

            return val;
        }

        /**
         * Takes the value first and the key second, the reverse of the getters.
         */
        public static void setBooleanSetting(boolean curVal, PrefKey name) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());
            settingsDao.setBoolean(curVal, name);
            DatabaseManager.getInstance().closeDatabase();
        }

        /**
         * Value first, key second, as in setBooleanSetting.
         */
        public static void setSettingValue(String curVal, PrefKey name) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());
            settingsDao.setString(curVal, name);

            DatabaseManager.getInstance().closeDatabase();
        }

        /**
         * Takes the date as a string and stores it through setDate; getDate reads it back as a
         * Date.
         */
        public static void saveValue(String dateValue, PrefKey name) {

            SettingsDao settingsDao = new SettingsDao(DatabaseManager.getInstance().openDatabase());
            settingsDao.setDate(dateValue, name);

            DatabaseManager.getInstance().closeDatabase();
        }
    }


    // ##############################################################################
    // ### 6. SWIPE Table
    // ###
    // ##############################################################################

    public static class SwipeDb {
        /**
         * Log tag for the duplicate-swipe debug message in addSwipe.
         */
        private static String TAG = "SwipeTable";

        /**
         * Stores a swipe unless one with the same date/time and card serial already exists, and
         * returns the row ID in both cases. A null swipe returns 0 without touching the database.
         * For example, if a swipe already stored as row 42 arrives again, 42 is returned and
         * nothing is inserted.
         */
        public static long addSwipe(Swipe swipeObject) throws ConfigException {

            if (swipeObject == null) {
                return 0;
            }

            long swipeID;


            // This session stays open while findSwipeId opens and closes a second one, and it is
            // closed on both the duplicate path and the insert path.
            SwipeRepo swipeDao = new SwipeRepo(DatabaseManager.getInstance().openDatabase());

            // Only add the swipe if it is not already in the db
            long oldPk = findSwipeId(swipeObject.swipeDateTime, swipeObject.cardSerialNumber);
            // A value of greater than 0 indicates a row with the same sn and date/time is found in db
            if (oldPk > 0) {
                // The duplicate path closes the session explicitly because it returns before
                // reaching the try/finally below.
                Timber.tag(TAG).d("Duplicate swipe found for serial number %s, date time %s", swipeObject.cardSerialNumber, swipeObject.swipeDateTime);
                DatabaseManager.getInstance().closeDatabase();
                return oldPk;
            }

            try {
                swipeID = swipeDao.insertSwipe(swipeObject);
            } catch (Exception ext) {
                throw new ConfigException("Adding a new card to the db failed.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            // Returns the ID from insertSwipe for a new row; the duplicate path has already
            // returned the existing ID.
            return swipeID;
        }

        /**
         * Counts stored swipes; DAO exceptions reach the caller unwrapped.
         */
        public static long getSwipeCount() {

            SwipeRepo swipeDao = new SwipeRepo(DatabaseManager.getInstance().openDatabase());

            long swipeCount = swipeDao.countSwipes();
            DatabaseManager.getInstance().closeDatabase();

            return swipeCount;
        }

        /**
         * Clears all swipes through deleteAllSwipes; failures become ConfigException.
         */
        public static void deleteSwipes() throws ConfigException {
            try {

                SwipeRepo swipeDao = new SwipeRepo(DatabaseManager.getInstance().openDatabase());

                swipeDao.deleteAllSwipes();
            } catch (Exception ext) {
                throw new ConfigException("Unexpected exception when deleting a notification from the db.", ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * Returns the DAO's ID for a swipe matching both the date/time and the serial. addSwipe
         * treats any value above 0 as a match.
         */
        public static long findSwipeId(String dateTime, String serialNumber) {

            SwipeRepo swipeDao = new SwipeRepo(DatabaseManager.getInstance().openDatabase());

            long swipeID = swipeDao.findSwipeId(dateTime, serialNumber);

            DatabaseManager.getInstance().closeDatabase();

            return swipeID;
        }

        /**
         * Builds a cursor over all swipes, joined with their scheme's icon and URL, newest first.
         * It opens its own readable database through HceDatabaseHelper, passing
         * Loader.fetchNativeString() as the passphrase, rather than using DatabaseManager. The
         * cursor passed in as dataSet is closed before the new query, so a caller replacing a
         * displayed cursor hands the old one in.
         */
        public static Cursor getSwipesCursor(Context context, Cursor dataSet) {

            HceDatabaseHelper dbHelper = new HceDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase(Loader.fetchNativeString());

            // The LEFT OUTER JOIN keeps swipes whose swipeSchemeID matches no Scheme
            // GlobalSchemeID, with Icon and SchemeURL returned as null for them. Selecting
            // swipe._id keeps an _id column, which Android's CursorAdapter requires.
            String query = "" +
                    "SELECT " +
                    "swipe._id, swipe.SwipeType, swipe.SwipeTime, swipe.locationName, swipe.readerName, swipe.longitude, swipe.latitude, scheme.Icon, scheme.SchemeURL" +
                    " FROM " +
                    "Swipe" + " swipe LEFT OUTER JOIN " +
                    "Scheme" + " scheme" +
                    " ON swipe.swipeSchemeID=scheme.GlobalSchemeID" +
                    " ORDER BY swipe." + "SwipeTime" + " DESC";

            if (dataSet != null) {
                try {
                    // An error while closing the old cursor is printed and ignored, so the new
                    // query still runs.
                    dataSet.close();
                } catch (Exception ext) {
                    ext.printStackTrace();
                }
            }

            Cursor cursor = null;
            cursor = db.rawQuery(query, null);

            if (cursor != null) {
                // The cursor is moved to its first row before it is returned; for an empty result
                // moveToFirst returns false, so callers should check getCount before reading.
                cursor.moveToFirst();
            }

            db.close();

            return cursor;
        }

        /**
         * Reads the latest swipe through DatabaseManager, not through the separate helper that
         * getSwipesCursor uses.
         */
        public static Swipe getLastSwipe(Context context) {

            SwipeRepo swipeDao = new SwipeRepo(DatabaseManager.getInstance().openDatabase());
            Swipe lastSwipe = swipeDao.getLatestSwipe();
            DatabaseManager.getInstance().closeDatabase();

            return lastSwipe;
        }
    }

    // ##############################################################################
    // ### 7. SCHEME DB
    // ###
    // ##############################################################################

    public static class SchemeDb {

      
        /**
         * A null scheme is rejected before any session opens. Returns the ID from insertScheme;
         * failures become ConfigException.
         */
        public static long addScheme(SchemeInfo scheme) throws ConfigException {
            if (scheme == null) {
                throw new ConfigException("Scheme null or blank.", null);
            }

            long schemeID;

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                SchemeRepo schemeDao = new SchemeRepo(db);
                schemeID = schemeDao.insertScheme(scheme);
            } catch (Exception ext) {
                throw new ConfigException("Adding a new scheme to the db failed.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            return schemeID;
        }


        /**
         * Declares ConfigException but wraps nothing; DAO exceptions reach the caller as thrown,
         * and the close only runs after a successful delete.
         */
        public static void deleteScheme(Scheme scheme) throws ConfigException {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());
            schemeDao.deleteScheme(scheme);

            DatabaseManager.getInstance().closeDatabase();
        }


        /**
         * Looks up by local row ID, unlike getSchemeByGlobalId.
         */
        public static Scheme getSchemeById(long schemeID) {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme dbScheme = schemeDao.getSchemeById(schemeID);

            DatabaseManager.getInstance().closeDatabase();

            return dbScheme;
        }


        /**
         * Looks up by the global scheme ID string; addNotification and the enrolment methods use
         * this kind of lookup to map to a local ID.
         */
        public static Scheme getSchemeByGlobalId(String uid) {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme dbScheme = schemeDao.getSchemeByGlobalId(uid);
           
            DatabaseManager.getInstance().closeDatabase();

            return dbScheme;
        }

      
        /**
         * Returns a cursor of enrolled, active, non-retired schemes sorted by FriendlyName. The
         * inner JOIN with SchemeEnrolment drops schemes that have no enrolment row. Unlike
         * getSwipesCursor, the old dataSet cursor is closed after the new query has run.
         */
        public static Cursor getAllActiveSchemesCursor(Context context, Cursor dataSet) {
            Log.d("SchemeRepo", "getAllActiveSchemesCursor called...");

            String query = "" +
                    "SELECT " +
                    "scheme._id, scheme.GlobalSchemeID, scheme.FriendlyName, scheme.schemeState" +
                    " FROM " +
                    "SchemeEnrolment" + " enrolment" + " JOIN " +
                    "Scheme" + " scheme" +
                    " ON enrolment.EnroledScheme=scheme._id" +
                    " where schemeState= ? AND (isRetired is null OR isRetired = ?)" +
                    " order by FriendlyName ASC";

            HceDatabaseHelper dbHelper = new HceDatabaseHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase(Loader.fetchNativeString());

            // Two placeholders: the ordinal of SchemeState.ACTIVE, and "0", so rows whose
            // isRetired is null or 0 pass. Because an ordinal is bound, reordering the SchemeState
            // constants changes which stored state value this query matches.
            String[] queryValues = new String[2];
            queryValues[0] = Integer.toString(SchemeState.ACTIVE.ordinal());
            queryValues[1] = "0";

            Cursor cursor = null;
            cursor = db.rawQuery(query, queryValues);

            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (Exception ext) {
                    ext.printStackTrace();
                }
            }

            if (cursor != null) {
                cursor.moveToFirst();
            }

            db.close();

            return cursor;
        }

        /**
         * Returns the array built by the DAO query getMsSchemeIdsWithCards.
         */
        public static String[] getMsSchemeIdsWithCards() {


            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            String[] schemeArray = schemeDao.getMsSchemeIdsWithCards();

            DatabaseManager.getInstance().closeDatabase();

            return schemeArray;
        }


        /**
         * Looks up one scheme by prefix through getSchemeByPrefix; exceptions propagate unwrapped.
         */
        public static Scheme findSchemeByPrefix(String schemePrefix) {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme dbScheme = schemeDao.getSchemeByPrefix(schemePrefix);

            DatabaseManager.getInstance().closeDatabase();

            return dbScheme;
        }

        /**
         * Get the scheme with the specified MS scheme ID.
         * If the lookup fails, return null.
         */
        public static Scheme getSchemeByMsIdQuiet(String msSchemeId) {

            Scheme scheme = null;

            // Any lookup exception is swallowed and gives null, so callers cannot tell a missing
            // scheme from a failed query.
            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            try {
                scheme = schemeDao.getSchemeByMsId(msSchemeId);
            } catch (Exception ex) {
                // No scheme found - return null;
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
            return scheme;
        }


        /**
         * Returns the data JSON endpoint stored for the scheme's local ID.
         */
        public static String getDataJsonEndpoint(long schemeId) {


            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            String endpoint = schemeDao.getDataEndPoint(schemeId);

            DatabaseManager.getInstance().closeDatabase();

            return endpoint;
        }


        /**
         * Returns all MS scheme IDs, unlike getMsSchemeIdsWithCards.
         */
        public static String[] getMsSchemeIds() {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            String[] msSchemeIds = schemeDao.getMsSchemeIds();

            DatabaseManager.getInstance().closeDatabase();

            return msSchemeIds;
        }


        /**
         * Returns the render items stored for the scheme identified by uid.
         */
        public static List<CardRenderItem> getCardRenderItems(String uid) {


            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            List<CardRenderItem> renderItems = schemeDao.getRenderItems(uid);

            DatabaseManager.getInstance().closeDatabase();

            return renderItems;
        }


        /**
         * Returns the schemes selected by the DAO's getRevokedSchemes query.
         */
        public static List<Scheme> getRevokedSchemes() {


            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());
            List<Scheme> dbVal = schemeDao.getRevokedSchemes();

            DatabaseManager.getInstance().closeDatabase();

            return dbVal;
        }


        /**
         * Clears the delta tokens for the given global scheme ID through clearDeltaTokens.
         * Failures are reported to Raygun and not thrown, so callers carry on either way.
         */
        public static void resetRenderResourceDeltaToken(String schemeGlobalId) {
            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                SchemeRepo schemeDao = new SchemeRepo(db);

                schemeDao.clearDeltaTokens(schemeGlobalId);
            } catch (Exception ext) {
                // An exception occurred. Report and carry on...
                RaygunClient.send(new ConfigException("Attempt to reset the render resource delta tokens for all schemes failed."));
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * Updates the state of the scheme found by its global ID; failures become ConfigException.
         */
        public static void setSchemeState(String schemeGlobalID, SchemeState schemeState) throws ConfigException {

            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                SchemeRepo schemeDao = new SchemeRepo(db);
                schemeDao.updateSchemeState(schemeGlobalID, schemeState);

            } catch (Exception ext) {
                throw new ConfigException("Setting the scheme state in the db failed.", ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Updates the scheme by local ID from a SchemeInfo; failures become ConfigException.
         */
        public static void updateSchemeInfo(long schemeId, SchemeInfo schemeInfo) throws ConfigException {

            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                SchemeRepo schemeDao = new SchemeRepo(db);

                schemeDao.updateScheme(schemeId, schemeInfo);

            } catch (Exception ext) {
                throw new ConfigException("Adding a new scheme to the db failed.", ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * Add or update the render resources for the specified scheme ID.
         * @throws ConfigException The db update failed.
         */

        public static void updateRenderResources(String schemeID, String renderItemsJson, String renderItemsDeltaToken, String renderImagesDeltaToken) throws ConfigException {

            // Passes the render items JSON and both delta tokens in one DAO call within one
            // session. The error message includes the scheme ID to help trace failures.
            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                SchemeRepo schemeDao = new SchemeRepo(db);

                schemeDao.updateRenderData(schemeID, renderItemsJson, renderItemsDeltaToken, renderImagesDeltaToken);
            } catch (Exception ext) {
                throw new ConfigException(String.format("Adding / updating a scheme's render resources for scheme id [%s] failed.", schemeID), ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }

    }

    
    // ##############################################################################
    // ### Scheme ENROLMENT DB
    // ###
    // ##############################################################################

    public static class SchemeEnrolmentDb {

        /**
         * Inserts an enrolment keyed by the local scheme ID; failures become ConfigException.
         */
        public static void addSchemeEnrolment(long schemeId, String schemeAccountId, long joinDateMilliSecs) throws ConfigException {

            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
               SchemeEnrolmentRepo enrolmentDao = new  SchemeEnrolmentRepo(db);

                enrolmentDao.insertEnrolment(schemeId, schemeAccountId, joinDateMilliSecs);
            } catch (Exception ext) {
                throw new ConfigException("Exception when adding a scheme enrolment to the db.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        /**
         * Add a new scheme enrolment. The scheme must exist in the Scheme table, otherwise an exception is thrown.
         */

        public static void addSchemeEnrolmentByGlobalId(String uid, String schemeAccountIdentifier, long joinDateMilliSecs) throws ConfigException {

            // scheme is definitely assigned after the try because every failing path through it
            // throws.
            Scheme scheme;

            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
             
                SchemeRepo schemeDao = new  SchemeRepo(db);
                scheme = schemeDao.getSchemeByGlobalId(uid);
                if (scheme == null) {
                    // This ConfigException is caught by the catch just below and wrapped again, so
                    // callers see the lookup message with this one as its cause.
                    throw new ConfigException("Adding a scheme enrolment in the db failed. Scheme does not exist", null);
                }
            } catch (Exception ext) {
                throw new ConfigException("Exception when getting a scheme from the db for a scheme enrolment.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            // The enrolment insert uses the local scheme ID, in a second session opened after the
            // lookup session has closed.
            addSchemeEnrolment(scheme.schemeID, schemeAccountIdentifier, joinDateMilliSecs);
        }
   
     
        /**
         * Counts enrolment rows through countEnrolments.
         */
        public static long getEnrolmentCount() {
                     
            SchemeEnrolmentRepo enrolmentDao = new SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());
            long countOfEnrolledSchemes = enrolmentDao.countEnrolments();

            DatabaseManager.getInstance().closeDatabase();

            return countOfEnrolledSchemes;
        }


        /**
         * Resolves the global ID to a local scheme first; a lookup error or a missing scheme gives
         * false. Only then does a second session ask the enrolment repository about the local ID.
         */
        public static boolean isEnrolled(String uid) {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme scheme;

            try {
                scheme = schemeDao.getSchemeByGlobalId(uid);
            } catch (Exception ex) {
                scheme = null;
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            if (scheme == null) {
                return false;
            } else {

                SchemeEnrolmentRepo enrolmentDao = new SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());

                boolean isEnrolled = enrolmentDao.isEnrolled(scheme.schemeID);

                DatabaseManager.getInstance().closeDatabase();

                return isEnrolled;
            }
        }

     
        /**
         * Returns null when the local scheme ID is unknown or its lookup throws. Otherwise it
         * combines the scheme's global ID, friendly name, support number and MS ID with the
         * account ID returned by getSchemeNumber.
         */
        public static SchemeEnrolmentInfo getSchemeEnrolmentInfo(long schemeID) {

            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme scheme;
            try {
                // First check that a scheme with the specified scheme ID is in the local Scheme table.
                scheme = schemeDao.getSchemeById(schemeID);
            } catch (Exception ex) {
                scheme = null;
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            if (scheme == null) {
                return null;
            } else {

                SchemeEnrolmentRepo enrolmentDao = new  SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());

                String schemeAccountId = enrolmentDao.getSchemeNumber(schemeID);

                // The enrolment session is still open while the info object is built, and it is
                // closed just after.
                SchemeEnrolmentInfo schemeEnrolmentInfo = new SchemeEnrolmentInfo(
                        scheme.globalSchemeID,
                        scheme.friendlySchemeName,
                        schemeAccountId,
                        scheme.supportNumber,
                        scheme.msSchemeID);

                DatabaseManager.getInstance().closeDatabase();

                return schemeEnrolmentInfo;
            }
        }

    
        /**
         * Returns membership info objects from getMembershipInfos, a different DAO call from the
         * one behind getSchemeMemberships.
         */
        public static List<SchemeMembershipInfo> getSchemeMembershipInfos() {

          
            SchemeEnrolmentRepo enrolmentDao = new  SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());
            List<SchemeMembershipInfo> result = enrolmentDao.getMembershipInfos();
            DatabaseManager.getInstance().closeDatabase();

            return result;
        }

    
        /**
         * Returns SchemeMembership objects from getMemberships.
         */
        public static List<SchemeMembership> getSchemeMemberships() {
            SchemeEnrolmentRepo enrolmentDao = new  SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());

            List<SchemeMembership> result = enrolmentDao.getMemberships();

            DatabaseManager.getInstance().closeDatabase();

            return result;
        }


        /**
         * Maps a global scheme ID to the enrolment's account ID. A missing scheme or a failed
         * lookup gives null, and a second session then reads getSchemeNumber for the local ID.
         */
        public static String getSchemeAccountId(String uid) {


            SchemeRepo schemeDao = new SchemeRepo(DatabaseManager.getInstance().openDatabase());

            Scheme scheme;
            try {
                // First check that a scheme with the specified scheme ID is in the local Scheme table.
                scheme = schemeDao.getSchemeByGlobalId(uid);
            } catch (Exception ex) {
                scheme = null;
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }

            if (scheme == null) {
                return null;
            } else {

                SchemeEnrolmentRepo enrolmentDao = new  SchemeEnrolmentRepo(DatabaseManager.getInstance().openDatabase());

                String schemeAccountId = enrolmentDao.getSchemeNumber(scheme.schemeID);

                DatabaseManager.getInstance().closeDatabase();


                return schemeAccountId;
            }
        }


   
        /**
         * Takes the join date before the account ID, the reverse of addSchemeEnrolment. Failures
         * become ConfigException.
         */
        public static void updateSchemeEnrolment(long schemeID, long joinDateMilliSecs, String schemeAccountId) throws ConfigException {
            try {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
              

                SchemeEnrolmentRepo enrolDao = new  SchemeEnrolmentRepo(db);
                enrolDao.updateEnrolment(schemeID, joinDateMilliSecs, schemeAccountId);

            } catch (Exception ext) {
                // Throw a ConfigException to pass the DB exception to a higher level.
                throw new ConfigException("Updating a scheme enrolment in the db failed.", ext);
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

   
    }

    // ##############################################################################
    // ### RENDER IMAGES DB
    // ###
    // ##############################################################################

    public static class RenderImageDb {

        /**
         * Saves each render image for a scheme and skips invalid ones. A null list throws before
         * any session opens. Images missing an ID or data are reported to Raygun, tagged with the
         * management-server and render-resources endpoints, and skipped without failing the batch.
         * A save failure stops the loop and becomes ConfigException, and images saved before it
         * stay stored.
         */
        public static void addOrUpdateRenderImages(String uid, List<RenderResourceImage> images) throws ConfigException {

            if (images == null) {
                throw new ConfigException("Unable to add or update render images - images list is null.");
            }

            try {

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
             
                CardRenderImageRepository cardRenderImageDao = new CardRenderImageRepository(db);

                for (RenderResourceImage image : images) {

                    // An image without an ID or without data is reported and skipped.
                    if (image.id == null ||  image.data == null) {

                        Map<String, String> paramData = new HashMap<String, String>();
                        paramData.put("ms-scheme-id", uid);
                        // When the ID is null, only that fact is sent. Otherwise the ID is known,
                        // so the missing field must be the data, and the report carries the ID;
                        // for example an image with ID present and null data yields image-id plus
                        // image-data-is-null.
                        if (image.id == null) {
                            paramData.put("image-id-is-null", "true");
                        } else {
                            paramData.put("image-id", image.id);
                            paramData.put("image-data-is-null", "true");
                        }

                        List<String> tags = new ArrayList<String>();
                        tags.add(ApiEndpoint.MANAGEMENT_SERVER.toString());
                        tags.add(ApiEndpoint.RENDER_RESOURCES.toString());

                        RaygunClient.send(new Throwable("Render-resource response returned an empty image."), tags, paramData);

                    } else {
                        cardRenderImageDao.saveImage(uid, image);
                    }
                }
            } catch (Exception ext) {
                throw new ConfigException(String.format("Adding / updating render images for scheme id [%s] failed.", uid), ext);
            } finally {

                DatabaseManager.getInstance().closeDatabase();
            }
        }


        /**
         * Returns the stored render images for the scheme; DAO exceptions reach the caller
         * unwrapped.
         */
        public static List<CardRenderImage> getRenderImages(String schemeId) {

            CardRenderImageRepository cardRenderImageDao = new CardRenderImageRepository(DatabaseManager.getInstance().openDatabase());

            List<CardRenderImage> cardRenderImages = cardRenderImageDao.getImages(schemeId);

            DatabaseManager.getInstance().closeDatabase();

            return cardRenderImages;
        }
    }
}
