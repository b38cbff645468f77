/*
 * Saves a downloaded file's bytes into the app's external Downloads directory and asks the system
 * to open it in a viewer app. openDownloadedFile decodes the payload and calls writeFileBytes,
 * which writes only after isInsideDirectory has approved the target path. The saved file is then
 * shared through a FileProvider content URI, and any failure ends in a toast.
 */
package app.cards.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.rpl.skillswallet.webservices.FileDownloadResponse;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOpener {

    public static void openDownloadedFile(Context context, FileDownloadResponse response, String fileName) {
        // A Base64 string in FileData takes precedence; FileDataBytes is used only when FileData
        // is null.
        byte[] fileBytes = (response.FileData != null ?
                Base64.decode(response.FileData, Base64.DEFAULT) :
                response.FileDataBytes);

        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        File savedFile = writeFileBytes(directory, fileName.toLowerCase(), fileBytes);

        if (savedFile != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority must match a FileProvider declared for this app, and the read
                // grant below lets the viewer open the content URI.
                Uri fileUri = FileProvider.getUriForFile(context, "rpl.vircarda.provider", savedFile);
                intent.setDataAndType(fileUri, response.ContentType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(intent);
            } catch (Exception ex) {
                DialogUtils.showToast(context,
                        "Unable to launch a suitable document viewer app for this file.",
                        false);
            }
        } else {
            DialogUtils.showToast(context, "An error occurred saving the file.", true);
        }
    }

    private static File writeFileBytes(File directory, String outputFileName, byte[] fileBytes) {
        File file = null;

        try {
            file = new File(directory, outputFileName);
            if (!isInsideDirectory(directory, file)) {
                return null;
            }
            file.createNewFile();
            try (FileOutputStream fileOutput = new FileOutputStream(file)) {
                fileOutput.write(fileBytes);
            }
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            // a failed write must not be opened as if it had been saved
            file = null;
        }

        return file;
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".." segments, and the trailing separator stops a sibling such
        // as Downloads2 from passing as Downloads. For example, the name "../x" under /d/Downloads
        // resolves to /d/x, fails the prefix test, and nothing is written. A null directory falls
        // back to the working directory.
        String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

}
