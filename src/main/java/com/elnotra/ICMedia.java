/*
 * Saves media into the device's public Pictures directory and returns the saved file's path to
 * JavaScript as a Cordova plugin. execute sends "saveVideoToCameraRoll" to a file copy and
 * "saveBase64ImageToCameraRoll" to a decode-and-compress step. Each path checks the write-storage
 * permission, writes a file with a timestamped name, broadcasts a media-scan intent for it, then
 * reports success with the path or an error. Both handlers return true even when the save fails,
 * so failures reach JavaScript only through the callback.
 */
package com.elnotra;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

public class ICMedia extends CordovaPlugin {
  @Override
  public void pluginInitialize() {
    // This is called the first time an instance of the plugin is instantiated.
    cordova.getActivity().getApplicationContext();
  }

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Any action not matched here falls through to return false, which Cordova reports as an
    // invalid action.
    if (action.equals("saveVideoToCameraRoll")) {
      final String videoPath = args.getString(0);
      return this.saveVideo(videoPath, callbackContext);
    } else if (action.equals("saveBase64ImageToCameraRoll")) {
      // Only this exact JPEG data-URL prefix is removed; any other prefix is left in the string
      // handed to the Base64 decoder.
      final String imageString = args.getString(0).replace("data:image/jpeg;base64,","");
      return this.saveBase64Image(imageString, callbackContext);
    }
    return false;
  }

  private boolean saveVideo(String videoAsLocalPath, final CallbackContext callbackContext) {
    try {
      // The pattern runs down to milliseconds, so the names take the form
      // VID_yyyyMMdd_HHmmssSSS.mp4 and saves made in different milliseconds get different names.
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
      final String videoFileName = "VID_" + timeStamp + ".mp4";

      final File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

      final File src = new File(videoAsLocalPath.replace("file:", ""));
      File result = null;

      if (!dirPath.exists()) {
        dirPath.mkdirs();
      }

      // Without the permission, result stays null and the caller gets the error callback; no
      // permission request is made here.
      if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        result = this.copyFile(src, dirPath, videoFileName);
        // copyFile throws rather than returning null on failure, so the scan runs only after a
        // completed copy.
        scanMediaFile(result);
      }

      if (result == null) {
        callbackContext.error("Error while saving image");
      } else {
        callbackContext.success(result.toString());
      }

    } catch (Exception e) {
      // The RuntimeExceptions thrown by copyFile for a missing source, an unopenable destination
      // or a failed transfer all end up here.
      Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
      callbackContext.error("An exception occured while saving the video");
    }

    return true;
  }

  private boolean saveBase64Image(String imageAsBase64, final CallbackContext callbackContext) {
    File result = null;

    try {
      // Check for data
      if (imageAsBase64.isEmpty()) callbackContext.error("Missing base64 string");

      // Create Bitmap object out of the base64 string
      byte[] decodedBytes = Base64.decode(imageAsBase64, Base64.DEFAULT);
      // decodeByteArray returns null when the bytes are not a recognised image format, which the
      // null check below reports.
      Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

      if (bitmap == null) {
        callbackContext.error("The image could not be decoded");
      } else {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
          // saveBitmap returns null when writing fails, which leads to the error branch below.
          result = this.saveBitmap(bitmap);
          scanMediaFile(result);
        }

        if (result == null) {
          callbackContext.error("Error while saving image");
        } else {
          // Success, return the path to the image
          callbackContext.success(result.toString());
        }
      }
    } catch (Exception e) {
      Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
      callbackContext.error("An exception occured while saving image");
    }

    return true;
  }

  private File saveBitmap(Bitmap bitmap) {
    File imageFile = null;

    try {
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
      String imageFileName = "IMG_" + timeStamp;

      File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

      if (!dirPath.exists()) {
        dirPath.mkdirs();
      }
      // The output is always PNG whatever format came in, and PNG is lossless, so the quality
      // value of 100 has no effect on it.
      imageFile = new File(dirPath, imageFileName+".png");
      try (FileOutputStream fos = new FileOutputStream(imageFile)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        // The flush completes the write before try-with-resources closes the stream.
        fos.flush();
      }
    } catch (Exception e) {
      Log.e("Base64ToGallery", "An exception occured while saving image: " + e.toString());
      // Resetting to null tells the caller the save failed, even though the File object was
      // already created.
      imageFile = null;
    }
    return imageFile;
  }

  private File copyFile(File src, File dstDir, String dstFileName) {
    // Make sure the destination folder exist
    if (!dstDir.exists()) {
      // mkdir creates only the last directory level; both callers have already run mkdirs on this
      // same directory.
      if (!dstDir.mkdir()) {
        // Folder does not exist and cannot be created...
        throw new RuntimeException("Destination folder does not exist and cannot be created.");
      }
    }

    // FileOutputStream truncates any existing file, so an existing file with the same name is
    // overwritten.
    File destFile = new File(dstDir.getPath() + File.separator + dstFileName);

    FileChannel inputChannel = null;
    try {
      // The channel is taken from a stream that is never stored, so closing the channel in the
      // finally block also closes that stream.
      inputChannel = new FileInputStream(src).getChannel();
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Source file not found: " + src +
          ", error: " + e.getMessage());
    }

    FileChannel outputChannel = null;
    try {
      outputChannel = new FileOutputStream(destFile).getChannel();
    } catch (FileNotFoundException e) {
      throw new RuntimeException("Copy file not found: " + destFile +
          ", error: " + e.getMessage());
    }
    try {
      // The whole source size, from position 0, is requested in a single transferTo call.
      inputChannel.transferTo(0, inputChannel.size(), outputChannel);
    } catch (IOException e) {
      throw new RuntimeException("Error transfering file, error: " +
          e.getMessage());
    } finally {
      // The finally block closes both channels whether the transfer succeeded or threw; close
      // errors are only logged, so they neither replace the transfer's exception nor block the
      // returned path.
      if (inputChannel != null) {
        try {
          inputChannel.close();
        } catch (IOException e) {
          Log.d("SaveImage", "Error closing input file channel: " + e.getMessage());
        }
      }
      if (outputChannel != null) {
        try {
          outputChannel.close();
        } catch (IOException e) {
          Log.d("SaveImage", "Error closing output file channel: " + e.getMessage());
        }
      }
    }
    return destFile;
  }

  private void scanMediaFile(File mediaFile) {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    // The broadcast asks the media scanner to index the new file so it shows up in gallery apps.
    Uri contentUri = Uri.fromFile(mediaFile);
    mediaScanIntent.setData(contentUri);
    cordova.getActivity().sendBroadcast(mediaScanIntent);
  }
}
