/*
 * Lets the navigation core ask for a photo and get back the GPS position stored in it. Building an
 * instance registers openPicturePicker with AndroidGo under a functor name, so the core can start
 * the picker by name. The picker is launched with REQUEST_CODE, and its result comes back in
 * handleActivityResult. That method looks up the chosen image's file path, reads the EXIF latitude
 * and longitude, and reports to select_picture_from_android with a coordinate and a Result code.
 */
package com.cyvotor.igo.javaclient.activityresulthandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PicturePickerResultHandler implements IActivityResultHandler {
    public final static int REQUEST_CODE = 0x5c0b;
    private static final String logname="PicturePickerResultHandler";

    public PicturePickerResultHandler() {
        // Registration happens here, so creating an instance is what makes openPicturePicker
        // reachable by name.
        registerFunctors();
    }

    /**
     * Reads the file path behind a content URI from the media store DATA column; the cursor is
     * closed even when the lookup throws. No cursor or no row throws FileNotFoundException.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) throws IOException {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null)
                throw new FileNotFoundException(contentUri.toString());
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // The first row is taken as the match.
            if (!cursor.moveToFirst())
                throw new FileNotFoundException(contentUri.toString());
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private void registerFunctors() {
        AndroidGo.getInstance().registerFunctor("android.openPicturePicker",this,"openPicturePicker");
    }

    /**
     * Status codes that travel with the coordinate; only the int value is passed to callIgo, never
     * the enum itself.
     */
    private enum Result {
        ERR_NO_ERROR(0),
        ERR_SOURCE_UNAVAILABLE(1),
        ERR_USER_CANCELLED(2),
        ERR_NO_LOCATION_INFO(3),
        ERR_ACCESS_DENIED(4);

        public final int value;
        Result(final int value){
            this.value=value;
        }
    }

    public int getHandledRequestCode() {
        return REQUEST_CODE;
    }

    public void handleActivityResult(int resultCode, Intent data) {
        AndroidGo androidGo  = AndroidGo.getInstance();
        // Starts as a default GCoor, so the failure branches still pass a coordinate; it is
        // replaced only when EXIF holds a position.
        GCoor coord = new GCoor();

        // Each outcome below reports through the same callIgo name and differs only in the
        // coordinate and the Result value.
        if (Activity.RESULT_CANCELED == resultCode) {
            // user canceled the picture selection
            androidGo.callIgo("other.picture_navigation.select_picture_from_android", null, coord,
                    Result.ERR_USER_CANCELLED.value);
        } else if (Activity.RESULT_OK == resultCode) {
            Uri uri = data.getData();
            String path;
            try {
                path = getRealPathFromURI(Application.getIgoActivity().getApplicationContext(), uri);
                ExifInterface exifInterface = new ExifInterface(path);
                float latLong[] = new float[2];
                // getLatLong puts latitude at index 0 and longitude at index 1, and returns false
                // when the image has no GPS tags.
                if (exifInterface.getLatLong(latLong)) {
                    coord = new GCoor(latLong[0], latLong[1]);
                    androidGo.callIgo("other.picture_navigation.select_picture_from_android", null, coord,
                            Result.ERR_NO_ERROR.value);
                } else {
                    androidGo.callIgo("other.picture_navigation.select_picture_from_android", null, coord,
                            Result.ERR_NO_LOCATION_INFO.value);
                }
            } catch (IOException e) {
                // A missing cursor, a missing row or an unreadable EXIF block all end here,
                // because FileNotFoundException is an IOException.
                androidGo.callIgo("other.picture_navigation.select_picture_from_android", null, coord,
                        Result.ERR_SOURCE_UNAVAILABLE.value);
            }
        } else {
            // Result codes other than OK and CANCELED are reported as an unavailable source.
            androidGo.callIgo("other.picture_navigation.select_picture_from_android", null, coord,
                    Result.ERR_SOURCE_UNAVAILABLE.value);
        }
    }


    public void openPicturePicker() {
        Intent pictureSelector = new Intent(Intent.ACTION_PICK);

        pictureSelector.setType("image/*");
        // REQUEST_CODE here is the same value getHandledRequestCode reports, which pairs this
        // launch with handleActivityResult.
        Application.getIgoActivity().startActivityForResult(pictureSelector, REQUEST_CODE);
    }

}
