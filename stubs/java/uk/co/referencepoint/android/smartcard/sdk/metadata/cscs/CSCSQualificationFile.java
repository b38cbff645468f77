/*
 * Stand-in for the card SDK's CSCSQualificationFile (uk.co.referencepoint smartcard SDK), which is not served here.
 * A <file name=".." id=".."/> of a qualification: the certificate's file name and server file id.
 */
package uk.co.referencepoint.android.smartcard.sdk.metadata.cscs;

public class CSCSQualificationFile {
    public String FileName;
    public String FileId;

    CSCSQualificationFile(String fileName, String fileId) {
        FileName = fileName;
        FileId = fileId;
    }
}
