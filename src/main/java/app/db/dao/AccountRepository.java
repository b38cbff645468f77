/*
 * Stores and reads the single local account record in an SQLCipher database handed in by the
 * caller. Registration writes the account, its default settings row and an optional scheme
 * enrolment together in one transaction. The other methods read or patch the first account row, or
 * wipe the table. Readers query with LIMIT 1 and writers update with no WHERE clause, so the code
 * works on the premise that the table holds at most one account.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.rpl.skillswallet.global.AppMain;
import android.rpl.skillswallet.models.RPLAccount;
import android.rpl.skillswallet.models.SchemeAccountMembership;

import java.sql.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

import app.error.ConfigException;

public class AccountRepository {
    private SQLiteDatabase database;

    public AccountRepository(SQLiteDatabase database){
        this.database = database;
    }

    /**
     * Returns true only when every insert succeeds and the transaction is marked successful. Any
     * exception is logged and yields false, and endTransaction in the finally block then rolls
     * back the partly written rows. A null account returns false before the database is touched.
     */
    public boolean saveAccount(RPLAccount account, SchemeAccountMembership existingSuggestedMembership){
        if (account == null) {
            return false;
        }
        boolean success = false;

        ContentValues cv = new ContentValues();
        ContentValues cvSettings = new ContentValues();
        try {
            cv.put("ApplicationID", account.ApplicationID);
            cv.put("Email", account.EmailAddress);
            cv.put("FirstName", account.FirstName);
            cv.put("Surname", account.Surname);
            cv.put("MobileNumber", account.MobileNumber);
            cv.put("MobileCC", account.MobileCountryCode);
            // Creation time is stored as epoch milliseconds from the device clock.
            cv.put("CreatedDate", System.currentTimeMillis());
            cv.put("AccountNumber", account.AccountNumber);

            // A new registration starts unauthorised, with the mobile nag shown.
            cvSettings.put("isAuthorised", false);
            cvSettings.put("showMobileNag", true);

            ContentValues cvLink = new ContentValues();
            // The enrolment values are built up front but inserted only when a suggested
            // membership was supplied.
            if (existingSuggestedMembership != null) {
                cvLink.put("EnroledScheme", existingSuggestedMembership.schemeID);
                cvLink.put("EnroledSchemeNumber", existingSuggestedMembership.schemeMemberNumber);
                cvLink.put("EnrolmentDate", System.currentTimeMillis());
            }

            database.beginTransaction();

            // insertOrThrow raises on failure, unlike insert, so the catch block can abandon the
            // whole transaction instead of keeping half a registration.
            database.insertOrThrow("RPLAccount", null, cv);
            database.insertOrThrow("AppSettings", null, cvSettings);

            if (existingSuggestedMembership != null) {
                database.insertOrThrow("SchemeEnrolment", null, cvLink);
            }

            database.setTransactionSuccessful();

            success = true;
        }
        catch(Exception e)
        {
            StringBuilder errMsgBuilder = new StringBuilder()
                    .append("Failed to create account rows in the local db for a new device registration.");

            if(existingSuggestedMembership == null)
                errMsgBuilder.append("Request did NOT contain an existing scheme membership");
            else
                errMsgBuilder.append("Request contained an existing scheme membership");

            AppMain.getInstance().logError(errMsgBuilder.toString(), e);
        }
        finally
        {
            database.endTransaction();
        }
        return success;
    }

    /**
     * Removes account rows only; AppSettings and SchemeEnrolment rows are left as they are.
     */
    public void clearAccounts(){
        database.execSQL("DELETE FROM RPLAccount");
    }

    public RPLAccount getAccount()
    {
        RPLAccount account = null;

        // Only the first row is read, and an empty table gives null. ApplicationID and
        // RefreshToken are not copied into the model here; they have their own getters.
        Cursor c = database.rawQuery("SELECT * FROM RPLAccount LIMIT 1", null);
        if(c.moveToFirst()){
            account = new RPLAccount();
            account.EmailAddress = c.getString(c.getColumnIndex("Email"));
            account.FirstName = c.getString(c.getColumnIndex("FirstName"));
            account.Surname = c.getString(c.getColumnIndex("Surname"));
            account.MobileNumber = c.getString(c.getColumnIndex("MobileNumber"));
            account.MobileCountryCode = c.getString(c.getColumnIndex("MobileCC"));
            account.AccountNumber = c.getLong(c.getColumnIndex("AccountNumber"));
        }

        c.close();
        return account;
    }

    public String getApplicationId() throws SQLException {
        String idStr = null;
        // Returns null when there is no account row.
        Cursor c =  database.rawQuery("SELECT ApplicationID FROM RPLAccount LIMIT 1", null);
        if(c.moveToFirst()){
            idStr = c.getString(0);
        }

        c.close();
        return idStr;
    }

    public String getRefreshToken(){
        Cursor c =  database.rawQuery("SELECT RefreshToken FROM RPLAccount LIMIT 1", null);
        String refrToken = null;
        if(c.moveToFirst()){
            refrToken = c.getString(0);
        }

        c.close();
        return refrToken;
    }

    /**
     * With no WHERE clause every account row gets the token; with no row the update changes
     * nothing.
     */
    public void setRefreshToken(String refreshToken){
        ContentValues cv = new ContentValues();
        cv.put("RefreshToken", refreshToken);
        database.update("RPLAccount", cv, null, null);
    }

    /**
     * Fields passed as null keep their stored value, e.g. updateContact(null, "44", "7700")
     * changes only MobileCC and MobileNumber and leaves Email. Like setRefreshToken, it applies to
     * every row in the table.
     */
    public void updateContact(String email, String mobileCountryCode, String mobileNumber) throws ConfigException {
        ContentValues cv = new ContentValues();

        // only the given (non-null) fields are updated
        if (email != null) {
            cv.put("Email", email);
        }
        if (mobileCountryCode != null) {
            cv.put("MobileCC", mobileCountryCode);
        }
        if (mobileNumber != null) {
            cv.put("MobileNumber", mobileNumber);
        }

        database.update("RPLAccount", cv, null, null);
    }
}
