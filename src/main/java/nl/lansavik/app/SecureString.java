/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android Keystore under one
 * alias. Both public methods first call getPrivateKey, which creates the pair on first use or when
 * the stored entry cannot be recovered; encrypt uses the public key from the entry's certificate
 * and decrypt the private key, with Base64 text between them. Every exception is logged and turned
 * into a null result, so callers must treat null as failure. Once an unrecoverable key is
 * replaced, text encrypted under the old key cannot be decrypted with the new one.
 */
package nl.lansavik.app;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class SecureString {
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String ALIAS = "ReworkKeyStore";
  private static final String TAG = "---SecureString";
  private static final String TYPE_RSA = "RSA";
  private static final String CYPHER = "RSA/ECB/PKCS1Padding";
  private static final String ENCODING = "UTF-8";

  /**
   * The input is encoded as UTF-8 and written through a cipher stream; closing the stream finishes
   * the cipher and writes the encrypted block, so close must come before toByteArray.
   */
  public static String encrypt(Context context, String input) {
    try {
      KeyStore.PrivateKeyEntry privateKey = getPrivateKey(context);
      if (privateKey != null) {
        PublicKey publicKey = privateKey.getCertificate().getPublicKey();
        Cipher cipher = Cipher.getInstance(CYPHER);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(input.getBytes(ENCODING));
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        // Base64.DEFAULT adds line breaks, and decrypt decodes with the same flag. A 384-byte
        // block becomes 512 characters plus newlines.
        return Base64.encodeToString(vals, Base64.DEFAULT);
      }

      // Null here means no usable private key entry could be loaded or created.
      return null;
    } catch (Exception e) {
      Utils.error("Encrypt", e);
      return null;
    }
  }

  public static String decrypt(Context context, String cipherText) {
    try {
      KeyStore.PrivateKeyEntry privateKey = getPrivateKey(context);
      if (privateKey != null) {
        PrivateKey mPrivateKey = privateKey.getPrivateKey();
        Cipher cipher = Cipher.getInstance(CYPHER);
        cipher.init(Cipher.DECRYPT_MODE, mPrivateKey);

        // Decoding with Base64.DEFAULT accepts the line breaks that encrypt inserted.
        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), cipher);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // read returns -1 only once the cipher has finished, so the loop collects the whole
        // plaintext byte by byte before it is copied into an array.
        while ((nextByte = cipherInputStream.read()) != -1) {
          values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for (int i = 0; i < bytes.length; i++) {
          bytes[i] = values.get(i).byteValue();
        }

        return new String(bytes, 0, bytes.length, ENCODING);
      }

      return null;
    } catch (Exception e) {
      Utils.error("Decrypt", e);
      return null;
    }
  }

  private static KeyStore.PrivateKeyEntry getPrivateKey(Context mContext) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
    // The Android Keystore has no file to read, so load takes null just to initialise it.
    keyStore.load(null);
    KeyStore.Entry keyEntry = null;

    try {
      keyEntry = keyStore.getEntry(ALIAS, null);
    } catch (UnrecoverableKeyException exception) {
      Utils.error("Unrecoverable key", exception);
      // Ensure old key is removed and a new one created.
      exception.printStackTrace();
      keyStore.deleteEntry(ALIAS);
    }

    if (keyEntry == null) {
      Utils.warn("SecureString", "No key found under alias: " + ALIAS);
      Utils.warn("SecureString", "Generating new key...");
      try {
        createKeys(mContext);
        // The keystore is loaded again so the entry just generated can be read back.
        keyStore = KeyStore.getInstance(KEYSTORE);
        keyStore.load(null);
        keyEntry = keyStore.getEntry(ALIAS, null);
        if (keyEntry == null) {
          Utils.warn("SecureString", "Generating new key failed...");
          return null;
        }
      } catch (NoSuchProviderException exception) {
        Utils.error("Generating new key failed", exception);
        exception.printStackTrace();
        return null;
      } catch (InvalidAlgorithmParameterException exception) {
        Utils.error("Generating new key failed", exception);
        exception.printStackTrace();
        return null;
      }
    }
    // An alias holding any other kind of entry is not replaced; the call gives null.
    if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
      Utils.warn("SecureString", "Not an instance of a PrivateKeyEntry, abort");
      return null;
    }

    return (KeyStore.PrivateKeyEntry) keyEntry;
  }

  private static void createKeys(Context mContext) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The certificate that wraps the public key is valid from now until 25 years later.
    Calendar start = new GregorianCalendar();
    Calendar end = new GregorianCalendar();
    end.add(Calendar.YEAR, 25);

    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
            .setAlias(ALIAS)
            .setSubject(new X500Principal("CN=" + ALIAS))
            .setSerialNumber(BigInteger.valueOf(1337))
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .setKeySize(3072)
            .build();

    // Naming the AndroidKeyStore provider makes the generated pair be stored under ALIAS; the
    // returned pair itself is only logged.
    KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(TYPE_RSA, KEYSTORE);
    kpGenerator.initialize(spec);
    KeyPair kp = kpGenerator.generateKeyPair();
    Utils.debug("SecureString", "Public key generated - " + kp.getPublic().toString());
  }
}
