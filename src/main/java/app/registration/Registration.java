/*
 * Manages per-machine license state by packing license fields into a large integer, scrambling it
 * by multiplying modulo 2^64 − 59, and storing the resulting key in two files in the user's home
 * directory. A trial start time and a count of remaining seconds are kept inside an entry of the
 * program's own jar. loadRegistration reads both files, cross-checks them, turns the record into a
 * transfer-code record when they disagree or the trial is over, and rewrites both files. The
 * public check methods then drive Swing dialogs that fill in the same RegistrationRecord and save
 * it. Each file's modification time carries a time slot in 0..66 that must match the key's part2
 * field, and the trial check registers a shutdown hook that subtracts this run's duration from the
 * stored seconds.
 */
package app.registration;

import app.gui.BaseDialog;
import app.gui.Dialogs;
import app.gui.FormPanel;
import app.gui.OkCancelDialog;
import app.util.ErrorText;
import app.util.RegisterEditor;
import archive.jar.JarFileEditor;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Support for program registration.
 */
public class Registration
{
  // Constants used for calculating serial keys.

  private static final int KEY_FACTOR_A = 2;
  /**
   * These radixes define a mixed-radix number: each field is a digit below its radix, packed by
   * multiply-then-add and unpacked by mod-then-divide in reverse order, so a field value at or
   * above its radix spills into the next field.
   */
  private static final BigInteger KEY_FACTOR_A_BIG = BigInteger.valueOf(KEY_FACTOR_A);

  private static final int KEY_FACTOR_B = 2;
  private static final BigInteger KEY_FACTOR_B_BIG = BigInteger.valueOf(KEY_FACTOR_B);

  private static final int KEY_FACTOR_C = 10;
  private static final BigInteger KEY_FACTOR_C_BIG = BigInteger.valueOf(KEY_FACTOR_C);

  private static final int KEY_FACTOR_D = 20;
  private static final BigInteger KEY_FACTOR_D_BIG = BigInteger.valueOf(KEY_FACTOR_D);

  private static final int KEY_FACTOR_E = 10;
  private static final BigInteger KEY_FACTOR_E_BIG = BigInteger.valueOf(KEY_FACTOR_E);

  private static final int KEY_FACTOR_F = 1000;
  private static final BigInteger KEY_FACTOR_F_BIG = BigInteger.valueOf(KEY_FACTOR_F);

  /**
   * KEY_RANGE is 65536, the radix for the 16-bit name checksum that crc16Checksum produces.
   */
  private static final int KEY_RANGE = 1 << 16;
  private static final BigInteger KEY_RANGE_BIG = BigInteger.valueOf(KEY_RANGE);

  private static final int KEY_FACTOR_G = 20000;
  private static final BigInteger KEY_FACTOR_G_BIG = BigInteger.valueOf(KEY_FACTOR_G);

  private static final int KEY_FACTOR_H = 500;
  private static final BigInteger KEY_FACTOR_H_BIG = BigInteger.valueOf(KEY_FACTOR_H);

  private static final int KEY_FACTOR_I = 2;
  private static final BigInteger KEY_FACTOR_I_BIG = BigInteger.valueOf(KEY_FACTOR_I);

  /**
   * KEY_FACTOR_J (67) is the radix of the time slot; every slot derived from a clock or file time
   * is taken mod 67, giving 0..66.
   */
  private static final int KEY_FACTOR_J = 67;
  private static final BigInteger KEY_FACTOR_J_BIG = BigInteger.valueOf(KEY_FACTOR_J);

  /**
   * encodeKey multiplies by KEY_FACTOR_K and adds a digit from the current second, and decodeKey
   * divides it back out, so one serial can encode to up to 101 different key strings.
   */
  private static final int KEY_FACTOR_K = 101;
  private static final BigInteger KEY_FACTOR_K_BIG = BigInteger.valueOf(KEY_FACTOR_K);

  // We take the serial key and multiply it by this number mod KEY_PRIME, to
  // form the registration key.
  private static final BigInteger KEY_MODULUS = new BigInteger("13891176665706064842");

  // KEY_PRIME = (2^KEY_BITS) - KEY_OFFSET.
  private static final int KEY_BITS = 64;
  private static final int KEY_OFFSET = 59;
  /**
   * KEY_PRIME is 2^64 − 59, about 1.8447e19; a packed value times 101 plus 100 must stay below it
   * or decoding returns another number. LicenseKey's radixes multiply to
   * 2·1000·2·500·67·65536·20000 ≈ 1.756e17, about 1.774e19 after ×101, so fields have little room
   * to widen. It must be declared before KEY_INVERSE, which uses it in static initialization.
   */
  private static final BigInteger KEY_PRIME = computeKeyPrime(KEY_BITS, KEY_OFFSET);

  // Multiplicative inverse of KEY_MODULUS mod KEY_PRIME, used to obtain
  // serial key from registration key.
  private static final BigInteger KEY_INVERSE = KEY_MODULUS.modInverse(KEY_PRIME);

  // Codes used in the key's expiry day field to mark special keys.
  public static final int FULL_CODE = 31;
  /**
   * LicenseKey compares expiryDay against these codes before treating it as a day number in
   * daysLeft.
   */
  public static final int EVAL_CODE = 37;
  public static final int TRANSFER_CODE = 39;

  private static final int SALT = 32;

  // Machine id against which the cached files are checked.
  private static int lastTrialDay = 0;

  // Cached registration file.
  private static File evalFile = null;

  // Cached key file.
  private static File licenseFile = null;

  /**
   * Compute 2^power - offset.
   */
  private static BigInteger computeKeyPrime(int power, int offset)
  {
    // BigInteger is needed because 2^64 does not fit in a long.
    BigInteger offsetBig = BigInteger.valueOf(offset);
    return BigInteger.valueOf(2).pow(power).subtract(offsetBig);
  }

  /**
   * Convert serial number to registration key.
   */
  private static String encodeKey(BigInteger serialNumber)
  {
   // Appends a low digit: serial × 101 + (current epoch second mod 101). Example: serial 5 at
   // second 1000 gives 5·101 + 91 = 596, and 596 × KEY_MODULUS mod KEY_PRIME becomes the decimal
   // key.
   serialNumber = serialNumber.multiply(KEY_FACTOR_K_BIG).add
      (BigInteger.valueOf(((int) ((System.currentTimeMillis() / 1000) % KEY_FACTOR_K))));
    // The result is below 2^64 − 59, so the decimal string has at most 20 digits.
    return serialNumber.multiply(KEY_MODULUS).mod(KEY_PRIME).toString();
  }

  /**
   * Convert registration key to serial number.
   */
  private static BigInteger decodeKey(String key)
  {
    try
    {
      // new BigInteger throws NumberFormatException for text that is not a decimal integer,
      // including the empty string; that case decodes to zero, so every LicenseKey field becomes
      // 0.
      BigInteger keyBig = new BigInteger(key);
      // Multiplying by KEY_INVERSE undoes the KEY_MODULUS step (596 from the encodeKey example
      // comes back), and integer division by 101 drops the time digit (596 / 101 = 5).
      return keyBig.multiply(KEY_INVERSE).mod(KEY_PRIME).divide(KEY_FACTOR_K_BIG);
    }
    catch (NumberFormatException e)
    {
      return BigInteger.ZERO;
    }
  }

  /**
   * Compute a 16-bit checksum of a string.
   */
  private static int crc16Checksum(String text)
  {
    // Case is made irrelevant and only letters are used.
    int rv = 0;
    // Lowercasing before the letter filter means "Acme Ltd" and "acme-LTD" give the same checksum;
    // digits, spaces and punctuation do not affect it.
    text = text.toLowerCase();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c >= 'a' && c <= 'z')
      {
        // Based on 16-bit CRC algorithm.
        rv ^= c;
        // Runs eight shift steps per letter with the reflected polynomial 0xA001, starting from 0;
        // rv never exceeds 16 bits, so the result lies in 0..65535 and fits the KEY_RANGE digit.
        for (int j = 0; j < 8; j++)
        {
          if ((rv & 0x01) != 0)
            rv = (rv >> 1) ^ 0xA001;
          else
            rv >>= 1;
        }
      }
    }
    return rv % (0x10000);
  }

  /**
   * Called to tell the user that their evaluation period has expired.
   */
  private static void showEvaluationExpired(JDialog parent)
  {
    Dialogs.showError(parent, "Your evaluation period for\nthis product has expired.", "Error");
  }

  /**
   * Get the file that holds the registration details.
   */
  private static synchronized File getEvaluationFile(int machineId)
  {
    // Both getters share this check, so a machineId that differs from lastTrialDay clears both
    // cached File objects, whichever getter is called.
    if (machineId != lastTrialDay)
    {
      evalFile = null;
      licenseFile = null;
    }
    if (evalFile == null)
    {
      // If the home directory is not writable the program shows an error and terminates instead of
      // returning, so callers never receive null.
      File directory = new File(System.getProperty("user.home"));
      if (!directory.canWrite())
      {
        Dialogs.showError(null, "Cannot register or check registration.\n" +
                                "You do not have permission to write to\n" +
                                "the directory " + directory, "Error");
        System.exit(1);
      }
      // The file name includes machineId, so each id has its own tab-separated record file.
      evalFile = new File(directory, ".examplesoft" + machineId + ".reg");
    }
    return evalFile;
  }

  /**
   * Get the file that holds the encoded serial key.
   */
  private static synchronized File getLicenseFile(int machineId)
  {
    if (machineId != lastTrialDay)
    {
      evalFile = null;
      licenseFile = null;
    }
    if (licenseFile == null)
    {
      File directory = new File(System.getProperty("user.home"));
      if (!directory.canWrite())
      {
        Dialogs.showError(null, "Cannot register or check registration.\n" +
                                "You do not have permission to write to\n" +
                                "the directory " + directory, "Error");
        System.exit(1);
      }
      // On Windows the key file gets a name ending in .dat; elsewhere it gets a dot-prefixed name.
      // Both embed machineId × 309 + 21973; for example, id 3 gives 22900, so Nfa22900.dat or
      // .nfa22900.
      if (System.getProperty("os.name").indexOf("Windows") != -1)
      {
        licenseFile = new File(directory, "N" + "f" + "a" + (machineId * 309 + 21973) + "." + "dat");
      }
      else
      {
        licenseFile = new File(directory, ".nfa" + (machineId * 309 + 21973));
      }
    }
    return licenseFile;
  }

  /**
   * Check whether the user is currently within the evaluation period, and
   * register a shutdown hook that records the run time. Returns false if
   * the evaluation period has run out or can't be checked.
   */
  private static boolean checkTrialPeriod(RegistrationRecord registration)
  {
    // Only evaluation registrations are time limited.
    if (registration.status != RegistrationRecord.STATUS_EVALUATION)
      return true;

    // Transferred keys are not time limited.
    if (registration.license.isTransferred())
      return true;

    // Remember when this run started.
    trialStartSeconds = (int) (System.currentTimeMillis() / 1000);

    // Calculate the real end date of the evaluation period.
    int endDate = (registration.license.expiryDay + 1) * 24 * 60 * 60;

    // Load start date/grace period from the resource.
    try
    {
      // trialStartSeconds is set just above and read later by ShutdownTimeSaver, so it must be
      // assigned before the hook is registered. loadState opens the jar lazily, so a missing jar
      // or entry lands in the catch and fails the check.
      TimeStore.loadState();

      // If the stored time is later than the current time, use the stored
      // time instead.
      int evalStartDate = trialStartSeconds;
      // Keeps the later of the stored start and now, so the stored start only ever moves forward.
      // Example: expiryDay 100 gives endDate 101 × 86400 = 8,726,400; with a start of 8,700,000
      // and 50,000 grace seconds, the grace is cut to 26,400.
      if (TimeStore.startTime > evalStartDate)
        evalStartDate = TimeStore.startTime;
      else
        TimeStore.startTime = evalStartDate;

      // If the grace period would end after the real end date, shorten it.
      if (endDate - evalStartDate < TimeStore.graceSeconds)
        TimeStore.graceSeconds = endDate - evalStartDate;

      // Store the start date/grace period back to the resource.
      TimeStore.saveState();
      // closeResource also clears resourceEntry, so the shutdown hook's later loadState rereads
      // the entry from the jar instead of reusing these in-memory values.
      TimeStore.closeResource();

      // If the grace period is zero or less, the trial has expired!
      if (TimeStore.graceSeconds <= 0)
        return false;

      // Register shutdown hook to subtract run time from grace period.
      Runtime.getRuntime().addShutdownHook(new ShutdownTimeSaver());
    }
    catch (Exception e)
    {
      // Any exception, including a missing jar entry, makes the caller treat the trial as over.
      return false;
    }

    return true;
  }

  /**
   * Load existing registration status.
   */
  private static synchronized RegistrationRecord loadRegistration(int machineId)
  {
    // Read both data records.
    RegistrationRecord newReg = loadRecord(machineId);
    // The record is kept only if neither read is invalid and both keys decode to equal fields. An
    // empty key in the evaluation file must be matched by an empty key file, and a key with no key
    // file is tolerated only for a version-0 key. Because of short-circuiting, checkTrialPeriod,
    // and so its shutdown hook, runs only when all of these hold and the status is not expired.
    RegistrationRecord oldReg = readLegacyRecord(machineId);

    // The registration is only kept if both records are valid and agree;
    // otherwise it is replaced by a transfer registration.
    if (newReg.status != RegistrationRecord.STATUS_INVALID &&
        oldReg.status != RegistrationRecord.STATUS_INVALID &&
        (newReg.status != RegistrationRecord.STATUS_NONE ||
         oldReg.status == RegistrationRecord.STATUS_NONE) &&
        (newReg.status == RegistrationRecord.STATUS_NONE ||
         oldReg.status != RegistrationRecord.STATUS_NONE ||
         newReg.license.version == 0) &&
        newReg.license.equals(oldReg.license))
    {
      // Expired or out of the evaluation period.
      if (newReg.status == RegistrationRecord.STATUS_EXPIRED ||
          !checkTrialPeriod(newReg))
        newReg.registerFrom(newReg);
    }
    else
    {
      // registerFrom runs on newReg, so names, machineId and timeSlot come from newReg; oldReg
      // only supplies the reference when newReg's is 0. The result has STATUS_EXPIRED.
      newReg.registerFrom(oldReg);
    }

    // Ensure that both files are updated.
    saveRecord(newReg);

    // Return the new registration structure.
    return newReg;
  }

  /**
   * Loads the registration file.
   */
  public static synchronized RegistrationRecord loadRecord(int machineId)
  {
    // A missing file returns this fresh record with STATUS_NONE and an empty key, while an
    // existing file with no usable line ends as STATUS_INVALID.
    RegistrationRecord rv = new RegistrationRecord(machineId);

    // Open the existing registration file (if any).
    File regFile = getEvaluationFile(machineId);
    if (!regFile.exists())
      return rv;

    // Read the file into memory.
    BufferedReader in = null;
    try
    {
      // Derive the time slots from the file's last modification date.
      long modTime = regFile.lastModified() / 1000;
      // The file time in seconds mod 67 recovers the slot that writeRegistrationFile encoded; the
      // two offset slots accept times 3600 seconds either side as well.
      rv.timeSlot = (int) (modTime % KEY_FACTOR_J);
      rv.timeOffsetA = (int) ((modTime - 3600) % KEY_FACTOR_J);
      rv.timeOffsetB = (int) ((modTime + 3600) % KEY_FACTOR_J);
      in = new BufferedReader(new FileReader(regFile));
      String line;
      while ((line = in.readLine()) != null)
      {
        // Skip comment lines.
        if (line.charAt(0) != '#')
        {
          // Split the line at tabs.
          int numTabs = 1;
          // Counts tabs to size the array: n tabs give n + 1 fields, and empty fields, including
          // trailing ones, are kept.
          for (int i = 0; i < line.length(); i++)
          {
            if (line.charAt(i) == '\t')
              numTabs++;
          }
          String[] fields = new String[numTabs];
          int tabIndex = 0;
          int beginIndex = 0;
          for (int i = 0; i < line.length(); i++)
          {
            if (line.charAt(i) == '\t')
            {
              fields[tabIndex++] = line.substring(beginIndex, i);
              beginIndex = i + 1;
            }
          }
          fields[tabIndex] = line.substring(beginIndex);
          // Lines with fewer than three fields are skipped; the first line with three or more
          // decides the result and returns.
          if (fields.length >= 3)
          {
            rv.serialKey = fields[0];
            rv.license = new LicenseKey(rv.serialKey);
            rv.userName = fields[1];
            rv.companyName = fields[2];
            // With three or four fields the entered names are not stored, so the registered names
            // stand in for them.
            if (fields.length >= 5)
            {
              rv.enteredUser = fields[3];
              rv.enteredCompany = fields[4];
            }
            else
            {
              rv.enteredUser = rv.userName;
              rv.enteredCompany = rv.companyName;
            }
            // Checks run in order. An empty key means none. A key for another machineId, a
            // checksum not matching the registered names, or a key outside the validity window is
            // invalid, and so is a part2 more than 2 from all three slots. The differences are not
            // taken mod 67, so slots 0 and 66 are 66 apart.
            if (rv.serialKey.equals(""))
              rv.status = RegistrationRecord.STATUS_NONE;
            else if (rv.license.productCode != rv.machineId ||
                     rv.license.checksum != crc16Checksum(rv.userName + rv.companyName) ||
                     !rv.license.isValid())
              rv.status = RegistrationRecord.STATUS_INVALID;
            else if (Math.abs(rv.license.part2 - rv.timeSlot) > 2 &&
                     Math.abs(rv.license.part2 - rv.timeOffsetA) > 2 &&
                     Math.abs(rv.license.part2 - rv.timeOffsetB) > 2)
              rv.status = RegistrationRecord.STATUS_INVALID;
            else
            {
              // Accept the key's time slot.
              rv.refreshStatus();
              // After refreshStatus, the key's slot replaces the one derived from the file, so the
              // next save encodes the key's own slot into the file time.
              rv.timeSlot = rv.license.part2;
            }
            return rv;
          }
        }
      }
    }
    catch (IOException e)
    {
      // A read error terminates the program after the message.
      Dialogs.showError(null, "Cannot read registration file:\n" + ErrorText.describe(e), "Registration error");
      System.exit(1);
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException e)
      {
      }
    }

    // If the registration file holds no record or can't be read,
    // report an invalid status
    rv.status = RegistrationRecord.STATUS_INVALID;
    return rv;
  }

  /**
   * Reads the key file.
   */
  private static synchronized RegistrationRecord readLegacyRecord(int machineId)
  {
    // As in loadRecord, a missing key file yields STATUS_NONE.
    RegistrationRecord rv = new RegistrationRecord(machineId);

    // Open the existing key file (if any).
    File regFile = getLicenseFile(machineId);
    if (!regFile.exists())
      return rv;

    // Read the file into memory.
    FileInputStream in = null;
    try
    {
      // Derive the time slots from the file's last modification date.
      in = new FileInputStream(regFile);
      // Reads once, up to 100 bytes; the stored value is below 2^64, so its byte form is at most 9
      // bytes.
      byte[] buffer = new byte[100];
      int bufSize = in.read(buffer);
      // Time is taken here in whole minutes mod 67, with ±60-minute alternatives, matching how
      // writeLegacyFile builds the file time.
      long modTime = regFile.lastModified() / 60000;
      rv.timeSlot = (int) (modTime % KEY_FACTOR_J);
      rv.timeOffsetA = (int) ((modTime + 60) % KEY_FACTOR_J);
      rv.timeOffsetB = (int) ((modTime - 60) % KEY_FACTOR_J);

      // Load serial key and decode license details.
      rv.serialKey = decodeSerialKey(buffer, bufSize);
      rv.license = new LicenseKey(rv.serialKey);
      // The key file holds only the key, so names stay empty and the name checksum is not tested
      // here.
      rv.userName = "";
      rv.companyName = "";
      rv.enteredUser = "";
      rv.enteredCompany = "";

      // Generate status.
      if (rv.serialKey.equals(""))
        rv.status = RegistrationRecord.STATUS_NONE;
      else if (rv.license.productCode != rv.machineId ||
               !rv.license.isValid())
        rv.status = RegistrationRecord.STATUS_INVALID;
      else if (rv.license.version == 0)
      {
        // Accept the key's time slot.
        rv.refreshStatus();
        // Version-0 keys skip the slot comparison entirely; other versions need part2 to equal one
        // of the three slots exactly, with no ±2 tolerance.
        rv.timeSlot = rv.license.part2;
      }
      else if (rv.license.part2 == rv.timeSlot ||
               rv.license.part2 == rv.timeOffsetA ||
               rv.license.part2 == rv.timeOffsetB)
      {
        // Accept the key's time slot.
        rv.refreshStatus();
        rv.timeSlot = rv.license.part2;
      }
      else
        rv.status = RegistrationRecord.STATUS_INVALID;
      return rv;
    }
    catch (IOException e)
    {
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (IOException e)
      {
      }
    }

    // If there was an exception reading the file, report an
    // invalid status.
    rv.status = RegistrationRecord.STATUS_INVALID;
    // Reached only when an IOException was swallowed above.
    return rv;
  }

  /**
   * Save the registration to both files.
   */
  public static synchronized void saveRecord(RegistrationRecord registration)
  {
    // loadRegistration expects both files to carry the same key, so both are always written
    // together.
    writeRegistrationFile(registration);
    writeLegacyFile(registration);
  }

  /**
   * Scrambles the already encoded decimal key again with KEY_MODULUS mod KEY_PRIME and returns
   * BigInteger's big-endian two's-complement bytes, which decodeSerialKey reverses with
   * KEY_INVERSE. An empty key encodes as zero.
   */
  private static byte[] encodeSerialBytes(String serialKey)
  {
    BigInteger newKey;
    if (serialKey.equals(""))
      newKey = BigInteger.ZERO;
    else
      newKey = new BigInteger(serialKey);
    return newKey.multiply(KEY_MODULUS).mod(KEY_PRIME).toByteArray();
  }

  /**
   * Only the first bufferSize bytes are used, and a leading zero byte from toByteArray keeps the
   * value positive. A zero result maps back to the empty key string, matching encodeSerialBytes.
   */
  private static String decodeSerialKey(byte[] buffer, int bufferSize)
  {
    byte[] bytes = new byte[bufferSize];
    for (int i = 0; i < bufferSize; i++)
      bytes[i] = buffer[i];
    BigInteger result = new BigInteger(bytes).multiply(KEY_INVERSE).mod(KEY_PRIME);
    if (result.signum() == 0)
      return "";
    else
      return result.toString();
  }

  /**
   * With no key nothing is written, so an existing key file is left as it was.
   */
  private static synchronized void writeLegacyFile(RegistrationRecord registration)
  {
    if (registration.serialKey.equals(""))
      return;
    FileOutputStream out = null;
    try
    {
      File regFile = getLicenseFile(registration.machineId);
      // The time base is the existing file's modification time, or, for a new file, the current
      // time moved back by a fixed amount.
      long needMidnTimeMs;
      if (regFile.exists())
        needMidnTimeMs = regFile.lastModified();
      else
        needMidnTimeMs = System.currentTimeMillis() - 8665980000L;

      // Encode the time slot in the modification time.
      needMidnTimeMs = needMidnTimeMs / 4020000;
      // Rounds down to a multiple of 4,020,000 ms (67 × 60000), then forms minutes = base × 67 +
      // timeSlot and adds 17 seconds. Example: base 10,000,000 ms with slot 5 gives 2 × 67 + 5 =
      // 139, then (139 × 60 + 17) × 1000 = 8,357,000 ms. readLegacyRecord gets 139 minutes back,
      // and 139 mod 67 = 5.
      needMidnTimeMs = needMidnTimeMs * KEY_FACTOR_J;
      needMidnTimeMs += registration.timeSlot;
      needMidnTimeMs *= 60;
      needMidnTimeMs += 17;
      needMidnTimeMs *= 1000;

      // Write the key to the file.
      out = new FileOutputStream(regFile);
      out.write(encodeSerialBytes(registration.serialKey));
      // The stream is closed before setLastModified because writing updates the modification time;
      // setting the time after closing keeps the encoded value.
      out.close();

      regFile.setLastModified(needMidnTimeMs);
    }
    catch (IOException e)
    {
      // Write failures are ignored.
    }
    finally
    {
      try
      {
        if (out != null)
          out.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Unlike the key file, this file is rewritten even with an empty key, giving a line that
   * loadRecord reads back as STATUS_NONE.
   */
  private static synchronized void writeRegistrationFile(RegistrationRecord registration)
  {
    try
    {
      // Write the contents back to the registration file.
      File regFile = getEvaluationFile(registration.machineId);
      // PrintWriter records write errors instead of throwing, so the catch below is reached when
      // the file cannot be opened.
      PrintWriter out = new PrintWriter(new FileOutputStream(regFile));
      out.println(registration.serialKey + "\t" +
        registration.userName + "\t" + registration.companyName + "\t" +
        registration.enteredUser + "\t" + registration.enteredCompany);
      out.close();

      // Encode the time slot in the modification time.
      long modTime = regFile.lastModified();
      // Example: modification time 1,000,000 ms with slot 5 gives 1,000,000 − 62,000 + 5,000 =
      // 943,000 ms; loadRecord reads 943 seconds, and 943 mod 67 = 5.
      regFile.setLastModified(modTime - modTime % 67000L + registration.timeSlot * 1000);
    }
    catch (IOException e)
    {
      Dialogs.showError(null, "Cannot write registration file:\n" + ErrorText.describe(e), "Registration error");
      System.exit(1);
    }
  }

  /**
   * Epoch second at which checkTrialPeriod started timing this run; ShutdownTimeSaver subtracts it
   * from the exit time.
   */
  private static int trialStartSeconds;

  /**
   * Runs as a JVM shutdown hook: it rereads the jar entry, subtracts the seconds elapsed since
   * trialStartSeconds from graceSeconds, and raises startTime to the exit time. Example: a run
   * from second 1000 to 1600 with 5000 grace seconds leaves 4400.
   */
  private static class ShutdownTimeSaver extends Thread
  {
    public void run()
    {
      int currentTime = (int) (System.currentTimeMillis() / 1000);
      int usedTime = currentTime - trialStartSeconds;
      try
      {
        TimeStore.loadState();
        TimeStore.graceSeconds -= usedTime;
        if (currentTime > TimeStore.startTime)
          TimeStore.startTime = currentTime;
        TimeStore.saveState();
        TimeStore.closeResource();
      }
      catch (Exception e)
      {
        // Failures are ignored while shutting down.
      }
    }
  }

  /**
   * Performs an interactive registration.
   * @return true if the program can continue.
   */
  public static boolean checkRegistered(int machineId)
  {
    // A full registration returns true with no dialog; any status other than full or evaluation
    // terminates at once.
    RegistrationRecord registration = loadRegistration(machineId);
    if (registration.status == RegistrationRecord.STATUS_FULL)
      return true;
    if (registration.status != RegistrationRecord.STATUS_EVALUATION)
      System.exit(1);
    // The dialogs write into this same record, so its status is read again after display returns:
    // full gives true, still evaluation gives false, and anything else exits.
    new RegisterDetailsDialog(registration).display();
    if (registration.status == RegistrationRecord.STATUS_EVALUATION)
      return false;
    if (registration.status == RegistrationRecord.STATUS_FULL)
      return true;
    System.exit(1);
    return false;
  }

  /**
   * Performs an interactive registration.
   * @return true if the program can continue.
   */
  public static boolean checkEvaluation(int machineId)
  {
    RegisterEditor.checkVersion("1.3");

    try
    {
      // A jar that cannot be located ends the program here; later loadState calls reuse this open
      // file until closeResource clears it.
      TimeStore.openResourceFile();
    }
    catch (FileNotFoundException e)
    {
      Dialogs.showException(null, e);
      System.exit(1);
    }

    RegistrationRecord registration = loadRegistration(machineId);
    // Outcome by status: none opens the intro dialog, evaluation shows a reminder, the evaluation
    // code or expired opens the details dialog, full returns true at once, and anything else
    // exits. After any dialog, full returns true, evaluation returns false, and anything else
    // exits.
    switch (registration.status)
    {
    case RegistrationRecord.STATUS_NONE:
      new RegistrationIntroDialog(registration).display();
      if (registration.status == RegistrationRecord.STATUS_FULL)
        return true;
      if (registration.status == RegistrationRecord.STATUS_EVALUATION)
        return false;
      System.exit(1);
      break;

    case RegistrationRecord.STATUS_EVALUATION:
      // A daysLeft of 0 or 1 reads "today"; 5 reads "in 5 days".
      if (JOptionPane.showConfirmDialog(null, new String[]{
        "Your evaluation period for this product",
        "will expire " + (registration.license.daysLeft() <= 1?
          "today." : ("in " + registration.license.daysLeft() + " days.")),
        " ",
        "To continue using this product after the",
        " evaluation period, you need to purchase",
        " a product license.",
        " ",
        "Do you want to purchase a license now?"},
        "Evaluation reminder", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
      {
        new RegisterDetailsDialog(registration).display();
        if (registration.status == RegistrationRecord.STATUS_FULL)
          return true;
        if (registration.status == RegistrationRecord.STATUS_EVALUATION)
          return false;
        System.exit(1);
      }
      // Declining the reminder returns false, the same result as staying in evaluation after the
      // dialog.
      return false;

    case RegistrationRecord.STATUS_EVAL_ACTIVE:
    case RegistrationRecord.STATUS_EXPIRED:
      new RegisterDetailsDialog(registration).display();
      if (registration.status == RegistrationRecord.STATUS_FULL)
        return true;
      if (registration.status == RegistrationRecord.STATUS_EVALUATION)
        return false;
      System.exit(1);
      break;

    case RegistrationRecord.STATUS_FULL:
      return true;

    default:
      System.exit(1);
      break;
    }
    return false;
  }

  /**
   * Performs an interactive deregistration, then exits the program.
   */
  public static void deregister(int machineId, String productName)
  {
    RegisterEditor.checkVersion("1.3");

    // Only STATUS_FULL asks for confirmation and converts the key. STATUS_EVAL_ACTIVE, which a
    // completed deregistration leaves saved, goes straight to the transfer-key dialog, so that key
    // can be shown again. Every path ends in System.exit.
    RegistrationRecord registration = loadRegistration(machineId);
    switch (registration.status)
    {
    case RegistrationRecord.STATUS_FULL:
      new DeregisterConfirmDialog(registration, productName).display();
      break;

    case RegistrationRecord.STATUS_EVAL_ACTIVE:
      new DeregisterDialog(registration, productName).display();
      break;

    default:
      Dialogs.showError(null, "You do not have a full registration for\n" +
        productName + " on this machine.", "Error");
      break;
    }
    System.exit(1);
  }

  /**
   * Returns lines for display and exits unless the status is evaluation or full; full gives 5
   * lines, and evaluation adds a sixth with the days left.
   */
  public static String[] getRegistrationDetails(int machineId)
  {
    RegistrationRecord registration = loadRegistration(machineId);
    LicenseKey key = registration.license;
    if (registration.status != RegistrationRecord.STATUS_EVALUATION &&
        registration.status != RegistrationRecord.STATUS_FULL)
      System.exit(1);

    // Build the message.
    String[] rv = new String[registration.status == RegistrationRecord.STATUS_FULL? 5 : 6];
    rv[0] = "Registration details:";
    rv[1] = "   Reference: " + key.reference;
    rv[2] = "   License type: " + (registration.status == RegistrationRecord.STATUS_FULL? "Full" : "Evaluation");
    rv[3] = "   User: " + registration.userName;
    rv[4] = "   Company: " + registration.companyName;
    if (registration.status == RegistrationRecord.STATUS_EVALUATION)
    {
      rv[5] = "Registration will expire " + (key.daysLeft() <= 1?
        "today" : ("in " + key.daysLeft() + " days"));
    }
    return rv;
  }

  /**
   * Utility class for a registration record.
   */
  public static class RegistrationRecord
  {
    /**
     * Starts with no key and STATUS_NONE, sets all three slots to the current second mod 67, and
     * sets small codes for the Java specification, OS name and VM vendor that buildSerialKey and
     * buildAltKey pack into their output.
     */
    public RegistrationRecord(int machineId)
    {
      serialKey = "";
      license = new LicenseKey(serialKey);
      status = RegistrationRecord.STATUS_NONE;
      this.machineId = machineId;
      timeSlot = (int) ((System.currentTimeMillis() / 1000) % KEY_FACTOR_J);
      timeOffsetA = timeSlot;
      timeOffsetB = timeSlot;

      // Set java version code.
      String version = System.getProperty("java.specification.version");
      // Only specifications 1.2 to 1.5 get a nonzero code; any other version or a missing property
      // gives 0, which still fits the radix-10 digit.
      if (version == null)
        this.javaVersion = 0;
      else if (version.equals("1.5"))
        this.javaVersion = 5;
      else if (version.equals("1.4"))
        this.javaVersion = 4;
      else if (version.equals("1.3"))
        this.javaVersion = 3;
      else if (version.equals("1.2"))
        this.javaVersion = 2;
      else
        this.javaVersion = 0;

      // Set OS code.
      String osVersion = System.getProperty("os.name");
      // Order matters: Solaris is tested before SunOS, and each named Windows release before plain
      // "Windows", so "Windows XP" gets 12, not 2. Codes must stay below 20, the KEY_FACTOR_D
      // radix.
      if (osVersion.indexOf("Linux") != -1)
        this.osType = 1;
      else if (osVersion.indexOf("Solaris") != -1)
        this.osType = 3;
      else if (osVersion.indexOf("SunOS") != -1)
        this.osType = 4;
      else if (osVersion.indexOf("Mac") != -1)
        this.osType = 5;
      else if (osVersion.indexOf("AIX") != -1)
        this.osType = 6;
      else if (osVersion.indexOf("FreeBSD") != -1)
        this.osType = 7;
      else if (osVersion.indexOf("Windows 2000") != -1)
        this.osType = 8;
      else if (osVersion.indexOf("Windows 95") != -1)
        this.osType = 9;
      else if (osVersion.indexOf("Windows 98") != -1)
        this.osType = 10;
      else if (osVersion.indexOf("Windows NT") != -1)
        this.osType = 11;
      else if (osVersion.indexOf("Windows XP") != -1)
        this.osType = 12;
      else if (osVersion.indexOf("HP UX") != -1)
        this.osType = 13;
      else if (osVersion.indexOf("Windows") != -1)
        this.osType = 2;
      else
        this.osType = 0;

      // Set the VM vendor code.
      String vendor = System.getProperty("java.vendor");
      // Vendor codes 0..2 fit the radix-10 digit.
      if (vendor.indexOf("Sun") != -1)
        this.vendorType = 1;
      else if (vendor.indexOf("IBM") != -1)
        this.vendorType = 2;
      else
        this.vendorType = 0;
    }

    /**
     * Builds the product ID shown to the user. From most to least significant it holds reference
     * (radix 1000), 1 for any evaluation-type status (2), vendor (10), OS (20), Java version (10),
     * checksum of the entered names (65536), time slot (67), a zero digit (2) and machineId (500).
     * This layout differs from LicenseKey's, so LicenseKey(String) would not recover these fields
     * from it.
     */
    public String buildSerialKey()
    {
      int refCode = license.reference;
      // A zero reference is replaced by 1.
      if (refCode == 0) refCode = 1;
      int codeType = 0;
      if (status == STATUS_EVALUATION || status == STATUS_EXPIRED ||
          status == STATUS_EVAL_ACTIVE)
        codeType = 1;

      // Construct serial key.
      BigInteger serialKeyBig = BigInteger.ZERO;
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_F_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(refCode));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_B_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(codeType));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_C_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(vendorType));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_D_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(osType));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_E_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(javaVersion));
      serialKeyBig = serialKeyBig.multiply(KEY_RANGE_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(crc16Checksum(enteredUser + enteredCompany)));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_J_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(timeSlot));
      // Multiplying by 2 and adding nothing leaves a zero in that radix-2 position before
      // machineId is added.
      serialKeyBig = serialKeyBig.multiply(BigInteger.valueOf(2));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_H_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(machineId));
      return encodeKey(serialKeyBig);
    }

    /**
     * Transfer key shown on deregistration. It has the same fields as buildSerialKey but no
     * evaluation flag, and the reference sits below the time slot, just above the zero digit and
     * machineId. Since encodeKey adds a time digit, calls in different seconds may give different
     * strings.
     */
    public String buildAltKey()
    {
      int refCode = license.reference;
      if (refCode == 0) refCode = 1;

      // Construct serial key.
      BigInteger serialKeyBig = BigInteger.ZERO;
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_C_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(vendorType));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_D_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(osType));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_E_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(javaVersion));
      serialKeyBig = serialKeyBig.multiply(KEY_RANGE_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(crc16Checksum(enteredUser + enteredCompany)));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_J_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(timeSlot));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_F_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(refCode));
      serialKeyBig = serialKeyBig.multiply(BigInteger.valueOf(2));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_H_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(machineId));
      return encodeKey(serialKeyBig);
    }

    /**
     * Derives status from the key alone: empty is none, the full code is full, the evaluation code
     * is STATUS_EVAL_ACTIVE, the transfer code or a past expiry day is expired, and a dated key
     * not yet past its day is STATUS_EVALUATION.
     */
    void refreshStatus()
    {
      if (serialKey.equals(""))
        status = STATUS_NONE;
      else if (license.isFull())
        status = STATUS_FULL;
      else if (license.isEvaluation())
        status = STATUS_EVAL_ACTIVE;
      else if (license.isExpired())
        status = STATUS_EXPIRED;
      else
        status = STATUS_EVALUATION;
    }

    /**
     * Replaces this record's key with a new one carrying TRANSFER_CODE, version 1 and transferred
     * 0, which refreshes to expired. The reference comes from this record, else from newReg, else
     * 1. If either registered name is empty, both are replaced by the entered names, and any name
     * still empty becomes "None".
     */
    void registerFrom(RegistrationRecord newReg)
    {
      int refCode = license.reference;
      if (refCode == 0)
        refCode = newReg.license.reference;
      if (refCode == 0) refCode = 1;
      if (userName.equals("") || companyName.equals(""))
      {
        userName = enteredUser;
        companyName = enteredCompany;
      }
      if (userName.equals(""))
        userName = "None";
      if (companyName.equals(""))
        companyName = "None";
      // The checksum is computed from the final names, so loadRecord's test against userName +
      // companyName passes on the next load.
      license = new LicenseKey(machineId, timeSlot,
        userName, companyName, TRANSFER_CODE, refCode);
      serialKey = license.toKey();
      status = STATUS_EXPIRED;
    }

    /**
     * Switches to an EVAL_CODE key built from the registered names; it does nothing when already
     * active, so repeating it keeps the same key.
     */
    void startEvaluation()
    {
      if (status == STATUS_EVAL_ACTIVE)
        return;
      int refCode = license.reference;
      if (refCode == 0) refCode = 1;
      license = new LicenseKey(machineId, timeSlot,
        userName, companyName, EVAL_CODE, refCode);
      serialKey = license.toKey();
      status = STATUS_EVAL_ACTIVE;
    }

    /**
     * userName and companyName are the names the current key was accepted for, and loadRecord
     * checks against them; enteredUser and enteredCompany are what the user last typed, and
     * buildSerialKey and the key dialogs use them.
     */
    public String userName = "";
    public String companyName = "";
    public String enteredUser = "";
    public String enteredCompany = "";
    public String serialKey;
    public LicenseKey license;
    public int machineId;
    /**
     * In 0..66; once a key is accepted it equals the key's part2 and is written into both files'
     * modification times.
     */
    public int timeSlot;
    /**
     * Alternative slots derived from the file time; the constructor sets them equal to timeSlot.
     */
    int timeOffsetA;
    int timeOffsetB;
    public int status;
    int javaVersion;
    int osType;
    int vendorType;

    /**
     * STATUS_EVALUATION marks a dated key not yet expired, while STATUS_EVAL_ACTIVE marks a key
     * carrying EVAL_CODE.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_EVALUATION = 2;
    public static final int STATUS_EXPIRED = 3;
    public static final int STATUS_FULL = 4;
    public static final int STATUS_EVAL_ACTIVE = 5;
  }

  /**
   * Implementation of a serial key.
   */
  public static class LicenseKey
  {
    /**
     * Builds a key with version 1 and transferred 0; the checksum is computed here from the given
     * names, so callers pass the names the key must later match.
     */
    public LicenseKey(int machineId, int timeSlot, String userName,
      String companyName, int expiryDay, int reference)
    {
      productCode = machineId;
      part2 = timeSlot;
      checksum = crc16Checksum(userName + companyName);
      this.expiryDay = expiryDay;
      this.reference = reference;
      version = 1;
      transferred = 0;
    }

    /**
     * Unpacks least significant first, the reverse of toKey: expiryDay (radix 20000), checksum
     * (65536), part2 (67), productCode (500), transferred (2), reference (1000) and version (2);
     * anything above the version digit is dropped. Example: a decoded 60,031 gives expiryDay 31
     * (full) and checksum 3, with all other fields 0.
     */
    public LicenseKey(String key)
    {
      BigInteger serialKey = decodeKey(key);
      expiryDay = serialKey.mod(KEY_FACTOR_G_BIG).intValue();
      serialKey = serialKey.divide(KEY_FACTOR_G_BIG);
      checksum = serialKey.mod(KEY_RANGE_BIG).intValue();
      serialKey = serialKey.divide(KEY_RANGE_BIG);
      part2 = serialKey.mod(KEY_FACTOR_J_BIG).intValue();
      serialKey = serialKey.divide(KEY_FACTOR_J_BIG);
      productCode = serialKey.mod(KEY_FACTOR_H_BIG).intValue();
      serialKey = serialKey.divide(KEY_FACTOR_H_BIG);
      transferred = serialKey.mod(KEY_FACTOR_I_BIG).intValue();
      serialKey = serialKey.divide(KEY_FACTOR_I_BIG);
      reference = serialKey.mod(KEY_FACTOR_F_BIG).intValue();
      serialKey = serialKey.divide(KEY_FACTOR_F_BIG);
      version = serialKey.mod(KEY_FACTOR_A_BIG).intValue();
    }

    /**
     * Packs most significant first so the constructor above recovers each field. Each field must
     * be below its radix; for example, a reference of 1000 would add 1 to the version digit.
     */
    public String toKey()
    {
      // Construct serial key.
      BigInteger serialKeyBig = BigInteger.ZERO;
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_A_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(version));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_F_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(reference));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_I_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(transferred));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_H_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(productCode));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_J_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(part2));
      serialKeyBig = serialKeyBig.multiply(KEY_RANGE_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(checksum));
      serialKeyBig = serialKeyBig.multiply(KEY_FACTOR_G_BIG);
      serialKeyBig = serialKeyBig.add(BigInteger.valueOf(expiryDay));
      return encodeKey(serialKeyBig);
    }

    /**
     * Runs the same machine, name-checksum and ±2 slot tests as loadRecord, but against the names
     * passed in and without isValid; the key dialogs pass the entered names.
     */
    boolean matchesRecord(RegistrationRecord registration,
      String userName, String companyName)
    {
      if (productCode != registration.machineId)
        return false;
      if (checksum != crc16Checksum(userName + companyName))
        return false;
      if (Math.abs(part2 - registration.timeSlot) > 2 &&
          Math.abs(part2 - registration.timeOffsetA) > 2 &&
          Math.abs(part2 - registration.timeOffsetB) > 2)
        return false;
      return true;
    }

    /**
     * Full keys never expire, transfer-code keys always count as expired, and other keys expire
     * once daysLeft is negative.
     */
    boolean isExpired()
    {
      if (isFull()) return false;
      if (expiryDay == TRANSFER_CODE) return true;
      return daysLeft() < 0;
    }

    boolean isFull()
    {
      return expiryDay == FULL_CODE;
    }

    boolean isEvaluation()
    {
      return expiryDay == EVAL_CODE;
    }

    boolean isTransferred()
    {
      return transferred != 0;
    }

    /**
     * Counts days since the epoch by integer division of milliseconds, and the +1 makes the expiry
     * day itself count as one day left. Example: expiryDay 100 gives 1 on day 100, 0 on day 101
     * and −1 (expired) on day 102.
     */
    int daysLeft()
    {
      int currentDay = (int) (System.currentTimeMillis() / (24 * 60 * 60 * 1000));
      return expiryDay - currentDay + 1;
    }

    /**
     * Special codes are always valid; a dated key needs between −729 and 29 days left, so keys
     * dated 30 or more days ahead, or about two years past, are rejected.
     */
    boolean isValid()
    {
      if (isFull()) return true;
      if (isEvaluation()) return true;
      if (expiryDay == TRANSFER_CODE) return true;
      int daysLeft = daysLeft();
      return daysLeft < 30 && daysLeft > -730;
    }

    /**
     * Compares every field except transferred, so keys that differ only in that digit are equal.
     */
    public boolean equals(Object other)
    {
      if (!(other instanceof LicenseKey))
        return false;
      LicenseKey otherKey = (LicenseKey) other;
      return
        otherKey.productCode == productCode &&
        otherKey.part2 == part2 &&
        otherKey.checksum == checksum &&
        otherKey.expiryDay == expiryDay &&
        otherKey.reference == reference &&
        otherKey.version == version;
    }

    /**
     * productCode holds the machine id, part2 the time slot (0..66), checksum the name CRC, and
     * expiryDay a day number or one of the special codes.
     */
    public int productCode;
    public int part2;
    public int checksum;
    public int expiryDay;
    public int reference;
    public int version;
    public int transferred;
  }

  // --------------------------------------------------------------------
  // Nested classes
  // --------------------------------------------------------------------

  private static class TimeStore
  {
    /**
     * startTime is the epoch second the trial began, and every writer only raises it; graceSeconds
     * is the number of seconds left. Both are stored as ints at byte offsets 33 and 37 of a jar
     * entry.
     */
    static int startTime;
    static int graceSeconds;

    /**
     * Shared state set lazily by openResourceFile and loadState; closeResource clears the file and
     * entry but not resourceBytes.
     */
    static JarFileEditor resourceFile = null;
    static JarFileEditor.LocalEntry resourceEntry = null;
    static byte[] resourceBytes = null;

    static void openResourceFile()
      throws FileNotFoundException
    {
      if (resourceFile == null)
      {
        // Finds the archive this class was loaded from via ClassLocator's code source and opens it
        // for reading and writing; a URL that is not a valid URI becomes FileNotFoundException.
        URL myURL = ClassLocator.class.getProtectionDomain().getCodeSource().getLocation();
        try
        {
          URI myURI = new URI(myURL.toString());
          String path = myURI.getPath();
          resourceFile = new JarFileEditor(path, "rw");
        }
        catch (URISyntaxException e)
        {
          // myURL isn't a valid file name.
          throw new FileNotFoundException(myURL.toString());
        }
      }
    }

    static void loadState()
      throws IOException
    {
      openResourceFile();

      // Open the resource containing the storage variables.
      if (resourceEntry == null)
      {
        // If the entry is absent, loadState throws IOException. Values are read only on the first
        // load after closeResource, because a non-null resourceEntry skips this block.
        resourceEntry = resourceFile.findEntry("image/down.png");
        if (resourceEntry == null)
          throw new IOException();
        resourceBytes = resourceEntry.readData();
        startTime = loadInt(33);
        graceSeconds = loadInt(37);
      }
    }

    /**
     * Writes the four bytes of value in a shuffled order, each XORed with a fixed mask: bits 16–23
     * at idx, 8–15 at idx+1, 24–31 at idx+2 and 0–7 at idx+3. loadInt undoes exactly this, so the
     * two must change together, and the entry must hold at least 41 bytes.
     */
    static void storeInt(int idx, int value)
    {
      resourceBytes[idx + 3] = (byte) (value ^ 74);
      resourceBytes[idx + 1] = (byte) ((value >> 8) ^ 178);
      resourceBytes[idx + 0] = (byte) ((value >> 16) ^ 49);
      resourceBytes[idx + 2] = (byte) ((value >> 24) ^ 120);
    }

    /**
     * The & 0xff after each XOR removes the byte's sign extension before shifting.
     */
    static int loadInt(int idx)
    {
      return ((int) (resourceBytes[idx + 3] ^ 74) & 0xff) |
            (((int) (resourceBytes[idx + 1] ^ 178) & 0xff) << 8) |
            (((int) (resourceBytes[idx + 0] ^ 49) & 0xff) << 16) |
            (((int) (resourceBytes[idx + 2] ^ 120) & 0xff) << 24);
    }

    /**
     * Without an earlier successful loadState nothing is written; writeData stores the whole
     * modified byte array back into the entry.
     */
    static void saveState()
      throws IOException
    {
      // Store in resource.
      if (resourceEntry != null)
      {
        storeInt(33, startTime);
        storeInt(37, graceSeconds);
        resourceEntry.writeData(resourceBytes);
      }
    }

    /**
     * Clearing resourceEntry forces the next loadState to reopen the jar and reread both values.
     */
    static void closeResource()
    {
      if (resourceFile != null)
      {
        resourceFile.close();
        resourceFile = null;
        resourceEntry = null;
      }
    }
  }

  /**
   * Dialog that asks for the user details before entering a full
   * registration key.
   */
  private static class RegisterDetailsDialog extends OkCancelDialog
  {
    /**
     * Asks for user and company, prefilled with the entered names, before the full-key entry step.
     */
    public RegisterDetailsDialog(RegistrationRecord registration)
    {
      super((JFrame) null, "Register product", "Continue", null,
        "Cancel", null);
      this.registration = registration;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("To continue using this program after the evaluation\n");
      buffer.append("period, you need to purchase a license from the\n");
      buffer.append("Examplesoft web-site (www.examplesoft.example/purchase.php).\n");
      buffer.append("\n");
      buffer.append("When you have received your license number,\n");
      buffer.append("check your name and company name (use\n");
      buffer.append("'None' for the company name if you are a private\n");
      buffer.append("individual), and click the 'Continue' button.\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Add fields.
      userField = panel.addTextField("User", "Name of user");
      userField.setText(registration.enteredUser);
      companyField = panel.addTextField("Company", "Name of company");
      companyField.setText(registration.enteredCompany);

      // Size to components.
      sizeToDefault();
    }

    /**
     * Both trimmed names must be non-empty; otherwise the confirm result is whatever
     * KeyEntryDialog.display returns.
     */
    protected boolean canConfirm()
    {
      // Read details.
      registration.enteredUser = userField.getText().trim();
      registration.enteredCompany = companyField.getText().trim();

      // Check and accept.
      if (registration.enteredUser.equals("") ||
          registration.enteredCompany.equals(""))
      {
        Dialogs.showError(this, "You must enter a user name and a company name", "Error");
        return false;
      }
      else
      {
        // Saving here writes the entered names to the evaluation file, so they persist even if no
        // key is entered.
        saveRecord(registration);
        return new KeyEntryDialog(this, registration).display();
      }
    }

    private JTextField userField;
    private JTextField companyField;
    private RegistrationRecord registration;
    private FormPanel panel;
  }

  /**
   * Dialog that asks for the user details before obtaining a
   * registration key.
   */
  private static class RegistrationIntroDialog extends OkCancelDialog
  {
    /**
     * The first-run variant: it has the same fields but leads to WebKeyEntryDialog.
     */
    public RegistrationIntroDialog(RegistrationRecord registration)
    {
      super((JFrame) null, "Register product", "Continue", null,
        "Cancel", null);
      this.registration = registration;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("Before you can use this program you need to\n");
      buffer.append("obtain a registration key (evaluation keys are FREE).\n");
      textArea.append(buffer.toString());
      buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("Please enter your name and company name (enter\n");
      buffer.append("'None' for the company name if you are a private\n");
      buffer.append("individual), and click the 'Continue' button.\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Add fields.
      userField = panel.addTextField("User", "Name of user");
      userField.setText(registration.enteredUser);
      companyField = panel.addTextField("Company", "Name of company");
      companyField.setText(registration.enteredCompany);

      // Size to components.
      sizeToDefault();
    }

    protected boolean canConfirm()
    {
      // Read details.
      registration.enteredUser = userField.getText().trim();
      registration.enteredCompany = companyField.getText().trim();

      // Check and accept.
      if (registration.enteredUser.equals("") ||
          registration.enteredCompany.equals(""))
      {
        Dialogs.showError(this, "You must enter a user name and a company name", "Error");
        return false;
      }
      else
      {
        saveRecord(registration);
        // The confirm result is WebKeyEntryDialog's display result.
        return new WebKeyEntryDialog(this, registration).display();
      }
    }

    private JTextField userField;
    private JTextField companyField;
    private RegistrationRecord registration;
    private FormPanel panel;
  }

  /**
   * Dialog that allows a user to register the program.
   */
  private static class KeyEntryDialog extends OkCancelDialog
  {
    /**
     * Shows the entered names and a product ID from buildSerialKey as read-only fields and takes
     * the returned key.
     */
    public KeyEntryDialog(JDialog parent, RegistrationRecord registration)
    {
      super(parent, "Enter registration key", "Register", null,
        "Cancel", null);
      this.registration = registration;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Details
      JTextField userField = panel.addTextField("User", "Name of user");
      userField.setText(registration.enteredUser);
      userField.setEditable(false);
      JTextField companyField = panel.addTextField("Company", "Name of company");
      companyField.setText(registration.enteredCompany);
      companyField.setEditable(false);
      JTextField productIdField = panel.addTextField("Product ID", "Product identification code");
      // The product ID is built once, here, from the record's current time slot; a returned key's
      // part2 must be within 2 of that slot or its offsets.
      productIdField.setText(registration.buildSerialKey());
      productIdField.setEditable(false);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("Please go to the 'Register' page of the Examplesoft\n");
      buffer.append("web site (www.examplesoft.example/full_register) and use\n");
      buffer.append("the details displayed above, together with your\n");
      buffer.append("license number, to obtain a registration key.\n");
      buffer.append("Enter the key below and then click 'Register'.\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Add fields.
      keyField = panel.addTextField("Key", "Registration key");

      // Size to components.
      sizeToDefault();

      // Move down slightly.
      Point location = getLocation();
      // Shifts 30 pixels right and down from the sized position.
      location.x += 30;
      location.y += 30;
      setLocation(location);
    }

    protected boolean canConfirm()
    {
      String key = keyField.getText().trim();
      if (key.equals(""))
      {
        Dialogs.showError(this, "You must enter a registration key", "Error");
        return false;
      }

      // Check and accept.
      LicenseKey newKey = new LicenseKey(key);
      // The checksum is tested against the entered names, not the registered ones.
      if (!newKey.matchesRecord(registration, registration.enteredUser,
          registration.enteredCompany))
      {
        Dialogs.showError(this, "Invalid key", "Error");
        return false;
      }

      // Other keys are only accepted during an evaluation; a key with a
      // different expiry day leaves the registration unchanged.
      if (newKey.isFull() ||
          newKey.isTransferred())
      {
        // we allow this
      }
      else
      {
        // Any status other than STATUS_EVALUATION here, including STATUS_EVAL_ACTIVE and expired,
        // shows the expiry message and rejects the key.
        if (registration.status != RegistrationRecord.STATUS_EVALUATION)
        {
          showEvaluationExpired(this);
          return false;
        }
        else if (newKey.expiryDay != registration.license.expiryDay)
        {
          return true;
        }
      }

      // Add license key.
      registration.userName = registration.enteredUser;
      registration.companyName = registration.enteredCompany;
      registration.serialKey = key;
      registration.license = newKey;
      registration.refreshStatus();
      // Adopting part2 as timeSlot makes saveRecord encode it in both file times, which later
      // loads compare with part2.
      registration.timeSlot = newKey.part2;
      saveRecord(registration);

      return true;
    }

    private JTextField keyField;
    private RegistrationRecord registration;
    private FormPanel panel;
  }

  /**
   * Dialog that allows a user to register the program.
   */
  private static class WebKeyEntryDialog extends OkCancelDialog
  {
    /**
     * Same layout as KeyEntryDialog, but it accepts any key that matches the record, with no
     * status or expiry-day conditions.
     */
    public WebKeyEntryDialog(JDialog parent, RegistrationRecord registration)
    {
      super(parent, "Enter registration key", "Register", null,
        "Cancel", null);
      this.registration = registration;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Details
      JTextField userField = panel.addTextField("User", "Name of user");
      userField.setText(registration.enteredUser);
      userField.setEditable(false);
      JTextField companyField = panel.addTextField("Company", "Name of company");
      companyField.setText(registration.enteredCompany);
      companyField.setEditable(false);
      JTextField productIdField = panel.addTextField("Product ID", "Product identification code");
      productIdField.setText(registration.buildSerialKey());
      productIdField.setEditable(false);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("Please go to the 'Register' page of the Examplesoft\n");
      buffer.append("web site (www.examplesoft.example/register.php)\n");
      buffer.append("and use the details displayed above to obtain a\n");
      buffer.append("registration key.\n");
      buffer.append("Enter the key below and then click 'Register'.\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Add fields.
      keyField = panel.addTextField("Key", "Registration key");

      // Size to components.
      sizeToDefault();

      // Move down slightly.
      Point location = getLocation();
      location.x += 30;
      location.y += 30;
      setLocation(location);
    }

    protected boolean canConfirm()
    {
      String key = keyField.getText().trim();
      if (key.equals(""))
      {
        Dialogs.showError(this, "You must enter a registration key", "Error");
        return false;
      }

      // Check and accept.
      LicenseKey newKey = new LicenseKey(key);
      if (!newKey.matchesRecord(registration, registration.enteredUser,
          registration.enteredCompany))
      {
        Dialogs.showError(this, "Invalid key", "Error");
        return false;
      }

      // Add license key.
      registration.userName = registration.enteredUser;
      registration.companyName = registration.enteredCompany;
      registration.serialKey = key;
      registration.license = newKey;
      registration.refreshStatus();
      registration.timeSlot = newKey.part2;
      // The key is saved before the expiry check, so an expired key stays stored even though the
      // dialog reports an error.
      saveRecord(registration);

      // Refuse expired keys.
      if (registration.status == RegistrationRecord.STATUS_EXPIRED)
      {
        showEvaluationExpired(this);
        return false;
      }

      return true;
    }

    private JTextField keyField;
    private RegistrationRecord registration;
    private FormPanel panel;
  }

  /**
   * Dialog that asks the user to confirm removing the registration from
   * this machine.
   */
  private static class DeregisterConfirmDialog extends OkCancelDialog
  {
    /**
     * Warning dialog; confirming it is the step that gives up full status on this machine.
     */
    public DeregisterConfirmDialog(RegistrationRecord registration, String productName)
    {
      super((JFrame) null, "Deregister " + productName, "Continue", null,
        "Cancel", null);
      this.registration = registration;
      this.productName = productName;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("This program will remove the " + productName + " registration\n");
      buffer.append("from this machine, and provide you with information\n");
      buffer.append("that will enable you to transfer the registration to\n");
      buffer.append("another machine.\n");
      buffer.append("\n");
      buffer.append("IF YOU CLICK CONTINUE, YOU WILL NO LONGER BE\n");
      buffer.append("ABLE TO RUN " + productName.toUpperCase() + " ON THIS MACHINE!\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Size to components.
      sizeToDefault();
    }

    protected boolean canConfirm()
    {
      // Accept.
      registration.startEvaluation();
      // startEvaluation has just replaced the full key with an EVAL_CODE key, and both files are
      // saved before the transfer key appears, so the change is stored even if that dialog is
      // closed at once.
      saveRecord(registration);
      new DeregisterDialog(registration, productName).display();
      return true;
    }

    private JTextField userField;
    private JTextField companyField;
    private RegistrationRecord registration;
    private String productName;
    private FormPanel panel;
  }

  /**
   * Dialog that shows the key for installing the program on another
   * machine.
   */
  private static class DeregisterDialog extends BaseDialog
  {
    /**
     * Read-only display of the registered names and a transfer key from buildAltKey; its only
     * button closes it.
     */
    public DeregisterDialog(RegistrationRecord registration, String productName)
    {
      super((JFrame) null, "Deregister " + productName, true);
      this.registration = registration;
      this.productName = productName;

      // Dispose when cancelled.
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // Attach form panel.
      Container cp = getContentPane();
      panel = new FormPanel();
      cp.add(panel, BorderLayout.CENTER);

      // Details
      JTextField nameField = panel.addTextField("User", "Name of user");
      nameField.setText(registration.userName);
      nameField.setEditable(false);

      // Company name.
      JTextField companyField = panel.addTextField("Company", "Name of company");
      companyField.setText(registration.companyName);
      companyField.setEditable(false);
      JTextField altKeyField = panel.addTextField("Transfer key", "Key for transferring registration to another machine");
      // The transfer key comes from the entered names' checksum, while the fields above show the
      // registered names.
      altKeyField.setText(registration.buildAltKey());
      altKeyField.setEditable(false);

      // Information
      JTextArea textArea = new JTextArea();
      textArea.setEditable(false);
      textArea.setBackground(panel.getBackground());
      StringBuffer buffer = new StringBuffer();
      buffer.append("\n");
      buffer.append("Please run " + productName + " on the machine that you want\n");
      buffer.append("to transfer the registration to, and enter the user\n");
      buffer.append("and company names displayed above in the registration\n");
      buffer.append("dialog. This will provide you with a Product ID.\n");
      buffer.append("\n");
      buffer.append("Then send an email to support@examplesoft.example with the\n");
      buffer.append("following information:\n");
      buffer.append("\n");
      buffer.append("User name (displayed above)\n");
      buffer.append("Company name (displayed above)\n");
      buffer.append("Transfer key (displayed above)\n");
      buffer.append("Product ID (from running " + productName + " on new machine)\n");
      buffer.append("\n");
      buffer.append("We will then send you a full registration key for the\n");
      buffer.append("new machine.\n");
      textArea.append(buffer.toString());
      panel.addFullRow(textArea, null);

      // Setup buttonbar.
      buttonBar.addButton("OK", "", new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          closeDialog();
        }
      });

      // Size to components.
      sizeToDefault();
    }

    private RegistrationRecord registration;
    private String productName;
    private FormPanel panel;
  }

  // Used to find the class loader that loaded this program.
  private static class ClassLocator
  {
  }
}
