/*
 * Activates a token instance and reports its stored state. A hex static vector, or an activation
 * string that carries one, is checked and parsed into an ActivationProcessor holding settings,
 * runtime state and up to eight fields. doActivate then gets a 16-byte private key, checks the
 * activation code and event counter, optionally decrypts parts under a key hashed from challenge
 * text, and recovers the instance key with a cipher whose IV comes from the serial number. On
 * success it raises field counters, stores the key encrypted under the private key and returns the
 * re-encoded state; each exit wipes key buffers. Other helpers export state, compute check digits,
 * classify fields and derive a value from a fingerprint hash.
 */
package com.cyvevex.digipass.sdk.obfuscated;

import unnamed.ActivationMessage;
import unnamed.ActivationField;
import unnamed.ProtocolException;
import unnamed.CryptoUtils;
import unnamed.ByteDataResult;
import unnamed.CryptoResult;
import unnamed.ProfileResult;
import unnamed.ProfileRecord;
import unnamed.MessageResult;
import unnamed.ExportResult;
import unnamed.FieldRecord;
import unnamed.ActivationSettings;
import unnamed.RuntimeState;
import org.bouncycastle.crypto.params.DESParameters;

/**
 * Each instance is one parsed session; the static methods create it through createSession or
 * ActivationMessage.parse, change its settings and runtimeState, and encode it back through
 * buildResult.
 */
public final class ActivationProcessor implements android.support.v4.content.Marker
{
  /**
   * Holds values parsed from the static vector: format version, code layout flags, serial number
   * and the secretKey buffer that verifyKeyPart uses and clearSecrets wipes.
   */
  public ActivationSettings settings = new ActivationSettings();
  /**
   * Mutable state that verifyResponse and doActivate update (status, attemptsLeft, key slots) and
   * that ActivationMessage.encode writes into the returned result.
   */
  public RuntimeState runtimeState = new RuntimeState();

  /**
   * Only the first fieldCount entries are read by the loops below; validateParams collects ids
   * into an 8-byte array, matching this size.
   */
  private ActivationField[] fields = new ActivationField[8];
  public int fieldCount;
  /**
   * Returned by findField for id 100 instead of searching the array.
   */
  public ActivationField specialField = new ActivationField();

  /**
   * Validates the static vector and the plain inputs in a fixed order and returns the first
   * failing code; otherwise it hex-decodes the vector and hands it to doActivate. A
   * ProtocolException keeps its code, and any other exception becomes -4999 through
   * exceptionResult.
   */
  public static ByteDataResult activate(String staticVector, String serialNumber, String activationCode, String eventCounter, String challenge, String password, byte[] globalKey, boolean useOldKey, boolean checkGlobal, String fingerprint, byte[] dynamicKey)
  {
    ByteDataResult result;
    try
    {
      int status;
      validation:
      {
        // A null vector gives -4001, and four characters or fewer give -4002, before charAt(3) is
        // read, so that read cannot run past the end.
        if (staticVector == null) {
          status = -4001;
        }
        else if (staticVector.length() <= 4) {
          status = -4002;
        }
        else
        {
          // the fourth character of the static vector holds its format version
          if ((byte)(staticVector.charAt(3) - 48) <= 7)
          {
            // Format 7 and below needs exactly 112 hex digits, which decode to 56 bytes, and a
            // dynamic key, when given, of exactly 56 bytes.
            if (staticVector.length() != 112) {
              status = -4002;
              break validation;
            }
            if ((dynamicKey != null) && (dynamicKey.length != 56)) {
              status = -4005;
              break validation;
            }
          }
          else
          {
            // Newer formats accept 182 to 1916 hex digits and a dynamic key of 80 to 300 bytes. A
            // letter in the version position also lands here: 'A' minus 48 is 17.
            if ((staticVector.length() < 182) || (staticVector.length() > 1916)) {
              status = -4002;
              break validation;
            }
            if ((dynamicKey != null) && ((dynamicKey.length < 80) || (dynamicKey.length > 300))) {
              status = -4005;
              break validation;
            }
          }

          // Remaining checks in order: non-hex -4003, null serial -4009, serial not 7 characters
          // -4010, null code -4011, challenge over 512 characters -4022. An empty challenge counts
          // as length 0.
          if (!CryptoUtils.isHex(staticVector))
            status = -4003;
          else if (serialNumber == null)
            status = -4009;
          else if (serialNumber.length() != 7)
            status = -4010;
          else if (activationCode == null)
            status = -4011;
          else if ((CryptoUtils.isEmpty(challenge) ? 0 : challenge.length()) > 512)
            status = -4022;
          else
            status = 0;
        }
      }

      CryptoResult decoded;
      if (status != 0)
      {
        decoded = new CryptoResult(status);
      }
      else
      {
        byte[] codeBytes = CryptoUtils.hexDecode(staticVector);
        decoded = new CryptoResult(0, codeBytes);
      }
      // A non-zero status ends here as an error result; doActivate runs only on a fully validated,
      // decoded vector.
      result = (decoded.getCode() != 0) ? errorResult(decoded.getCode()) : doActivate(serialNumber, activationCode, eventCounter, challenge, null, password, null, false, false, fingerprint, decoded.getData(), dynamicKey);
    }
    catch (ProtocolException e) {
      result = errorResult(e.getCode());
    }
    catch (Exception e) {
      result = exceptionResult(e);
    }
    return result;
  }

  /**
   * Runs the activation on a fresh session and returns either an error code or the encoded new
   * state. Every return clears the session secrets with clearSecrets and, once obtained, the
   * private key.
   */
  private static ByteDataResult doActivate(String serialNumber, String activationCode, String eventCounter, String challenge, String extraChallenge, String password, byte[] globalKey, boolean checkGlobal, boolean useOldKey, String fingerprint, byte[] staticVector, byte[] dynamicKey)
    throws ProtocolException
  {
    ActivationProcessor activationProcessor = createSession(staticVector, dynamicKey, serialNumber);
    ByteDataResult outcome;
    // When an indexed value is configured, activation is refused with -4078 before any key is
    // fetched.
    if (activationProcessor.settings.indexedValue)
    {
      activationProcessor.clearSecrets();
      return errorResult(-4078);
    }

    CryptoResult operationResult = fetchKey(activationProcessor, password, globalKey, checkGlobal, fingerprint);
    if (operationResult.getCode() != 0)
    {
      activationProcessor.clearSecrets();
      return errorResult(operationResult.getCode());
    }

    byte[] privateKey = operationResult.getData();
    // True when either challenge or extraChallenge is non-empty; it decides which error code a bad
    // counter gets and whether the counter's check digit is verified.
    boolean hasChallenge = !(CryptoUtils.isEmpty(challenge) && CryptoUtils.isEmpty(extraChallenge));

    // With useOldKey the hasGenericKey flag decides the part count, otherwise doubleKey does; a
    // set flag means two parts.
    int numberParts = (useOldKey ? !activationProcessor.settings.hasGenericKey : !activationProcessor.settings.doubleKey) ? 1 : 2;

    // Each part has 16 hex or 20 decimal characters. Example: decimal codes, two parts and a check
    // digit give 2 × 20 + 1 = 41 characters.
    int entryLength = numberParts * (activationProcessor.settings.hexCodes ? 16 : 20);
    int expectedLength = (activationProcessor.settings.checkDigit ? 1 : 0) + entryLength;
    int status;
    // Checked in order: length -4012, character set -4013, then the check digit -4023.
    if (activationCode.length() != expectedLength) {
      status = -4012;
    }
    else if (activationProcessor.settings.hexCodes ? !CryptoUtils.isHex(activationCode) : !CryptoUtils.isDecimal(activationCode)) {
      status = -4013;
    }
    else if (activationProcessor.settings.checkDigit && !checkChecksum(serialNumber + activationCode, activationProcessor.settings.hexCodes)) {
      status = -4023;
    }
    else if (!CryptoUtils.isEmpty(eventCounter))
    {
      if (activationProcessor.settings.hexCodes ? !CryptoUtils.isHex(eventCounter) : !CryptoUtils.isDecimal(eventCounter))
      {
        // A counter with the wrong character set gives -4021 when a challenge is present and -4015
        // when not.
        status = hasChallenge ? -4021 : -4015;
      }
      else if ((activationProcessor.settings.version >= 8) || !hasChallenge)
      {
        String checkedCounter;
        boolean hexRadix = activationProcessor.settings.hexCodes;
        // For version 7 and below with decimal codes, the counter is first converted to hex and
        // checked in radix 16, so its check character is the last hex digit of the converted text.
        if ((activationProcessor.settings.version <= 7) && (!(hexRadix)))
        {
          checkedCounter = CodeConverter.decimalToHex(eventCounter);
          hexRadix = true;
        }
        else
        {
          checkedCounter = eventCounter;
        }

        if (!checkChecksum(checkedCounter, hexRadix))
          status = -4016;
        else
          status = 0;
      }
      else
      {
        status = 0;
      }
    }
    else
    {
      status = 0;
    }

    if (status != 0)
    {
      activationProcessor.clearSecrets();
      CryptoUtils.clear(privateKey);
      return errorResult(status);
    }

    // Removes the trailing check digit so only the code digits reach the conversion and split
    // steps.
    if (activationProcessor.settings.checkDigit) {
      activationCode = activationCode.substring(0, activationCode.length() - 1);
    }

    // Version 8 and up has a check character on the counter in its original radix, so it is
    // removed before conversion.
    if ((!(CryptoUtils.isEmpty(eventCounter))) && (activationProcessor.settings.version >= 8)) {
      eventCounter = eventCounter.substring(0, eventCounter.length() - 1);
    }

    // Decimal input is turned into hex here, so every later step works on hex text only.
    if (!(activationProcessor.settings.hexCodes))
    {
      activationCode = CodeConverter.decimalToHex(activationCode);

      if (!CryptoUtils.isEmpty(eventCounter))
        eventCounter = CodeConverter.decimalToHex(eventCounter);
    }
    String first;
    // For version 7 and below the check character is the last hex digit after conversion, matching
    // the check made in radix 16 above, so it is removed only now.
    if ((!(CryptoUtils.isEmpty(eventCounter))) && (activationProcessor.settings.version <= 7))
      first = eventCounter.substring(0, eventCounter.length() - 1);
    else {
      first = eventCounter;
    }
    // The split yields firstPart, which becomes the key material, and secondPart, which parseCode
    // decodes into the confirmation text.
    CodeConverter encodedInput = new CodeConverter(activationCode, first);
    first = encodedInput.firstPart;
    String second = encodedInput.secondPart;

    CodeSections sections;
    String keyMaterial;
    // The challenge path runs when the combined length of both challenges is non-zero.
    if ((CryptoUtils.isEmpty(challenge) ? 0 : challenge.length()) + (CryptoUtils.isEmpty(extraChallenge) ? 0 : extraChallenge.length()) != 0)
    {
      String prefix = CryptoUtils.isEmpty(extraChallenge) ? "" : extraChallenge;
      // extraChallenge comes first, then challenge, with empty strings for missing parts; only the
      // first 16 bytes of the digest are kept as the key.
      byte[] hmacKey = CryptoUtils.digest((byte) 2, new StringBuilder().append(prefix).append(CryptoUtils.isEmpty(challenge) ? "" : challenge).toString().getBytes()).getData();
      byte[] derivedKey = new byte[16];
      System.arraycopy(hmacKey, 0, derivedKey, 0, 16);
      CryptoUtils.clear(hmacKey);
      // For version 7 and below, settings.secretKey is decrypted in place under the challenge key.
      // This must happen before verifyKeyPart, which encrypts or decrypts with that same buffer.
      if (activationProcessor.settings.version <= 7)
      {
        byte[] decrypted = CryptoUtils.decrypt((byte) 2, (byte) 1, derivedKey, null, activationProcessor.settings.secretKey).getData();
        System.arraycopy(decrypted, 0, activationProcessor.settings.secretKey, 0, decrypted.length);
        CryptoUtils.clear(decrypted);

        // The first 16 hex digits (8 bytes) are decrypted; a double key adds the next 16 digits as
        // a second segment.
        keyMaterial = computeSegment(first, derivedKey, (byte) 1, 0, 16);
        if (activationProcessor.settings.doubleKey) {
          keyMaterial = keyMaterial + computeSegment(first, derivedKey, (byte) 1, 16, 16);
        }
      }
      else
      {
        // Newer formats decrypt the whole first part at once with mode 2.
        keyMaterial = computeSegment(first, derivedKey, (byte) 2, 0, first.length());
      }

      ParseResult parseResult = parseCode(activationProcessor, second, derivedKey, useOldKey);
      CryptoUtils.clear(derivedKey);
      if (parseResult.code != 0)
      {
        CryptoUtils.clear(derivedKey);
        // A parse failure code is carried in sections and turned into an error result below.
        sections = new CodeSections(parseResult.code);
      }
      else
      {
        second = parseResult.value;
        CryptoUtils.clear(derivedKey);
        parseResult.value = null;

        sections = new CodeSections(0, null, keyMaterial, second);
      }
    }
    else
    {
      // Without a challenge both parts are used exactly as split.
      sections = new CodeSections(0, null, first, second);
    }

    if (sections.code != 0)
    {
      activationProcessor.clearSecrets();
      CryptoUtils.clear(privateKey);
      encodedInput.firstPart = null;
      encodedInput.secondPart = null;
      return errorResult(sections.code);
    }

    boolean passwordProtected = !CryptoUtils.isEmpty(password);
    keyMaterial = sections.first;
    String confirmation = sections.second;
    // The first 8 decoded bytes feed verifyKeyPart; with two parts, bytes 8 to 15 are used later
    // for the second key half.
    byte[] codeBytes = CryptoUtils.hexDecode(keyMaterial);

    byte[] vendorValue = new byte[8];
    System.arraycopy(codeBytes, 0, vendorValue, 0, 8);
    // With useFullKey false, verifyKeyPart decrypts the 8 bytes under secretKey.
    byte[] responseKey = verifyKeyPart(activationProcessor, vendorValue, false);

    // verifyResponse returns null when the key is accepted and a finished result (error or locked
    // state) otherwise.
    outcome = verifyResponse(responseKey, activationProcessor);
    keyCheck:
    {
      if (outcome != null)
      {
        CryptoUtils.clear(codeBytes);
        CryptoUtils.clear(vendorValue);
        CryptoUtils.clear(responseKey);
      }
      else
      {
        byte[] contextKey = new byte[16];
        // The first recovered key half goes at the front of the 16-byte buffer; a second half, if
        // any, is appended after it.
        System.arraycopy(responseKey, 0, contextKey, 0, responseKey.length);

        // A second key part is processed only when some field is flagged and verifyResponse has
        // just set status 1; status 3 after exhausted retries skips it.
        if ((activationProcessor.hasFlaggedField()) && (activationProcessor.runtimeState.status == 1)) {
          // True for a single-part code: then the same 8 bytes are encrypted (the useFullKey path)
          // instead of decrypting bytes 8 to 15 of the code.
          boolean hasPartialKey = useOldKey ? !(activationProcessor.settings.hasGenericKey) : !(activationProcessor.settings.doubleKey);

          byte[] partialKey = new byte[8];
          if (!hasPartialKey) {
            System.arraycopy(codeBytes, 8, partialKey, 0, 8);
          }
          byte[] extraResponse = verifyKeyPart(activationProcessor, hasPartialKey ? vendorValue : partialKey, hasPartialKey);

          outcome = verifyResponse(extraResponse, activationProcessor);

          if (outcome != null)
          {
            CryptoUtils.clear(codeBytes);
            CryptoUtils.clear(vendorValue);
            CryptoUtils.clear(responseKey);
            CryptoUtils.clear(contextKey);
            CryptoUtils.clear(partialKey);
            CryptoUtils.clear(extraResponse);
            break keyCheck;
          }

          // Places the second key half directly after the first in contextKey.
          System.arraycopy(extraResponse, 0, contextKey, responseKey.length, extraResponse.length);
          CryptoUtils.clear(partialKey);
          CryptoUtils.clear(extraResponse);
        }

        // Raises field counters from the confirmation text; a malformed confirmation returns -4014
        // and nothing is stored.
        int result = validateParams(confirmation, activationProcessor, hasChallenge, useOldKey);
        if (result != 0)
        {
          CryptoUtils.clear(codeBytes);
          CryptoUtils.clear(vendorValue);
          CryptoUtils.clear(responseKey);
          CryptoUtils.clear(contextKey);
          outcome = errorResult(result);
        }
        else
        {
          // store the new key encrypted under the private key
          System.arraycopy(CryptoUtils.encrypt((byte) 3, (byte) 2, privateKey, null, contextKey).getData(), 0, useOldKey ? activationProcessor.runtimeState.secondKey : activationProcessor.runtimeState.firstKey, 0, 16);

          // After a successful activation the lock method is taken from settings and the retry
          // budget is reset to maxFailedAttempts.
          activationProcessor.runtimeState.lockMethod = activationProcessor.settings.lockMethod;
          activationProcessor.runtimeState.attemptsLeft = activationProcessor.settings.maxFailedAttempts;
          activationProcessor.runtimeState.passwordProtected = passwordProtected;

          // buildResult encodes the processor, so every state change above must be made before
          // this call.
          outcome = buildResult(0, activationProcessor, 0);

          CryptoUtils.clear(codeBytes);
          CryptoUtils.clear(vendorValue);
          CryptoUtils.clear(responseKey);
          CryptoUtils.clear(contextKey);
        }
      }
    }

    // outcome is never null here, because every branch above assigns a result. Only a success
    // carries the activation code back.
    if (outcome.getCode() == 0) {
      outcome.setActivationCode(staticVector);
    }
    // Cleanup shared by every path that reaches the end, whether outcome is an error or a success.
    activationProcessor.clearSecrets();
    CryptoUtils.clear(privateKey);
    encodedInput.firstPart = null;
    encodedInput.secondPart = null;
    sections.first = null;
    sections.second = null;

    return outcome;
  }

  /**
   * Parses the vector, with the dynamic key when one is given. Without it, the state starts at
   * function 5 with pending step 0 for version 7 and below or 5 for newer formats.
   */
  static ActivationProcessor createSession(byte[] staticVector, byte[] dynamicKey, String serialNumber)
    throws ProtocolException
  {
    ActivationProcessor activationProcessor;
    if (dynamicKey == null)
    {
      activationProcessor = ActivationMessage.parse(staticVector);
      activationProcessor.runtimeState.currentFunction = 5;

      if (activationProcessor.settings.version <= 7)
        activationProcessor.runtimeState.pendingStep = 0;
      else {
        activationProcessor.runtimeState.pendingStep = 5;
      }

    }
    else
    {
      activationProcessor = ActivationMessage.parse(staticVector, dynamicKey);
    }

    // Keeps the first three characters of the parsed serial and appends the caller's digits; with
    // the 7-digit serial that activate requires this gives 10 characters, which verifyKeyPart
    // indexes up to position 9.
    String oldPrefix = activationProcessor.settings.serialNumber.substring(0, 3);

    activationProcessor.settings.serialNumber = new StringBuilder().append(oldPrefix).append(serialNumber).toString();

    return activationProcessor;
  }

  /**
   * With checkGlobal set, the global key must be exactly 16 bytes and is copied. Otherwise the key
   * is derived from the password and the fingerprint, and a failure code is passed through
   * unchanged.
   */
  static CryptoResult fetchKey(ActivationProcessor activationProcessor, String password, byte[] globalKey, boolean checkGlobal, String fingerprint)
  {
    byte[] privateKeyPlain;
    if (checkGlobal)
    {
      // A null key gives -4007 and any length other than 16 gives -4008.
      int lengthStatus = checkKeyLength(globalKey);
      if (lengthStatus != 0) {
        return new CryptoResult(lengthStatus, null);
      }

      privateKeyPlain = new byte[16];

      System.arraycopy(globalKey, 0, privateKeyPlain, 0, 16);
      StateSerializer.installKey(activationProcessor, null, null, globalKey, null);
    }
    else
    {
      CryptoResult keyRead = StateSerializer.deriveKey(password, activationProcessor, fingerprint);
      if (keyRead.getCode() != 0) {
        return keyRead;
      }
      privateKeyPlain = keyRead.getData();
    }
    return new CryptoResult(0, privateKeyPlain);
  }

  /**
   * The last character of text is its check character and is compared with the digit computed over
   * the rest. hex is true for hex text, which selects radix 16; otherwise radix 10 is
   * used.
   */
  private static boolean checkChecksum(String text, boolean hex)
  {
    // Callers here always pass non-empty text, so reading the last character does not fail.
    char checkByte = text.charAt(text.length() - 1);
    text = text.substring(0, text.length() - 1);

    // computeCheckDigit returns uppercase 'A' to 'F' for high values, so only uppercase letters
    // can match; a -1 result never equals a digit or letter.
    return checkByte == (char) computeCheckDigit(text.getBytes(), text.length(), !hex);
  }

  /**
   * Decrypts hexLen hex digits starting at startHex and returns the plaintext as hex. Example:
   * startHex 16 with hexLen 16 decrypts digits 16 to 31, which are 8 bytes.
   */
  private static String computeSegment(String sourceHex, byte[] key, byte propField, int startHex, int hexLen)
  {
    byte[] segmentBytes = CryptoUtils.hexDecode(sourceHex.substring(startHex, startHex + hexLen));

    byte[] decrypted = CryptoUtils.decrypt((byte) 2, propField, key, null, segmentBytes).getData();

    String segment = CryptoUtils.toHex(decrypted);
    CryptoUtils.clear(segmentBytes);
    CryptoUtils.clear(decrypted);

    return segment;
  }

  /**
   * Decrypts the value digits of a response while keeping its leading length digits. The number of
   * length digits is 1 when startOfKey is set, otherwise one per enabled, non-secondary field that
   * has a counter.
   */
  private static ParseResult parseCode(ActivationProcessor activationProcessor, String responseHex, byte[] activationUnwrap, boolean startOfKey)
  {
    String parsed = null;
    if (!CryptoUtils.isEmpty(responseHex))
    {
      byte numBytesIn = 0;
      if (startOfKey)
      {
        numBytesIn = 1;
      }
      else
      {
        ActivationField[] activateFields = activationProcessor.fields;
        for (int i = 0; i < activationProcessor.fieldCount; i++)
        {
          if ((activateFields[i].enabled) && (!(activateFields[i].secondary)) && (activateFields[i].definition.hasCounter))
          {
            numBytesIn = (byte)(numBytesIn + 1);
          }
        }
      }

      // Too short to hold the length digits yields a default ParseResult.
      if (responseHex.length() < numBytesIn)
        return new ParseResult();
      // the leading digits give the length of each value that follows
      String numHexRead = responseHex.substring(0, numBytesIn);
      String encryptedHex = responseHex.substring(numBytesIn);
      // An odd digit count is padded with "0" so it can be decoded, and the extra digit is removed
      // again after decryption.
      boolean addedOneHexDigit = encryptedHex.length() % 2 != 0;

      byte[] responseRawBytes = CryptoUtils.hexDecode(addedOneHexDigit ? encryptedHex + "0" : encryptedHex);

      // Version 7 and below needs exactly 32 bytes of ciphertext after the length digits.
      if ((activationProcessor.settings.version <= 7) && (responseRawBytes.length != 32))
      {
        CryptoUtils.clear(responseRawBytes);
        return new ParseResult();
      }

      // Decryption mode 2 is used for version 7 and below, mode 3 for newer formats.
      byte[] responseBEOutputArray = CryptoUtils.decrypt((byte) 2, (activationProcessor.settings.version <= 7) ? (byte) 2 : (byte) 3, activationUnwrap, null, responseRawBytes).getData();

      String outBEOutHexStr = CryptoUtils.toHex(responseBEOutputArray);

      if (addedOneHexDigit)
      {
        outBEOutHexStr = outBEOutHexStr.substring(0, outBEOutHexStr.length() - 1);
      }

      StringBuffer result = new StringBuffer(numHexRead);

      int nextBEIndex = 0;
      // Each length digit is one hex digit, so one value takes 0 to 15 digits. Example: length
      // digits "35" over "ABCDEF12" give "35" + "ABC" + "DEF12".
      for (int i = 0; i < numBytesIn; i++)
      {
        int numHexToReadFromBE = Integer.parseInt("" + numHexRead.charAt(i), 16);

        // If the lengths run past the decrypted text, version 7 and below returns the response
        // unchanged with code 0, while newer formats return a default ParseResult.
        if (numHexToReadFromBE + nextBEIndex > outBEOutHexStr.length())
        {
          CryptoUtils.clear(responseRawBytes);
          CryptoUtils.clear(responseBEOutputArray);
          return (activationProcessor.settings.version <= 7) ? new ParseResult(0, responseHex) : new ParseResult();
        }

        result.append(outBEOutHexStr.substring(nextBEIndex, nextBEIndex + numHexToReadFromBE));
        nextBEIndex += numHexToReadFromBE;
      }
      parsed = result.toString();
      CryptoUtils.clear(responseRawBytes);
      CryptoUtils.clear(responseBEOutputArray);
    }

    // Empty input gives code 0 with a null value, which validateParams treats as no confirmation.
    return new ParseResult(0, parsed);
  }

  /**
   * Builds an 8-byte IV from the serial: bytes 0 to 2, then sums of bytes 3+4, 5+6 and 7+8
   * (wrapping as bytes), then bytes 8 and 9. The serial must be at least 10 bytes.
   */
  private static byte[] verifyKeyPart(ActivationProcessor activationProcessor, byte[] keyPart, boolean useFullKey)
  {
    byte[] serialBytes = activationProcessor.settings.serialNumber.getBytes();
    byte[] iv = {
      serialBytes[0], serialBytes[1], serialBytes[2],
      (byte)(serialBytes[3] + serialBytes[4]), (byte)(serialBytes[5] + serialBytes[6]), (byte)(serialBytes[7] + serialBytes[8]), serialBytes[8], serialBytes[9] };

    byte[] result = null;

    if (useFullKey)
    {
      result = CryptoUtils.encrypt((byte) 2, (byte) 2, activationProcessor.settings.secretKey, iv, keyPart).getData();

      // For version 7 and below the encrypted result is forced to odd parity, which lets
      // verifyResponse's parity test pass for this half.
      if (activationProcessor.settings.version <= 7)
        DESParameters.setOddParity(result);
    }
    else {
      result = CryptoUtils.decrypt((byte) 2, (byte) 2, activationProcessor.settings.secretKey, iv, keyPart).getData();
    }

    return result;
  }

  /**
   * For version 8 and up the key is always accepted. For older versions, a key is accepted only
   * when each of its bytes already has odd parity, since DESParameters.setOddParity would
   * otherwise change it.
   */
  private static ByteDataResult verifyResponse(byte[] key, ActivationProcessor activationProcessor)
  {
    if (activationProcessor.settings.version < 8)
    {
      // the value is valid when scrambling leaves it unchanged
      byte[] copiedOutput = new byte[key.length];
      System.arraycopy(key, 0, copiedOutput, 0, key.length);
      DESParameters.setOddParity(copiedOutput);
      boolean isValid = true;
      for (int i = 0; i < key.length; ++i) {
        if (key[i] == copiedOutput[i])
          continue;
        isValid = false;
        break;
      }

      CryptoUtils.clear(copiedOutput);

      if (!(isValid))
      {
        // Checked in order: status 0 or no retry limit gives plain -4023 with no state change;
        // remaining attempts are decremented and reported. Example: attemptsLeft 3 returns -4023
        // carrying 2.
        if (activationProcessor.runtimeState.status == 0)
        {
          return errorResult(-4023);
        }

        if (activationProcessor.settings.maxFailedAttempts == 0)
        {
          return errorResult(-4023);
        }

        if (activationProcessor.runtimeState.attemptsLeft > 0)
        {
          activationProcessor.runtimeState.attemptsLeft--;
          return buildResult(-4023, activationProcessor, activationProcessor.runtimeState.attemptsLeft);
        }

        // Once attempts are exhausted, failure mode 0 wipes secrets, sets status 2 and returns
        // -4024. Any other mode sets status 3 and returns null, so doActivate continues.
        if (activationProcessor.settings.failureMode == 0)
        {
          activationProcessor.clearSecrets();
          activationProcessor.runtimeState.status = 2;
          return buildResult(-4024, activationProcessor, 0);
        }
        activationProcessor.runtimeState.status = 3;
        return null;
      }
    }

    activationProcessor.runtimeState.status = 1;
    return null;
  }

  /**
   * Collects ids of enabled fields with counters whose secondary flag matches startOfKey, then
   * reads one hex value per id using the leading length digits, as in parseCode.
   */
  private static int validateParams(String confirmation, ActivationProcessor activationProcessor, boolean hasSpecialEndpoint, boolean startOfKey)
  {
    if (!(CryptoUtils.isEmpty(confirmation)))
    {
      byte[] collectedIds = new byte[8];

      byte idLimit = 0;

      ActivationField[] outputFields = activationProcessor.fields;
      for (int i = 0; i < activationProcessor.fieldCount; i++)
      {
        if ((outputFields[i].enabled) && (outputFields[i].definition.hasCounter) && ((startOfKey && outputFields[i].secondary) || (!startOfKey && !outputFields[i].secondary)))
        {
          collectedIds[idLimit] = outputFields[i].id;
          idLimit = (byte)(idLimit + 1);
        }
      }

      // Fewer characters than length digits give -4014.
      if (confirmation.length() < idLimit) {
        return -4014;
      }

      String confLength = confirmation.substring(0, idLimit);
      confirmation = confirmation.substring(idLimit);
      int nextDRSIndex = 0;

      for (int i = 0; i < idLimit; i++)
      {
        int numHexToReadFromDRS = Integer.parseInt("" + confLength.charAt(i), 16);

        if (numHexToReadFromDRS + nextDRSIndex > confirmation.length())
        {
          // On overrun, version 7 and below with a challenge returns success, keeping counters
          // already raised for earlier fields.
          if ((activationProcessor.settings.version <= 7) && (hasSpecialEndpoint)) {
            return 0; }
          return -4014;
        }

        String drs = confirmation.substring(nextDRSIndex, nextDRSIndex + numHexToReadFromDRS);
        byte fieldId = collectedIds[i];

        // A length digit is at most 15, so a value has at most 60 bits and fits in a long; a
        // length digit of 0 gives an empty string, which Long.parseLong rejects.
        long dmcVal = Long.parseLong(drs, 16);

        // Counters only rise: a value not above the current counter leaves it unchanged.
        if (dmcVal > activationProcessor.findField(fieldId).counter)
        {
          activationProcessor.findField(fieldId).counter = dmcVal;
        }

        nextDRSIndex += numHexToReadFromDRS;
      }

    }

    return 0;
  }

  /**
   * Takes one activation string that carries the static vector, the serial digits and the code.
   * splitCode divides it, and doActivate gets the serial digits as its serial number and the
   * remainder as the code.
   */
  public static ByteDataResult activateCode(String activationData, String eventCounter, String challenge, String extraChallenge, String password, byte[] globalKey, boolean useOldKey, boolean checkGlobal, String fingerprint, byte[] dynamicKey)
  {
    ByteDataResult result;
    try
    {
      CodeSections sections = splitCode(activationData, challenge, extraChallenge, dynamicKey);

      result = (sections.code != 0) ? errorResult(sections.code) : doActivate(sections.first, sections.second, eventCounter, challenge, extraChallenge, password, null, false, false, fingerprint, sections.bytes, dynamicKey);
    }
    catch (ProtocolException e) {
      result = errorResult(e.getCode());
    }
    catch (Exception e) {
      result = exceptionResult(e);
    }
    return result;
  }

  /**
   * Validates the activation string, decodes its leading static part, then reads the serial digits
   * and returns the rest as the code.
   */
  public static CodeSections splitCode(String activationData, String challenge, String extraChallenge, byte[] dynamicKey)
  {
    int status = validateActivationData(activationData);

    if (status == 0)
    {
      checks:
      {
        // The dynamic key length rules match those in activate, and the two challenges together
        // may have at most 512 characters.
        byte formatVersion = (byte)(activationData.charAt(3) - 48);
        if (formatVersion <= 7)
        {
          if ((dynamicKey != null) && (dynamicKey.length != 56)) {
            status = -4005;
            break checks;
          }
        }
        else if ((dynamicKey != null) && ((dynamicKey.length < 80) || (dynamicKey.length > 300))) {
          status = -4005;
          break checks;
        }

        int firstLen = CryptoUtils.isEmpty(challenge) ? 0 : challenge.length();
        int secondLen = CryptoUtils.isEmpty(extraChallenge) ? 0 : extraChallenge.length();

        status = (firstLen + secondLen > 512) ? -4022 : 0;
      }
    }

    if (status != 0)
    {
      return new CodeSections(status);
    }
    try
    {
      byte[] dataBytes = decodeCode(activationData);

      int hexDigitsPerVersion;
      // Read from byte 1 of the decoded data; its second hex digit is the character tested by
      // validateActivationData.
      byte formatVersion = dataBytes[1];

      if (formatVersion <= 7) {
        hexDigitsPerVersion = 2;
      }
      else hexDigitsPerVersion = 1;

      int overheadPrefix = formatVersion <= 7 ? 1 : 0;

      // Hex length of the decoded static part, where the serial digits start.
      int canonicalIndex = dataBytes.length << 1;
      int hexPartsLength = hexDigitsPerVersion * 7;

      if (activationData.length() < canonicalIndex + hexPartsLength) {
        throw new ProtocolException(-4018);
      }
      String strCanonical = activationData.substring(canonicalIndex, canonicalIndex + hexPartsLength);

      // older formats interleave the serial digits with filler digits
      StringBuffer tempCanonicalBuffer = new StringBuffer();

      // For version 7 and below the serial area has 14 digits and every second digit from index 1
      // is kept; newer formats take 7 digits as they stand.
      for (int i = 0; i < hexPartsLength; i += hexDigitsPerVersion)
        tempCanonicalBuffer.append(strCanonical.charAt(i + overheadPrefix));

      strCanonical = tempCanonicalBuffer.toString();

      // Skips the serial area. Example: a 146-digit string of version 7 or below decodes 56 bytes
      // (112 digits), skips 14 more and leaves 20 code digits from index 126.
      canonicalIndex = ((dataBytes[1] <= 7) ? 2 : 1) * 7 + (dataBytes.length << 1);

      if (activationData.length() < canonicalIndex) {
        throw new ProtocolException(-4018);
      }
      String remainder = activationData.substring(canonicalIndex);
      return new CodeSections(status, dataBytes, strCanonical, remainder);
    }
    catch (ProtocolException e)
    {
      return new CodeSections(e.getCode());
    }
  }

  private static ByteDataResult errorResult(int errCode) {
    return new ByteDataResult(errCode);
  }

  /**
   * Any unexpected exception becomes code -4999 with the exception attached.
   */
  private static ByteDataResult exceptionResult(Throwable e)
  {
    return new ByteDataResult(-4999, e);
  }

  /**
   * Carries the code, the current status, the encoded session and the remaining attempts.
   */
  private static ByteDataResult buildResult(int errCode, ActivationProcessor activationProcessor, int attemptsLeft)
  {
    return new ByteDataResult(errCode, activationProcessor.runtimeState.status, ActivationMessage.encode(activationProcessor), attemptsLeft);
  }

  /**
   * Overwrites every key and vector buffer of the session through CryptoUtils.clear; doActivate
   * calls this on every exit.
   */
  public final void clearSecrets()
  {
    CryptoUtils.clear(this.runtimeState.firstVector);
    CryptoUtils.clear(this.runtimeState.firstKey);
    CryptoUtils.clear(this.runtimeState.secondVector);
    CryptoUtils.clear(this.runtimeState.secondKey);
    CryptoUtils.clear(this.settings.secretKey);
    CryptoUtils.clear(this.runtimeState.storedKey);
    CryptoUtils.clear(this.runtimeState.storedVector);
    CryptoUtils.clear(this.runtimeState.derivedKey);
    CryptoUtils.clear(this.runtimeState.derivedVector);
  }

  /**
   * Status 1 and status 3 are the two states verifyResponse sets when it lets activation continue.
   */
  public final boolean isPending()
  {
    return (this.runtimeState.status == 1) || (this.runtimeState.status == 3);
  }

  private boolean hasFlaggedField() {
    boolean flagged = false;
    for (int i = 0; i < this.fieldCount; ++i)
    {
      if (!(this.fields[i].flagged))
        continue;
      flagged = true;
      break;
    }

    return flagged;
  }

  /**
   * Id 100 always maps to specialField; other ids return the first match among the first
   * fieldCount entries, or null.
   */
  public final ActivationField findField(int desiredId) {
    if (desiredId != 100)
    {
      for (int i = 0; i < this.fieldCount; ++i)
      {
        if (this.fields[i].id == desiredId)
          return this.fields[i];
      }
      return null;
    }

    return this.specialField;
  }

  /**
   * Returns the internal array itself, so changes made through it change this session.
   */
  public final ActivationField[] getFields() {
    return this.fields;
  }

  /**
   * With both inputs null, validateActivationData(null) yields -4017, so the export ends with that code.
   */
  public static ExportResult exportState(byte[] staticVector, byte[] dynamicKey, String globalKey)
  {
    int i = 0;
    try
    {
      ActivationProcessor processor;
      // With neither input the null path is taken, and validateActivationData rejects it before
      // decodeCode is reached.
      if ((staticVector == null) && (dynamicKey == null))
      {
        int serialStatus = validateActivationData(null);
        if (serialStatus != 0) {
          throw new ProtocolException(serialStatus);
        }

        processor = ActivationMessage.parse(decodeCode(null));
      }
      else if (dynamicKey == null)
      {
        processor = ActivationMessage.parse(staticVector);
      }
      else
      {
        processor = ActivationMessage.parse(staticVector, dynamicKey);
      }
      ExportResult result = new ExportResult(0);
      result.setVersion(processor.settings.version);

      result.setStatus(processor.runtimeState.status);

      result.setSerialNumber(processor.settings.serialNumber);

      result.setSequenceNumber(processor.settings.sequenceNumber);

      result.setPasswordProtected(processor.runtimeState.passwordProtected);

      result.setPasswordMinLength(processor.settings.passwordMinLength);

      result.setPasswordMaxLength(processor.settings.passwordMaxLength);

      result.setLockMethod(processor.runtimeState.lockMethod);

      result.setHasUnverifiedField(hasUnverifiedField(processor, false));

      result.setDoubleKey(processor.settings.doubleKey);

      result.setHexCodes(processor.settings.hexCodes);
      result.setCheckDigit(processor.settings.checkDigit);

      // Seconds since the epoch at the time of export.
      result.setTimestamp(System.currentTimeMillis() / 1000L);

      result.setSecretKey(processor.settings.secretKey);

      result.setPendingStep(processor.runtimeState.pendingStep);

      result.setIndexedValue(processor.settings.indexedValue);

      toRecord(processor.specialField);

      result.setSpecialCurrentFunction(processor.runtimeState.specialCurrentFunction);

      result.setUpdated(processor.runtimeState.updated);

      // Exactly fieldCount records are written, one per active field in array order.
      FieldRecord[] output = new FieldRecord[processor.fieldCount];
      ActivationField[] input = processor.fields;
      for (; i < processor.fieldCount; i++) {
        output[i] = toRecord(input[i]);
      }
      result.setFields(output);

      return result;
    }
    catch (ProtocolException e)
    {
      return new ExportResult(e.getCode());
    }
    catch (Exception e) {
      return new ExportResult(-4999, e);
    }
  }

  /**
   * A null field gives an empty record.
   */
  private static FieldRecord toRecord(ActivationField field)
  {
    FieldRecord record = new FieldRecord();
    if (field == null) {
      return record;
    }

    record.setId(field.id);

    record.setEnabled(field.enabled);

    record.setEntryCount(field.entryCount);
    record.setMinValues(field.minValues);
    record.setMaxValues(field.maxValues);

    record.setCounter(field.counter);

    record.setScheme(field.definition.scheme);

    record.setHasCounter(field.definition.hasCounter);

    switch (field.codeType)
    {
    case 1:
      CryptoUtils.decryptFixed("3F99");break;
    case 2:
      CryptoUtils.decryptFixed("2E84");break;
    case 3:
      CryptoUtils.decryptFixed("3E91");break;
    case 4:
      CryptoUtils.decryptFixed("209B");break;
    default:
      break;
    }

    record.setChanged(field.definition.changed);
    return record;
  }

  /**
   * Positive when the given epoch second is in the future, negative when it has passed; example:
   * now plus 100 gives 100.
   */
  public static long secondsUntil(long seconds) {
    return seconds - System.currentTimeMillis() / 1000L;
  }

  /**
   * Returns 0 only for a non-null key of exactly 16 bytes.
   */
  public static int checkKeyLength(byte[] keyBytes)
  {
    int keyLengthErrorCode = 0;

    if (keyBytes == null) {
      keyLengthErrorCode = -4007;
    }
    else if (keyBytes.length != 16)
    {
      keyLengthErrorCode = -4008;
    }
    return keyLengthErrorCode;
  }

  /**
   * Format 7 and below accepts only 142, 146, 158 or 166 hex digits; later formats accept 205 to
   * 1964. A null code gives -4017, non-hex text -4019, and a bad length -4018.
   */
  private static int validateActivationData(String activationData)
  {
    int status = 0;

    if (activationData == null) {
      status = -4017;
    } else if (!(CryptoUtils.isHex(activationData)))
      status = -4019;
    else {
      // Lengths of four or fewer are rejected first, so charAt(3) is read only when it exists.
      if ((activationData.length() <= 4) || (((byte)(activationData.charAt(3) - 48) > 7) ? (activationData.length() < 205) || (activationData.length() > 1964) : (activationData.length() != 146) && (activationData.length() != 142) && (activationData.length() != 166) && (activationData.length() != 158)))
      {
        status = -4018;
      }
    }
    return status;
  }

  /**
   * Returns only the static part of the hex text: 56 bytes for version 7 and below, otherwise a
   * length read from the header.
   */
  private static byte[] decodeCode(String activeKeyHex)
    throws ProtocolException
  {
    byte formatVersion = (byte)(activeKeyHex.charAt(3) - 48);
    int minByteLen = 56;

    if (formatVersion >= 8)
    {
      // newer formats carry their length in the third and fourth byte
      byte[] partialActiveKeyBytes = CryptoUtils.hexDecode(activeKeyHex.substring(0, 8));

      // The third and fourth bytes form a big-endian length, and 4 header bytes are added.
      // Example: 0x01 and 0x2C give 300 + 4 = 304 bytes, which need 608 hex digits.
      int dpLen = (partialActiveKeyBytes[2] & 0xFF) << 8;
      minByteLen = (partialActiveKeyBytes[3] & 0xFF) + dpLen + 4;
    }

    // Shorter text throws -4018; any text after the static part is left for the caller.
    if (activeKeyHex.length() < minByteLen << 1) {
      throw new ProtocolException(-4018);
    }

    return CryptoUtils.hexDecode(activeKeyHex.substring(0, minByteLen << 1));
  }

  /**
   * Computes one check character over the first len characters, either decimal (decimal true, radix
   * 10) or hexadecimal (radix 16), with modulus radix + 1. It returns an ASCII digit, or 'A' to
   * 'F' for values 10 to 15, and -1 when input is null, shorter than len, or holds a character
   * that hexDigitValue rejects. For "12" in decimal: modRadix starts at 10; '1' gives 11, which
   * folds to 1, and doubling gives 2; '2' gives 4, and doubling gives 8; 11 - 8 = 3, so the result
   * is '3'.
   */
  public static byte computeCheckDigit(byte[] input, int len, boolean decimal)
  {
    if ((input != null) && (input.length >= len))
    {
      byte radix = (byte)(decimal ? 10 : 16);

      byte modulus = (byte)(radix + 1);
      byte modRadix = radix;

      for (int i = 0; i < len; ++i) {
        byte digit = CodeConverter.hexDigitValue(input[i]);

        if (digit < 0) {
          return -1;
        }

        // Each sum is folded to 1..radix and each doubled value to 1..modulus, so the state never
        // exceeds the modulus.
        byte sum = (byte)(modRadix + digit);
        if (sum > radix) {
          sum -= radix;
        }

        modRadix = (byte)(sum << 1);
        if (modRadix > modulus) {
          modRadix -= modulus;
        }
      }

      int checkValue = (byte)(modulus - modRadix);

      // A raw result equal to radix is mapped to 0. Example in decimal: a final state of 1 gives
      // 11 - 1 = 10, so the digit is '0'.
      if (checkValue == radix) {
        checkValue = 0;
      }
      if (checkValue < 10)
        return (byte)(checkValue + 48);
      return (byte)(checkValue + 65 - 10);
    }
    return -1;
  }

  /**
   * Role 1 has no entries; role 2 has one fixed value or a signature; role 4 starts at minimum 0
   * with default 0; all others are role 3.
   */
  public static byte classifyField(ActivationField field)
  {
    byte fieldRole;

    if (field.entryCount != 0)
    {
      if ((field.entryCount == 1 && field.minValues[0] == field.maxValues[0]) || field.definition.signature)
        fieldRole = 2;
      else if ((field.entryCount > 0) && (field.minValues[0] == 0) && (field.definition.defaultValue == 0L))
        fieldRole = 4;
      else
        fieldRole = 3;
    }
    else {
      fieldRole = 1;
    }
    return fieldRole;
  }

  /**
   * Custom fields are kind 5. Otherwise the algorithm id, with bit 0x2000000 masked out, is
   * matched against three fixed sets giving kinds 1, 2 and 3, and unmatched ids fall back to
   * classifyField.
   */
  public static byte fieldKind(ActivationField inputField)
  {
    byte kind;

    if (inputField.definition.custom)
    {
      return 5;
    }

    long algorithmId = CodeConverter.bytesToLong(inputField.definition.algorithmId) & ~0x2000000L;

    if ((algorithmId != 20992L) && (algorithmId != 59393L))
    {
      if ((algorithmId != 255L) && (algorithmId != 721104L))
      {
        if ((algorithmId != 1037056L) && (algorithmId != 458752L) && (algorithmId != 479232L) && (algorithmId != 196608L) && (algorithmId != 217088L) && (algorithmId != 5439488L) && (algorithmId != 6311936L))
        {
          kind = classifyField(inputField);
        }
        else
        {
          kind = 3;
        }

      }
      else
      {
        kind = 2;
      }
    }
    else {
      kind = 1;
    }
    return kind;
  }

  /**
   * False when drsCheck is off. Otherwise true only if at least one field on the chosen side
   * exists and every such field is of kind 1 to 4, not verified, not excluded and drs-enabled; the
   * first field that fails ends the loop with false.
   */
  public static boolean hasUnverifiedField(ActivationProcessor activationProcessor, boolean startOfKey)
  {
    boolean hasDrsCheck = false;

    if (!(activationProcessor.settings.drsCheck))
      return hasDrsCheck;
    ActivationField[] fields = activationProcessor.fields;
    hasDrsCheck = false;

    for (int i = 0; i < activationProcessor.fieldCount; ++i)
    {
      ActivationField f = fields[i];

      if ((startOfKey && f.secondary) || (!startOfKey && !f.secondary))
      {
        byte kind = fieldKind(f);
        boolean isForVerification = (kind == 1) || (kind == 2) || (kind == 4) || (kind == 3);
        boolean isVerified = f.definition.verified;
        isForVerification = isForVerification && (!(isVerified));
        boolean hasCheckMark = f.definition.excluded;
        hasDrsCheck = isForVerification && (!(hasCheckMark)) && (f.definition.drsEnabled);
        if (!(hasDrsCheck)) return hasDrsCheck;
      }
    }

    return hasDrsCheck;
  }

  /**
   * Returns null unless fingerprint is non-empty and either an indexed value is used or an unverified
   * field applies. The value is built from the first 4 bytes of the hash of fingerprint.
   */
  public static byte[] computeValue(ActivationProcessor activationProcessor, ActivationField field, String fingerprint, boolean canRetrieveUnverifiedFields)
  {
    // The side checked is the one the given field belongs to.
    boolean fieldsChecked = hasUnverifiedField(activationProcessor, field.secondary);

    boolean hasUnverifiedField = canRetrieveUnverifiedFields || (activationProcessor.runtimeState.responseEnabled && fieldsChecked);

    byte[] pinValue;
    if ((!(CryptoUtils.isEmpty(fingerprint))) && ((activationProcessor.settings.indexedValue) || (hasUnverifiedField)))
    {
      byte[] pieces = CodeConverter.copyRange(CryptoUtils.digest((byte) 3, fingerprint.getBytes()).getData(), 0, 4);

      long pinValueEnc = CodeConverter.bytesToLong(pieces);

      // Without decimal digits the hash is cut to specialFieldLength bits, with 5 more bits
      // removed when an offset follows. Example: length 20 with an indexed value shifts right by
      // 12 + 5 = 17.
      if (activationProcessor.settings.decimalDigits == 0)
      {
        int bitsToDrop = 32 - activationProcessor.settings.specialFieldLength;
        pinValueEnc >>= (activationProcessor.settings.indexedValue ? 5 : 0) + bitsToDrop;
      }

      // the low five bits carry the offset
      if (activationProcessor.settings.indexedValue)
      {
        // Shifting left by 5 frees the low bits for the offset, so the value keeps its full bit
        // length.
        pinValueEnc = activationProcessor.runtimeState.specialFieldOffset + (pinValueEnc << 5);
      }

      if (activationProcessor.settings.decimalDigits != 0)
      {
        long modulus = 1L;

        // Keeps the last decimalDigits digits; example: 6 digits reduce modulo 1,000,000.
        for (int i = 0; i < activationProcessor.settings.decimalDigits; ++i) {
          modulus *= 10L;
        }
        pinValueEnc %= modulus;
      }

      pinValue = CodeConverter.longToBytes(pinValueEnc);
    }
    else
    {
      pinValue = null;
    }

    return pinValue;
  }

  /**
   * Decodes a profile record and copies its nine fields into a new message. Decoder codes -4215,
   * -4214 and -4213 become -4069, -4068 and -4067, and any other failure becomes -4999 with the
   * cause.
   */
  public static MessageResult fetchSettings(String profileId)
  {
    MessageResult result = null;

    ProfileResult profileResult = CryptoUtils.decodeRecord(profileId);

    if (profileResult.getCode() == 0)
    {
      ProfileRecord profile = profileResult.getProfile();
      ActivationMessage message = new ActivationMessage();
      message.category = profile.category;
      message.kind = profile.kind;
      message.revision = profile.revision;
      message.serialNumber = profile.serialNumber;
      message.activationCode = profile.activationCode;
      message.secret = profile.secret;
      message.extra = profile.extra;
      message.spare = profile.spare;
      message.flagged = profile.flagged;
      result = new MessageResult(0, message);
    }
    else {
      switch (profileResult.getCode())
      {
      case -4215:
        result = new MessageResult(-4069);
        break;
      case -4214:
        result = new MessageResult(-4068);
        break;
      case -4213:
        result = new MessageResult(-4067);
        break;
      default:
        result = new MessageResult(-4999, profileResult.getCause());
      }
    }
    return result;
  }
}
