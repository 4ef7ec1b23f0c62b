/*
 * Decodes BER-TLV byte sequences, as found in EMV card and terminal data, into nested JSON, and
 * keeps a dictionary of known tags to label and format the values. parseEmvTlv reads each tag,
 * length and value. A constructed object recurses into a child JSONObject. A primitive object is
 * looked up through getTag and rendered by getPrintableValue according to its TagType. The
 * dictionary fills up when the class is initialised, because every Tag constructor stores itself
 * in the static sTagMap. sTagMap therefore has to exist before notFoundTag and the static block
 * run.
 */
package ru.talriria.devices.arcus2;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talriria.util.Util;

import static ru.talriria.devices.arcus2.EmvTags.TagType.*;

@SuppressWarnings({"WeakerAccess", "unused"})
public class EmvTags {

    // Chooses how getPrintableValue renders a primitive value. Only TEXT and MIXED have their own
    // branches; every other constant falls through to lowercase hex.
    public enum TagType {
        /**
         * Rendered as two lowercase hex digits per byte, so 0x0A 0xFF becomes "0aff".
         */
        BINARY,
        /**
         * Rendered as hex like BINARY. Packed decimal digits therefore read back as the digits
         * themselves: 0x12 0x34 gives "1234".
         */
        NUMERIC,
        /**
         * Decoded as cp1251 text, where bytes 0x20 to 0x7E map to the same characters as ASCII.
         */
        TEXT,
        /**
         * Keeps printable ASCII bytes and shows each other byte as a dot.
         */
        MIXED,
        /**
         * Rendered as hex. The tag-and-length list inside the value is not split apart.
         */
        DOL,
        /**
         * Falls through to the hex branch like BINARY whenever it is passed to getPrintableValue.
         */
        TEMPLATE
    }

    // One entry of the tag dictionary. Building a Tag registers it in sTagMap under its key, so
    // constructing one is enough to make it known to getTag. A later Tag with the same key
    // replaces the earlier one.
    static public class Tag {
        /**
         * Lowercase hex of the tag bytes, two or four characters. It must match the form
         * parseEmvTlv builds, such as "9f02", or lookups miss.
         */
        final public String key;
        /**
         * Read by parseEmvTlv for primitive objects only, and passed on to getPrintableValue.
         */
        final public TagType type;
        /**
         * Short label. parseEmvTlv puts it as the second element of each primitive entry's array.
         */
        final public String desc;
        /**
         * Longer explanation of the tag; empty for several entries.
         */
        final public String extDesc;

        public Tag(String key, TagType type, String desc, String extDesc) {
            this.key = key;
            this.type = type;
            this.desc = desc;
            this.extDesc = extDesc;
            // This runs during static initialisation, so sTagMap must already exist by the time
            // any Tag is built.
            sTagMap.put(key, this);
        }
    }

    // Declared before notFoundTag and the static block because static initialisers run in textual
    // order. If it came later, the first Tag constructor would write into a null map and class
    // initialisation would fail.
    private static final Map<String, Tag> sTagMap = new HashMap<>();
    // Fallback for unknown keys: BINARY makes their values print as hex, and "???" becomes their
    // label. Building it also puts it into sTagMap under the empty key.
    private static final Tag notFoundTag = new Tag("", BINARY, "???", "");

    // Parses one level of TLV data into a JSONObject keyed by tag hex. Each primitive object maps
    // to [printable value, label]. Each constructed object maps to the JSONObject produced by a
    // recursive call on its value bytes. Example: 70 04 5a 02 12 34 yields
    // {"70":{"5a":["1234","Application Primary Account Number (PAN)"]}}. Malformed or truncated
    // input ends parsing quietly, and the caller gets whatever came before it.
    @SuppressWarnings({"unused", "UnusedAssignment"})
    public static JSONObject parseEmvTlv(byte[] tlvData) {
        // Every read below takes a single byte, so the byte order set here changes no value.
        // Multi-byte lengths are built by the shifting loop instead.
        ByteBuffer buf = ByteBuffer.wrap(tlvData).order(ByteOrder.BIG_ENDIAN);
        // Collects the siblings at this nesting level. A tag that occurs twice at one level keeps
        // only its last value, because JSONObject.put replaces the earlier one.
        JSONObject obj = new JSONObject();
        // Each pass consumes one complete tag, length and value. Empty input skips the loop and
        // returns an empty object.
        while (buf.hasRemaining()) {
            // Wraps every read of the object, so running out of bytes anywhere in a tag, length or
            // value ends the loop through the catch below.
            try {
                // Masking with 0xFF turns the signed byte into 0 to 255, so a byte like 0x9F gives
                // 159 rather than a negative number and formats as "9f".
                int keyCode = buf.get() & 0xFF;
                // Starts true and is cleared after the tag bytes are read if the constructed bit
                // is absent.
                boolean isConstructed = true;
                // Always two lowercase hex digits, matching the form of the dictionary keys.
                String key = String.format("%02x", keyCode);
                // When the low five bits are all ones, exactly one more byte is appended to the
                // key. First byte 0x9F then 0x02 gives "9f02", while 0x82 stays "82".
                if ((keyCode & 0x1F) == 0x1F) {
                    key += String.format("%02x", buf.get() & 0xFF);
                }
                // bit 6 of the first tag byte marks a constructed object
                if ((keyCode & 0x20) != 0x20)
                    isConstructed = false;
                // A length byte up to 0x80 is the length itself. Above it, its low bits count the
                // length bytes that follow: 0x81 0x90 is a length of 144.
                int len = buf.get() & 0xFF;
                // The low seven bits give the count of extra length bytes. With 0x82 0x01 0x00 the
                // count is 2, and the loop computes (1 << 8) | 0 = 256.
                if (len > 0x80) {
                    int n = len & 0x7F;
                    // Reset so the extra bytes build the length from zero, big-endian, one byte
                    // per iteration.
                    len = 0;
                    while (n-- > 0)
                        len = (len << 8) | (buf.get() & 0xFF);
                }
                // A zero length gives an empty array. The value then renders as an empty string,
                // or as an empty nested object for a constructed tag.
                byte[] value = new byte[len];
                // Reads exactly len bytes. If fewer remain, it throws BufferUnderflowException, so
                // a declared length longer than the remaining data drops this object and
                // everything after it.
                buf.get(value);
                // This inner catch swallows a JSONException for the current entry only, so one bad
                // entry is skipped and parsing carries on with the next object.
                try {
                    if (isConstructed) {
                        // Constructed values are parsed as a fresh TLV sequence, so the dictionary
                        // is never consulted for them and their TagType plays no part here.
                        obj.put(key, parseEmvTlv(value));
                    } else {
                        // Primitive entries become a two-element array: the printable value first,
                        // then the label.
                        JSONArray arr = new JSONArray();
                        // Unknown keys return notFoundTag, so a tag like "df01" appears as its hex
                        // bytes with the label "???".
                        Tag tag = getTag(key);
                        arr.put(getPrintableValue(value, tag.type));
                        arr.put(tag.desc);
                        obj.put(key, arr);
                    }
                } catch (JSONException ignored) {
                }
            } catch (BufferUnderflowException ignored) {
                // Stops at the first truncated object. Entries already put into obj are kept and
                // returned.
                break;
            }
        }
        // At nested levels this object becomes the value of the parent's key.
        return obj;
    }

    // The result is never null: missing keys yield notFoundTag, which parseEmvTlv treats as BINARY
    // with the label "???".
    public static Tag getTag(String key) {
        // For keys absent from sTagMap, notFoundTag is the fallback passed in. The key has to
        // match the lowercase form the parser produces.
        return Util.getDefault(sTagMap, key, notFoundTag);
    }

    // Turns raw value bytes into a display string according to the tag's type. TEXT decodes as
    // cp1251, and MIXED keeps printable ASCII with dots for the rest. Every other type, including
    // NUMERIC and DOL, becomes lowercase hex.
    public static String getPrintableValue(byte[] value, TagType type) {
        // Shared by the MIXED and hex branches. If TEXT decoding fails, it is still empty when
        // returned at the end.
        StringBuilder sb = new StringBuilder();
        if (type == TEXT) {
            try {
                // cp1251 is a single-byte charset, so each byte becomes one character; the label
                // bytes 56 49 53 41 read "VISA".
                return new String(value, "cp1251");
            } catch (IOException ignored) {
            }
        } else if (type == MIXED) {
            // Each byte maps to exactly one output character, so the result is as long as the
            // value.
            for (byte b : value) {
                int b2 = b & 0xFF;
                // 32 to 126 is the printable ASCII range; bytes 0x41 0x00 0x7F give "A..".
                if (b2 >= 32 && b2 < 127)
                    sb.append((char) b2);
                else
                    sb.append(".");
            }
            return sb.toString();
        } else {
            // Each byte gives exactly two hex digits, so a 6-byte amount 00 00 00 01 23 45 prints
            // as "000000012345".
            for (byte b : value)
                sb.append(String.format("%02x", b & 0xFF));
        }
        // Reached by the hex branch, and by TEXT when the cp1251 charset is unavailable, in which
        // case the result is empty.
        return sb.toString();
    }

    static {
        // Each constructor call registers its Tag in sTagMap; the objects are not kept anywhere
        // else. The keys follow the parser's rules: 0x06 has neither the constructed bit nor five
        // low ones, so it is a one-byte primitive tag.
        new Tag("06", BINARY, "Object Identifier (OID)", "Universal tag for OID");
        // The 1fXX keys fit the two-byte rule because 0x1F has its low five bits set. It lacks the
        // 0x20 bit, so these values are primitive and get formatted by their type here.
        new Tag("1f03", TEXT, "RRN", "");
        new Tag("1f06", BINARY, "RECEIPT NUMBER", "");
        new Tag("1f07", BINARY, "ORIGINAL AMOUNT", "");
        new Tag("1f08", BINARY, "TIME", "");
        new Tag("1f09", BINARY, "DATE", "");
        new Tag("1f26", TEXT, "CARD TYPE", "");
        new Tag("1f2d", BINARY, "AUTH CODE SOURCE", "");
        new Tag("1f47", BINARY, "MERCHANT", "");
        new Tag("1f49", BINARY, "COMMISSION", "");
        new Tag("1f56", BINARY, "COMMISSION AMOUNT", "");
        new Tag("1f68", BINARY, "COMMISSION FLAG", "");
        new Tag("1f69", BINARY, "DISCOUNT FLAG", "");
        new Tag("1f61", BINARY, "PIN ENTERED FLAG", "");
        new Tag("1f70", BINARY, "TRACK1", "");
        // 0x41 is a one-byte primitive tag, so its NUMERIC type selects hex output in parseEmvTlv.
        new Tag("41", NUMERIC, "Country Code", "Country code (encoding specified in ISO 3166-1) and optional national data");
        new Tag("42", NUMERIC, "Issuer Identification Number (IIN)", "The number that identifies the major industry and the card issuer and that forms the first part of the Primary Account Number (PAN)");
        new Tag("4f", BINARY, "Application Identifier (AID) - card", "Identifies the application as described in ISO/IEC 7816-5");
        new Tag("50", TEXT, "Application Label", "Mnemonic associated with the AID according to ISO/IEC 7816-5");
        new Tag("51", BINARY, "File reference data element", "ISO-7816 Path");
        new Tag("52", BINARY, "Command APDU", "");
        new Tag("53", BINARY, "Discretionary data (or template)", "");
        new Tag("56", BINARY, "Track 1 Data", "Track 1 Data contains the data objects of the track 1 according to [ISO/IEC 7813] Structure B, excluding start sentinel, end sentinel and LRC.");
        new Tag("57", BINARY, "Track 2 Equivalent Data", "Contains the data elements of track 2 according to ISO/IEC 7813, excluding start sentinel, end sentinel, and Longitudinal Redundancy Check (LRC)");
        new Tag("5a", NUMERIC, "Application Primary Account Number (PAN)", "Valid cardholder account number");
        // 0x5F has the low five bits set and no constructed bit, so "5f20" is a two-byte primitive
        // key and its value decodes as cp1251 text.
        new Tag("5f20", TEXT, "Cardholder Name", "Indicates cardholder name according to ISO 7813");
        new Tag("5f24", NUMERIC, "Application Expiration Date", "Date after which application expires");
        new Tag("5f25", NUMERIC, "Application Effective Date", "Date from which the application may be used");
        new Tag("5f28", NUMERIC, "Issuer Country Code", "Indicates the country of the issuer according to ISO 3166");
        new Tag("5f2a", NUMERIC, "Transaction Currency Code", "Indicates the currency code of the transaction according to ISO 4217");
        new Tag("5f2d", TEXT, "Language Preference", "1–4 languages stored in order of preference, each represented by 2 alphabetical characters according to ISO 639");
        new Tag("5f30", NUMERIC, "Service Code", "Service code as defined in ISO/IEC 7813 for track 1 and track 2");
        new Tag("5f34", NUMERIC, "Application Primary Account Number (PAN) Sequence Number", "Identifies and differentiates cards with the same PAN");
        new Tag("5f36", NUMERIC, "Transaction Currency Exponent", "Indicates the implied position of the decimal point from the right of the transaction amount represented according to ISO 4217");
        new Tag("5f50", TEXT, "Issuer URL", "The URL provides the location of the Issuer’s Library Server on the Internet");
        new Tag("5f53", BINARY, "International Bank Account Number (IBAN)", "Uniquely identifies the account of a customer at a financial institution as defined in ISO 13616");
        // MIXED output keeps letters and digits readable and turns other bytes into dots.
        new Tag("5f54", MIXED, "Bank Identifier Code (BIC)", "Uniquely identifies a bank as defined in ISO 9362");
        new Tag("5f55", TEXT, "Issuer Country Code (alpha2 format)", "Indicates the country of the issuer as defined in ISO 3166 (using a 2 character alphabetic code)");
        new Tag("5f56", TEXT, "Issuer Country Code (alpha3 format)", "Indicates the country of the issuer as defined in ISO 3166 (using a 3 character alphabetic code)");
        // 0x61 has the constructed bit set, so parseEmvTlv recurses into its value, and the BINARY
        // type given here is not used when parsing.
        new Tag("61", BINARY, "Application Template", "Contains one or more data objects relevant to an application directory entry according to ISO/IEC 7816-5");
        // 0x6F is constructed, so File Control Information appears as a nested object, typically
        // holding 84 and a5 entries.
        new Tag("6f", BINARY, "File Control Information (FCI) Template", "Set of file control parameters and file management data (according to ISO/IEC 7816-4)");
        new Tag("70", BINARY, "Record Template (EMV Proprietary)", "Template proprietary to the EMV specification");
        new Tag("71", BINARY, "Issuer Script Template 1", "Contains proprietary issuer data for transmission to the ICC before the second GENERATE AC command");
        new Tag("72", BINARY, "Issuer Script Template 2", "Contains proprietary issuer data for transmission to the ICC after the second GENERATE AC command");
        new Tag("73", BINARY, "Directory Discretionary Template", "Issuer discretionary part of the directory according to ISO/IEC 7816-5");
        // 0x77 is constructed and parses as nested objects. In contrast 0x80, below, is primitive,
        // and its bytes print as one hex string.
        new Tag("77", BINARY, "Response Message Template Format 2", "Contains the data objects (with tags and lengths) returned by the ICC in response to a command");
        new Tag("80", BINARY, "Response Message Template Format 1", "Contains the data objects (without tags and lengths) returned by the ICC in response to a command");
        // 0x81 has neither the constructed bit nor five low ones, so it is a one-byte primitive
        // key, unlike a length byte 0x81, which means one extra length byte follows.
        new Tag("81", BINARY, "Amount, Authorised (Binary)", "Authorised amount of the transaction (excluding adjustments)");
        new Tag("82", BINARY, "Application Interchange Profile", "Indicates the capabilities of the card to support specific functions in the application");
        new Tag("83", BINARY, "Command Template", "Identifies the data field of a command message");
        new Tag("84", BINARY, "Dedicated File (DF) Name", "Identifies the name of the DF as described in ISO/IEC 7816-4");
        new Tag("86", BINARY, "Issuer Script Command", "Contains a command for transmission to the ICC");
        new Tag("87", BINARY, "Application Priority Indicator", "Indicates the priority of a given application or group of applications in a directory");
        new Tag("88", BINARY, "Short File Identifier (SFI)", "Identifies the SFI to be used in the commands related to a given AEF or DDF. The SFI data object is a binary field with the three high order bits set to zero");
        new Tag("89", BINARY, "Authorisation Code", "Value generated by the authorisation authority for an approved transaction");
        new Tag("8a", TEXT, "Authorisation Response Code", "Code that defines the disposition of a message");
        // DOL values print as hex; the listed tags and lengths inside them are not parsed.
        new Tag("8c", DOL ,"Card Risk Management Data Object List 1 (CDOL1)", "List of data objects (tag and length) to be passed to the ICC in the first GENERATE AC command");
        new Tag("8d", DOL, "Card Risk Management Data Object List 2 (CDOL2)", "List of data objects (tag and length) to be passed to the ICC in the second GENERATE AC command");
        new Tag("8e", BINARY, "Cardholder Verification Method (CVM) List", "Identifies a method of verification of the cardholder supported by the application");
        new Tag("8f", BINARY, "Certification Authority Public Key Index - card", "Identifies the certification authority’s public key in conjunction with the RID");
        new Tag("90", BINARY, "Issuer Public Key Certificate", "Issuer public key certified by a certification authority");
        new Tag("91", BINARY, "Issuer Authentication Data", "Data sent to the ICC for online issuer authentication");
        new Tag("92", BINARY, "Issuer Public Key Remainder", "Remaining digits of the Issuer Public Key Modulus");
        new Tag("93", BINARY, "Signed Static Application Data", "Digital signature on critical application parameters for SDA");
        new Tag("94", BINARY, "Application File Locator (AFL)", "Indicates the location (SFI, range of records) of the AEFs related to a given application");
        new Tag("95", BINARY, "Terminal Verification Results (TVR)", "Status of the different functions as seen from the terminal");
        new Tag("97", BINARY, "Transaction Certificate Data Object List (TDOL)", "List of data objects (tag and length) to be used by the terminal in generating the TC Hash Value");
        new Tag("98", BINARY, "Transaction Certificate (TC) Hash Value", "Result of a hash function specified in Book 2, Annex B3.1");
        new Tag("99", BINARY, "Transaction Personal Identification Number (PIN) Data", "Data entered by the cardholder for the purpose of the PIN verification");
        // NUMERIC dates print digit for digit because each byte holds two decimal digits in hex.
        new Tag("9a", NUMERIC, "Transaction Date", "Local date that the transaction was authorised");
        new Tag("9b", BINARY, "Transaction Status Information", "Indicates the functions performed in a transaction");
        new Tag("9c", NUMERIC, "Transaction Type", "Indicates the type of financial transaction, represented by the first two digits of ISO 8583:1987 Processing Code");
        new Tag("9d", BINARY, "Directory Definition File (DDF) Name", "Identifies the name of a DF associated with a directory");
        // The 9f keys are two bytes: 0x9F has the low five bits set and lacks the constructed bit,
        // so all of them parse as primitive values.
        new Tag("9f01", NUMERIC, "Acquirer Identifier", "Uniquely identifies the acquirer within each payment system");
        new Tag("9f02", NUMERIC, "Amount, Authorised (Numeric)", "Authorised amount of the transaction (excluding adjustments)");
        new Tag("9f03", NUMERIC, "Amount, Other (Numeric)", "Secondary amount associated with the transaction representing a cashback amount");
        new Tag("9f04", NUMERIC, "Amount, Other (Binary)", "Secondary amount associated with the transaction representing a cashback amount");
        new Tag("9f05", BINARY, "Application Discretionary Data", "Issuer or payment system specified data relating to the application");
        new Tag("9f06", BINARY, "Application Identifier (AID) - terminal", "Identifies the application as described in ISO/IEC 7816-5");
        new Tag("9f07", BINARY, "Application Usage Control", "Indicates issuer’s specified restrictions on the geographic usage and services allowed for the application");
        new Tag("9f08", BINARY, "Application Version Number - card", "Version number assigned by the payment system for the application");
        new Tag("9f09", BINARY, "Application Version Number - terminal", "Version number assigned by the payment system for the application");
        new Tag("9f0b", TEXT, "Cardholder Name Extended", "Indicates the whole cardholder name when greater than 26 characters using the same coding convention as in ISO 7813");
        new Tag("9f0d", BINARY, "Issuer Action Code - Default", "Specifies the issuer’s conditions that cause a transaction to be rejected if it might have been approved online, but the terminal is unable to process the transaction online");
        new Tag("9f0e", BINARY, "Issuer Action Code - Denial", "Specifies the issuer’s conditions that cause the denial of a transaction without attempt to go online");
        new Tag("9f0f", BINARY, "Issuer Action Code - Online", "Specifies the issuer’s conditions that cause a transaction to be transmitted online");
        new Tag("9f10", BINARY, "Issuer Application Data", "Contains proprietary application data for transmission to the issuer in an online transaction");
        new Tag("9f11", NUMERIC, "Issuer Code Table Index", "Indicates the code table according to ISO/IEC 8859 for displaying the Application Preferred Name");
        new Tag("9f12", TEXT, "Application Preferred Name", "Preferred mnemonic associated with the AID");
        new Tag("9f13", BINARY, "Last Online Application Transaction Counter (ATC) Register", "ATC value of the last transaction that went online");
        new Tag("9f14", BINARY, "Lower Consecutive Offline Limit", "Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal with online capability");
        new Tag("9f15", NUMERIC, "Merchant Category Code", "Classifies the type of business being done by the merchant, represented according to ISO 8583:1993 for Card Acceptor Business Code");
        new Tag("9f16", TEXT, "Merchant Identifier", "When concatenated with the Acquirer Identifier, uniquely identifies a given merchant");
        new Tag("9f17", BINARY, "Personal Identification Number (PIN) Try Counter", "Number of PIN tries remaining");
        new Tag("9f18", BINARY, "Issuer Script Identifier", "Identification of the Issuer Script");
        new Tag("9f1a", NUMERIC, "Terminal Country Code", "Indicates the country of the terminal, represented according to ISO 3166");
        new Tag("9f1b", BINARY, "Terminal Floor Limit", "Indicates the floor limit in the terminal in conjunction with the AID");
        new Tag("9f1c", TEXT, "Terminal Identification", "Designates the unique location of a terminal at a merchant");
        new Tag("9f1d", BINARY, "Terminal Risk Management Data", "Application-specific value used by the card for risk management purposes");
        new Tag("9f1e", TEXT, "Interface Device (IFD) Serial Number", "Unique and permanent serial number assigned to the IFD by the manufacturer");
        new Tag("9f1f", TEXT, "[Magnetic Stripe] Track 1 Discretionary Data", "Discretionary part of track 1 according to ISO/IEC 7813");
        new Tag("9f20", NUMERIC, "[Magnetic Stripe] Track 2 Discretionary Data", "Discretionary part of track 2 according to ISO/IEC 7813");
        new Tag("9f21", NUMERIC, "Transaction Time (HHMMSS)", "Local time that the transaction was authorised");
        new Tag("9f22", BINARY, "Certification Authority Public Key Index - Terminal", "Identifies the certification authority’s public key in conjunction with the RID");
        new Tag("9f23", BINARY, "Upper Consecutive Offline Limit", "Issuer-specified preference for the maximum number of consecutive offline transactions for this ICC application allowed in a terminal without online capability");
        new Tag("9f26", BINARY, "Application Cryptogram", "Cryptogram returned by the ICC in response of the GENERATE AC command");
        new Tag("9f27", BINARY, "Cryptogram Information Data", "Indicates the type of cryptogram and the actions to be performed by the terminal");
        new Tag("9f29", BINARY, "Indicates the card's preference for the kernel on which the contactless application can be processed", "");
        new Tag("9f2a", BINARY, "The value to be appended to the ADF Name in the data field of the SELECT command, if the Extended Selection Support flag is present and set to 1", "");
        new Tag("9f2d", BINARY, "ICC PIN Encipherment Public Key Certificate", "ICC PIN Encipherment Public Key certified by the issuer");
        new Tag("9f2e", BINARY, "ICC PIN Encipherment Public Key Exponent", "ICC PIN Encipherment Public Key Exponent used for PIN encipherment");
        new Tag("9f2f", BINARY, "ICC PIN Encipherment Public Key Remainder", "Remaining digits of the ICC PIN Encipherment Public Key Modulus");
        new Tag("9f32", BINARY, "Issuer Public Key Exponent", "Issuer public key exponent used for the verification of the Signed Static Application Data and the ICC Public Key Certificate");
        new Tag("9f33", BINARY, "Terminal Capabilities", "Indicates the card data input, CVM, and security capabilities of the terminal");
        new Tag("9f34", BINARY, "Cardholder Verification (CVM) Results", "Indicates the results of the last CVM performed");
        new Tag("9f35", NUMERIC, "Terminal Type", "Indicates the environment of the terminal, its communications capability, and its operational control");
        new Tag("9f36", BINARY, "Application Transaction Counter (ATC)", "Counter maintained by the application in the ICC (incrementing the ATC is managed by the ICC)");
        new Tag("9f37", BINARY, "Unpredictable Number", "Value to provide variability and uniqueness to the generation of a cryptogram");
        // The PDOL is a DOL, so it is shown as raw hex rather than as separate tag entries.
        new Tag("9f38", DOL, "Processing Options Data Object List (PDOL)", "Contains a list of terminal resident data objects (tags and lengths) needed by the ICC in processing the GET PROCESSING OPTIONS command");
        new Tag("9f39", NUMERIC, "Point-of-Service (POS) Entry Mode", "Indicates the method by which the PAN was entered, according to the first two digits of the ISO 8583:1987 POS Entry Mode");
        new Tag("9f3a", BINARY, "Amount, Reference Currency", "Authorised amount expressed in the reference currency");
        new Tag("9f3b", NUMERIC, "Application Reference Currency", "1–4 currency codes used between the terminal and the ICC when the Transaction Currency Code is different from the Application Currency Code; each code is 3 digits according to ISO 4217");
        new Tag("9f3c", NUMERIC, "Transaction Reference Currency Code", "Code defining the common currency used by the terminal in case the Transaction Currency Code is different from the Application Currency Code");
        new Tag("9f3d", NUMERIC, "Transaction Reference Currency Exponent", "Indicates the implied position of the decimal point from the right of the transaction amount, with the Transaction Reference Currency Code represented according to ISO 4217");
        new Tag("9f40", BINARY, "Additional Terminal Capabilities", "Indicates the data input and output capabilities of the terminal");
        new Tag("9f41", NUMERIC, "Transaction Sequence Counter", "Counter maintained by the terminal that is incremented by one for each transaction");
        new Tag("9f42", NUMERIC, "Application Currency Code", "Indicates the currency in which the account is managed according to ISO 4217");
        new Tag("9f43", NUMERIC, "Application Reference Currency Exponent", "Indicates the implied position of the decimal point from the right of the amount, for each of the 1–4 reference currencies represented according to ISO 4217");
        new Tag("9f44", NUMERIC, "Application Currency Exponent", "Indicates the implied position of the decimal point from the right of the amount represented according to ISO 4217");
        new Tag("9f45", BINARY, "Data Authentication Code", "An issuer assigned value that is retained by the terminal during the verification process of the Signed Static Application Data");
        new Tag("9f46", BINARY, "ICC Public Key Certificate", "ICC Public Key certified by the issuer");
        new Tag("9f47", BINARY, "ICC Public Key Exponent", "ICC Public Key Exponent used for the verification of the Signed Dynamic Application Data");
        new Tag("9f48", BINARY, "ICC Public Key Remainder", "Remaining digits of the ICC Public Key Modulus");
        new Tag("9f49", DOL, "Dynamic Data Authentication Data Object List (DDOL)", "List of data objects (tag and length) to be passed to the ICC in the INTERNAL AUTHENTICATE command");
        new Tag("9f4a", BINARY, "Static Data Authentication Tag List", "List of tags of primitive data objects defined in this specification whose value fields are to be included in the Signed Static or Dynamic Application Data");
        new Tag("9f4b", BINARY, "Signed Dynamic Application Data", "Digital signature on critical application parameters for DDA or CDA");
        new Tag("9f4c", BINARY, "ICC Dynamic Number", "Time-variant number generated by the ICC, to be captured by the terminal");
        new Tag("9f4d", BINARY, "Log Entry", "Provides the SFI of the Transaction Log file and its number of records");
        new Tag("9f4e", TEXT, "Merchant Name and Location", "Indicates the name and location of the merchant");
        new Tag("9f4f", DOL, "Log Format", "List (in tag and length format) of data objects representing the logged data elements that are passed to the terminal when a transaction log record is read");
        new Tag("9f66", BINARY, "Terminal Transaction Qualifiers", "Provided by the reader in the GPO command and used by the card to determine processing choices based on reader functionality");
        new Tag("9f6b", BINARY, "Track 2 Data", "Track 2 Data contains the data objects of the track 2 according to [ISO/IEC 7813] Structure B, excluding start sentinel, end sentinel and LRC.");
        new Tag("9f6e", BINARY, "Visa Low-Value Payment (VLP) Issuer Authorisation Code", "");
        // 0xA5 has the constructed bit set, so the proprietary template is parsed recursively into
        // a nested object.
        new Tag("a5", BINARY, "File Control Information (FCI) Proprietary Template", "Identifies the data object proprietary to this specification in the FCI template according to ISO/IEC 7816-4");
        // 0xBF has both the constructed bit and the low five bits set, so "bf0c" is a two-byte
        // constructed key whose contents become a nested object.
        new Tag("bf0c", BINARY, "File Control Information (FCI) Issuer Discretionary Data", "Issuer discretionary part of the FCI (e.g. O/S Manufacturer proprietary data)");
    }

}
