package net.midetec.midetec.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class serviceFilePick {

    // Percorso del file dietro l'Uri scelto, o null se il provider non lo dà
    public static String getPath(Context mContext, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index != -1)
                        return cursor.getString(index);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Copia il contenuto dell'Uri nel file di destinazione; true se il file esiste dopo la copia
    public static boolean copyFileStream(Context mContext, File dest, Uri uri) throws IOException {
        try (InputStream is = mContext.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        }
        return dest.exists();
    }
}
