/*
 * Answers whether the device has an NFC adapter and turns a tag-discovery Intent into JSON.
 * getNfcData stores the tag id as lowercase hex under "id" and the records of the first NDEF
 * message under "record". Each well-known text record gives a "lang" and "text" pair; any other
 * record gives an empty object.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcManager {

    //METODO QUE CHECA SI DISPOSE DE ESTE ADAPTADOR
    public static boolean isNfcSupported(Context context){

        // A null default adapter means the device has no NFC hardware.
        return NfcAdapter.getDefaultAdapter(context)!=null;

    }

    public static JSONObject getNfcData(Intent intent){

        JSONObject itemResult = new JSONObject();
        JSONArray items = new JSONArray();

        // Get NDEF messages and tag id
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);


        try {

            itemResult.put("id", getTagId(tagId));

            // Only the first NDEF message is read; any further messages in the intent are ignored.
            if (rawMessages != null && rawMessages.length > 0) {

                    NdefMessage ndefMsg = (NdefMessage) rawMessages[0];
                    NdefRecord[] ndefRecords = ndefMsg.getRecords();
                    for(int ndefRecordIndex = 0 ; ndefRecordIndex < ndefRecords.length ; ndefRecordIndex++) {
                        JSONObject record = new JSONObject();
                        if(ndefRecords[ndefRecordIndex].getTnf() == NdefRecord.TNF_WELL_KNOWN
                                && Arrays.equals(ndefRecords[ndefRecordIndex].getType(), NdefRecord.RTD_TEXT)) {

                            byte[] payload = ndefRecords[ndefRecordIndex].getPayload();
                            // A status byte of 0x02 has bit 7 clear, so the text is UTF-8 with a
                            // two-byte language code at bytes 1–2 and the text from byte 3.
                            String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                            // Status byte: bit 7 is the encoding, bits 5..0 the language code length
                            int languageCodeLength = payload[0] & 0x3F;
                            String tagLang = new String(payload, 1, languageCodeLength, "US-ASCII");
                            String tagContent = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

                            record.put("lang", tagLang);
                            record.put("text", tagContent);
                        }

                        // Non-text records are still added as empty objects, so positions in
                        // "record" follow the record order on the tag.
                        items.put(record);
                    }
                itemResult.put("record",items);

            }

        } catch (Exception e) {
            // On any failure the object built so far is returned, possibly with only "id" or
            // nothing in it.
            Log.e("TagDispatch", e.toString());
        }

        return itemResult;
    }

    /**
     * Adding 256 makes each byte unsigned and a zero is padded in front of single digits, so bytes
     * 0x04 and -1 give "04ff".
     */
    private static String getTagId(byte[] in) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length; i++) {
            int value = in[i];
            if (value < 0) {
                value += 256;
            }
            String hex = Integer.toHexString(value);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            out.append(hex);
        }
        return out.toString();
    }


}
