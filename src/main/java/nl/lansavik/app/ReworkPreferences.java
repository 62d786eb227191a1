/*
 * Wraps the private "reworkData" SharedPreferences file with typed getters and setters. Missing
 * values read as null for strings and -1 for int and long, and the add methods skip empty strings
 * and -1, so storing such a value leaves any earlier value in place. Encrypted strings pass
 * through SecureString and are stored as Base64 text in the same file. Writes use apply, so they
 * are visible in memory at once and reach disk asynchronously.
 */
package nl.lansavik.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ReworkPreferences {
  private SharedPreferences sharedPreferences;
  private Context mContext;

  ReworkPreferences (Context context) {
    mContext = context;
    sharedPreferences = context.getSharedPreferences("reworkData", Context.MODE_PRIVATE);
  }

  void addData(String key, String value) {
    // Null or empty values are skipped and the old value stays; removeData is the way to delete a
    // key.
    if (!TextUtils.isEmpty(value)) {
      sharedPreferences.edit().putString(key, value).apply();
    }
  }

  void addData(String key, int value) {
    // -1 is what getInt returns for a missing key, so it is never written.
    if (value != -1) {
      sharedPreferences.edit().putInt(key, value).apply();
    }
  }

  void addData(String key, long value) {
    if (value != -1) {
      sharedPreferences.edit().putLong(key, value).apply();
    }
  }

  void addData(String key, boolean value) {
    sharedPreferences.edit().putBoolean(key, value).apply();
  }

  void addEncryptedData(String key, String value) {
    if (!TextUtils.isEmpty(value)) {
      try {
        // encrypt returns null on failure, and addData then stores nothing because a null string
        // counts as empty.
        addData(key, SecureString.encrypt(mContext, value));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  String getString(String key) {
    return sharedPreferences.getString(key, null);
  }

  int getInt(String key) {
    return sharedPreferences.getInt(key, -1);
  }

  long getLong(String key) {
    return sharedPreferences.getLong(key, -1);
  }

  boolean hasKey(String key) {
    return sharedPreferences.contains(key);
  }

  Boolean getBoolean(String key) {
    // A missing key reads as false; hasKey tells a stored false apart from an absent one.
    return sharedPreferences.getBoolean(key, false);
  }

  String getEncryptedString(String key) {
    String encodedString = this.getString(key);
    String decryptedString = null;

    if (!TextUtils.isEmpty(encodedString)) {
      // decrypt returns null on failure, so callers get null alike for a missing, empty or
      // unreadable value.
      decryptedString = SecureString.decrypt(mContext, encodedString);
    }

    return decryptedString;
  }

  void removeData(String key) {
    sharedPreferences.edit().remove(key).apply();
  }

  void clearAll() {
    sharedPreferences.edit().clear().apply();
  }
}
