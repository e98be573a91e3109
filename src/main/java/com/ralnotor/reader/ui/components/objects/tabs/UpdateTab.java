/*
 * Lets the user choose whether update files are kept in the app's internal files directory or in
 * its folder on external storage, and moves the files when that choice changes. Static helpers
 * read the choice from shared preferences and resolve it to one of two path strings held in static
 * fields. isSDCardAvailable fills those fields, and getUpdateLocation calls it, so callers of
 * getUpdateLocation get fresh paths. The instance builds a radio group whose button ids equal the
 * stored option values. saveOptions copies the tree to the other location, deletes the source and
 * only then stores the new choice, driving dialogs through runnables posted to the given handler.
 */
package com.ralnotor.reader.ui.components.objects.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnotor.reader.cds.CDS;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;
import com.ralnotor.reader.views.AlertFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class UpdateTab {
  private static final String TAG = "UpdateTab";
  private static final String UPDATE_LOCATION = "update_location";
  private static final String ERROR_UNKNOWN = "Unable to move updates.";
  private static final String ERROR_NOT_ENOUGH_SPACE =
      "Unable to move updates. Not enough free space";
  /**
   * These two values are both the option stored in preferences and the ids of the two radio
   * buttons, so a checked id can be saved and compared directly.
   */
  private static final int RADIO_LOCAL = 0;
  private static final int RADIO_SDCARD = 1;
  private final Context context;
  private final Handler handler;
  /**
   * Both paths end in "/" because file paths are built below by plain string concatenation; the SD
   * card path stays null until the card has been seen mounted read-write.
   */
  private static String updatePathInternal;
  private static String updatePathSDCard;

  private TextView description;
  private Vector<RadioButton> radioButtons;
  private RadioGroup buttonGroup;

  public UpdateTab(Context context, Handler handler) {
    super();
    this.context = context;
    this.handler = handler;
  }

  /**
   * Returns true only for a read-write mount; a read-only mount still yields false. As a side
   * effect it always refreshes the internal path, and it sets the SD card path only when the
   * result is true.
   */
  public static boolean isSDCardAvailable() {
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    boolean result = false;
    String state = Environment.getExternalStorageState();
    updatePathInternal = Manager.getInstance().getApplicationContext()
        .getFilesDir().getAbsolutePath();
    if (!updatePathInternal.endsWith("/")) {
      updatePathInternal += "/";
    }

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // We can read and write the media
      mExternalStorageAvailable = mExternalStorageWriteable = true;
    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
      // We can only read the media
      mExternalStorageAvailable = true;
      mExternalStorageWriteable = false;
    }
    if (mExternalStorageAvailable && mExternalStorageWriteable) {
      result = true;
      updatePathSDCard =
          Environment.getExternalStorageDirectory().getAbsolutePath()
              + "/Android/data/"
              + Manager.getInstance().getContext().getPackageName()
              + "/files/";
    }
    return result;
  }

  /**
   * Falls back to the internal path whenever the card is not writable, even if the stored choice
   * is the SD card.
   */
  public static String getUpdatePath() {
    if (getUpdateLocation() == RADIO_SDCARD && isSDCardAvailable()) {
      return updatePathSDCard;
    } else {
      return updatePathInternal;
    }
  }

  /**
   * Reflects the stored or default choice only, so it can report external memory while
   * getUpdatePath has fallen back to internal storage.
   */
  public static String getRealUpdateName() {
    if (getUpdateLocation() == RADIO_SDCARD) {
      return "External memory";
    }
    return "Internal memory";
  }

  /**
   * Tells whether a choice was ever saved, as opposed to one of the defaults that
   * getUpdateLocation supplies.
   */
  public static boolean isUpdateLocationSettings() {
    SharedPreferences settings =
        Manager.getInstance().getApplicationContext().getSharedPreferences(
            CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    return settings.contains(UPDATE_LOCATION);
  }

  /**
   * With no saved choice it reports true without touching the file system.
   */
  public static boolean isUpdateLocationAccessible() {
    SharedPreferences settings =
        Manager.getInstance().getApplicationContext().getSharedPreferences(
            CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    if (settings.contains(UPDATE_LOCATION)) {
      String updateDirectory;
      // getUpdateLocation also refreshes both static paths before one is picked here.
      if (getUpdateLocation() == RADIO_SDCARD) {
        updateDirectory = updatePathSDCard;
      } else {
        updateDirectory = updatePathInternal;
      }
      // If the SD card path is still null, the File constructor throws and the catch turns that
      // into false.
      try {
        RALNOTORLogger.d(TAG, updateDirectory);
        File fc = new File(updateDirectory);
        return fc.exists();
      } catch (final Exception e) {
        RALNOTORLogger.d(TAG, e.toString());
      }
      return false;
    }
    return true;
  }

  /**
   * The description goes in first and the radio group second; both views are created once and
   * reused on later calls.
   */
  public void getFields(Context context, LinearLayout layout) {
    layout.addView(getDescription(context));

    initRadioButtons(context);
    layout.addView(buttonGroup);
  }

  public void checkUpdateField() {
    if (buttonGroup != null) {
      final int updateLocation = getUpdateLocation();

      // The check is posted so it runs on the handler's thread; the location is read before
      // posting.
      handler.post(new Runnable() {
        @Override
        public void run() {
          buttonGroup.check(updateLocation);
        }
      });
    }
  }

  /**
   * Yields -1 both when the group was never built and when no button is checked.
   */
  public int getCheckedRadioButton() {
    int result = -1;
    if (buttonGroup != null) {
      result = buttonGroup.getCheckedRadioButtonId();
    }
    return result;
  }

  /**
   * Nothing happens unless the radio group exists and the choice differs from the stored one. The
   * new choice is saved only after a successful move, so a failed move leaves the old location in
   * force.
   */
  public void saveOptions(int checked, final ProgressDialog progressDialog) {
    if (buttonGroup != null) {
      final int currentOption = getUpdateLocation();
      if (checked != currentOption) {
        if (moveUpdateDir(currentOption, progressDialog)) {
          setUpdateLocation(checked);
          handler.post(new Runnable() {
            @Override public void run() {
              if (CGDB.getInstance() != null) {
                CGDB.getInstance().reset();
              }
              progressDialog.dismiss();
            }
          });
        }
      }
    }
  }

  /**
   * Moves from the current location to the other one and returns true when the caller may store
   * the new choice. A missing source, or a source with zero bytes of files, counts as success with
   * nothing copied.
   */
  private boolean moveUpdateDir(int currentOption,
      final ProgressDialog progressDialog) {

    boolean result = false;

    if (!isSDCardAvailable()) {
      return false;
    }
    String dstDir = "";
    String srcDir = "";
    String rootDstDir = "";

    if (currentOption == RADIO_LOCAL) {
      rootDstDir = updatePathSDCard;
      srcDir = updatePathInternal;
      dstDir = updatePathSDCard;
    } else {
      rootDstDir = updatePathInternal;
      srcDir = updatePathSDCard;
      dstDir = updatePathInternal;
    }
    try {
      File srcConnection = new File(srcDir);
      if (!srcConnection.exists()) {
        return true;
      }

      DirInfo dirInfo = new DirInfo();
      directoryInfo(srcDir, dirInfo);
      if (srcConnection.isDirectory() && dirInfo.size == 0L) {
        return true;
      }

      File dstConnection = new File(dstDir);
      if (!dstConnection.exists()) {
        dstConnection.mkdirs();
        dstConnection = new File(dstDir);
      }

      // Both branches set the root to the destination path, which was created just above, so free
      // space is measured on the target volume.
      final StatFs fs = new StatFs(rootDstDir);
      // The casts to long keep the product from overflowing: 4096-byte blocks times 1,000,000 free
      // blocks is 4,096,000,000, beyond the int maximum of 2,147,483,647.
      final long freeSize = ((long) fs.getBlockSize())
          * ((long) fs.getAvailableBlocks());
      if (dirInfo.size > freeSize) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            AlertDialog.Builder builder = AlertFactory.getFactory(context);
            builder.setMessage(ERROR_NOT_ENOUGH_SPACE)
            .setCancelable(false)
            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                progressDialog.dismiss();
              }

            });
            AlertDialog alert = builder.create();
            alert.show();
          }
        });
        return false;
      }

      // The bar's maximum is the file count, because copyDir and cleanUpDir each advance it by one
      // per regular file.
      final int maxValue = dirInfo.count;
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The maximum is set to 0 first so the reset progress is applied before the new maximum.
          progressDialog.setMax(0);
          progressDialog.setProgress(0);
          progressDialog.setMax(maxValue);
          progressDialog.setMessage("Moving files. Please wait...");
          progressDialog.show();
        }
      });

      File fc = new File(srcDir);
      if (!fc.exists()) {
        return true;
      }

      dstConnection = new File(dstDir);
      if (!dstConnection.exists()) {
        dstConnection.mkdirs();
        dstConnection = new File(dstDir);
      }

      String[] files = fc.list();
      copyDir(srcDir, dstDir, files, progressDialog);

      // The cleaning pass reuses the same maximum, since it deletes the same files it copied.
      handler.post(new Runnable() {
        @Override
        public void run() {
          progressDialog.setProgress(0);
          progressDialog.setMax(maxValue);
          progressDialog.setMessage("Cleaning. Please wait...");
        }
      });
      cleanUpDir(srcDir, progressDialog);

      result = true;
    }
    catch (IOException e) {
      // The alert's button also dismisses the progress dialog, which would otherwise stay open
      // after a failed copy.
      handler.post(new Runnable() {
        @Override
        public void run() {

          AlertDialog.Builder builder = AlertFactory.getFactory(context);
          builder.setMessage(ERROR_UNKNOWN)
          .setCancelable(false)
          .setNegativeButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
              progressDialog.dismiss();
            }

          });
          AlertDialog alert = builder.create();
          alert.show();
        }
      });
    }
    return result;
  }

  /**
   * Running totals filled in by directoryInfo: total bytes and number of regular files,
   * directories not counted.
   */
  private class DirInfo {
    public long size = 0;
    public int count = 0;
  }

  /**
   * srcDir must end in "/" because child paths are concatenated onto it. For example, a.bin of 10
   * bytes plus sub/b.bin of 5 bytes gives count 2 and size 15.
   */
  private void directoryInfo(String srcDir, DirInfo dirInfo) {
    File fc = new File(srcDir);
    if (fc.isDirectory()) {
      String[] files = fc.list();
      for (int i = 0; i < files.length; i++) {
        String file = files[i];
        File srcConnection = new File(srcDir + file);
        if (srcConnection.isDirectory()) {
          directoryInfo(srcDir + file + "/", dirInfo);
        } else {
          dirInfo.count++;
          dirInfo.size += srcConnection.length();
        }
      }
    }
  }

  /**
   * Mirrors the tree depth-first: each subdirectory is created at the destination before its
   * contents are copied into it. Both directory strings must end in "/".
   */
  private void copyDir(String srcDir, String dstDir, String[] files,
      final ProgressDialog progressDialog) throws IOException {
    for (int i = 0; i < files.length; i++) {
      String file = files[i];
      File srcConnection = new File(srcDir + file);
      if (srcConnection.isDirectory()) {

        mkDir(dstDir + file);

        String[] fls = srcConnection.list();
        copyDir(srcDir + file + "/", dstDir + file + "/", fls,
            progressDialog);
      } else {
        copyFile(srcConnection, dstDir + file);

        handler.post(new Runnable() {
          @Override
          public void run() {
            progressDialog.incrementProgressBy(1);
          }
        });
      }
    }
  }

  /**
   * Deletes depth-first so each directory is emptied before its own delete call. The given
   * directory itself is removed last, and only regular files advance the progress bar.
   */
  private void cleanUpDir(String dir, final ProgressDialog progressDialog) {

    File fc = new File(dir);
    if (fc.exists() && fc.isDirectory()) {
      String[] files = fc.list();
      for (int i = 0; i < files.length; i++) {
        String file = dir + files[i];
        File fileConnection = new File(file);
        if (fileConnection.isDirectory()) {
          cleanUpDir(file + "/", progressDialog);
        }
        if (fileConnection.isFile()) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              progressDialog.incrementProgressBy(1);
            }
          });
        }
        fileConnection.delete();
      }
      fc.delete();
    }
  }

  /**
   * getUpdateLocation runs first and sets the paths used here. The SD card path stays null until
   * the card is seen mounted; while it is null, nothing is made.
   */
  public static void createRequiredDirectories() {
    // Called first so that both static path fields are set before one is chosen.
    int currentOption = getUpdateLocation();
    String srcDir = "";
    if (currentOption == RADIO_LOCAL) {
      srcDir = updatePathInternal;
    } else {
      srcDir = updatePathSDCard;
    }
    if (srcDir != null) {
      mkDir(srcDir);
    }
  }

  /**
   * mkdirs also creates any missing parent directories.
   */
  private static void mkDir(String path) {
    File fileConnection = new File(path);
    if (!fileConnection.exists() || !fileConnection.isDirectory()) {
      fileConnection.mkdirs();
    }
  }

  /**
   * The whole file is read into one array sized from its length, then written out in one call.
   */
  private void copyFile(File srcConnection, String dst) throws IOException {

    FileInputStream istream = null;
    FileOutputStream ostream = null;
    try {

      int size = (int) srcConnection.length();
      istream = new FileInputStream(srcConnection);
      byte[] data = new byte[size];
      int off = 0;
      // read may return fewer bytes than asked, so it loops until the array is full or the stream
      // ends. A 0-byte file asks for 0 bytes, leaves off at 0, and exits at once.
      do {
        int len = istream.read(data, off, size - off);
        if (len < 0) {
          break;
        }
        off += len;
      }
      while (off != size);
      istream.close();
      // Nulled after closing so the finally block does not close it a second time.
      istream = null;

      File dstConnection = new File(dst);
      // Any existing destination file is deleted first, so the copy replaces it rather than
      // writing over it.
      if (dstConnection.exists()) {
        dstConnection.delete();
        dstConnection = new File(dst);
      }

      dstConnection.createNewFile();
      dstConnection = new File(dst);

      ostream = new FileOutputStream(dstConnection);
      ostream.write(data);
      ostream.flush();
      ostream.close();
    }
    finally {
      if (istream != null) {
        try {
          istream.close();
        } catch (IOException e) {
        }
      }
      if (ostream != null) {
        try {
          ostream.close();
        } catch (IOException e) {
        }
      }
    }
  }

  private void initRadioButtons(Context context) {
    if (buttonGroup == null) {
      buttonGroup = new RadioGroup(context);
      radioButtons = new Vector<RadioButton>();
      final int updateLocation = getUpdateLocation();

      RadioButton localMemory = new RadioButton(context);
      localMemory.setText("File system");
      localMemory.setTextColor(Color.WHITE);
      localMemory.setId(RADIO_LOCAL);
      buttonGroup.addView(localMemory);
      radioButtons.addElement(localMemory);

      RadioButton sdCard = new RadioButton(context);
      sdCard.setText("SDCard");
      sdCard.setTextColor(Color.WHITE);
      sdCard.setId(RADIO_SDCARD);
      buttonGroup.addView(sdCard);
      radioButtons.addElement(sdCard);
      // Works because the button ids were set to the option values 0 and 1.
      buttonGroup.check(updateLocation);
    }
  }
  
  private TextView getDescription(Context context) {
    if (description == null) {
      description = new TextView(context);
      description.setText("Default options:");
      description.setTextColor(Color.WHITE);
    }
    return description;
  }

  /**
   * A saved value always wins; without one the default is the SD card when it is writable and
   * internal storage otherwise.
   */
  public static int getUpdateLocation() {
    SharedPreferences settings = Manager.getInstance()
        .getApplicationContext().getSharedPreferences(
            CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    if (isSDCardAvailable()) {
      return settings.getInt(UPDATE_LOCATION, RADIO_SDCARD);
    } else {
      return settings.getInt(UPDATE_LOCATION, RADIO_LOCAL);
    }
  }

  public static void setUpdateLocation(int checked) {
    SharedPreferences settings = Manager.getInstance()
        .getApplicationContext().getSharedPreferences(
            CDS.UPDATE_OPTION_PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(UPDATE_LOCATION, checked);
    // commit writes synchronously, so the new value is on disk before saveOptions goes on.
    editor.commit();
  }
  
  /**
   * True only when the update subdirectory under the current path exists and lists at least one
   * entry. An empty or unlistable directory is thrown as an IOException, then caught and logged,
   * giving false.
   */
  public static boolean isUpdateOnStorage() {
    boolean isUpdatedOnStorage = false;
    String updateDirName = UpdateTab.getUpdatePath() + CDS.UPDATE_DIR;
    try {
      File updateDir = new File(updateDirName);
      if (updateDir.exists()) {
        String[] files = updateDir.list();
        if (files == null || files.length == 0) {
          throw new IOException("update/ dir is empty or not exist.") ;
        }
        isUpdatedOnStorage = true;
      }
    } catch (Exception e) {
      RALNOTORLogger.d(TAG, "isUpdatedOnStorage " + e);
    }
    return isUpdatedOnStorage;
  }
}
