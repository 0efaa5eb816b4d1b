package talberia.cBlocker.mms;

import android.content.Intent;
import android.telephony.SmsMessage;

import java.util.Arrays;

/**
 * Sender and text of an incoming message broadcast. An SMS carries its parts as PDUs; an MMS
 * arrives as a WAP push whose "data" is the m-notification-ind that announces it. Its header
 * fields are read, each by its field's encoding (OMA MMS encapsulation), into the WapPdu store;
 * reading stops at a field it cannot read. The MMS's address is its From and its text its Subject.
 */
public class MmsReader extends WapPdu {
    private static final int SUBJECT = 150;
    // Message-Class values 128 to 131
    private static final String[] MESSAGE_CLASSES = {"personal", "advertisement", "informational", "auto"};

    private String address;
    private String body;

    private byte[] data;
    private int pos;

    public MmsReader(Intent intent) {
        if ("android.provider.Telephony.WAP_PUSH_RECEIVED".equals(intent.getAction())) {
            readNotification(intent.getByteArrayExtra("data"));
        } else {
            readSms(intent);
        }
    }

    public String getAddress() {
        return address;
    }

    public String getBody() {
        return body;
    }

    private void readSms(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) {
            return;
        }
        String format = intent.getStringExtra("format");
        StringBuilder text = new StringBuilder();
        // The parts of a long message arrive together, in order.
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
            if (message == null) {
                continue;
            }
            if (address == null) {
                address = message.getOriginatingAddress();
            }
            if (message.getMessageBody() != null) {
                text.append(message.getMessageBody());
            }
        }
        body = text.toString();
    }

    private void readNotification(byte[] pdu) {
        if (pdu == null) {
            return;
        }
        data = pdu;
        pos = 0;
        try {
            while (pos < data.length) {
                readHeader();
            }
        } catch (RuntimeException e) {
            // A field that cannot be read, or one that WapPdu refuses, ends the headers.
        }

        WapPushHeader from = getFrom();
        if (from != null) {
            // An address such as "+15551234567/TYPE=PLMN" names its type after the number.
            String text = from.getString();
            int type = text.indexOf("/TYPE=");
            address = (type < 0) ? text : text.substring(0, type);
        }
        WapPushHeader subject = getWapPushHeader(SUBJECT);
        if (subject != null) {
            body = subject.getString();
        }
    }

    /**
     * Reads one header: its field id (0x80 | field number) and the value in that field's encoding.
     */
    private void readHeader() {
        int field = next();
        int end;
        switch (field) {
            // Bcc, Cc and To may each occur more than once.
            case 129:
            case 130:
            case 151:
                appendWapPushHeader(readEncodedString(), field);
                break;
            // From: a length, then the address-present token (128) and the address, or the
            // insert-address token (129) when the relay inserts the address.
            case 137: {
                end = readValueLength() + pos;
                WapPushHeader from = (next() == 128) ? readEncodedString() : new WapPushHeader(0, new byte[0]);
                pos = end;
                setWapPushHeader(from, field);
                break;
            }
            case 147:
            case 150:
            case 154:
            case 166:
            case 181:
            case 182:
                setWapPushHeader(readEncodedString(), field);
                break;
            case 133:
            case 142:
            case 159:
            case 173:
            case 175:
            case 179:
                setLongInteger(readInteger(), field);
                break;
            // Delivery-Time, Expiry and Reply-Charging-Deadline: a length, the absolute (128) or
            // relative (129) token, then seconds; a relative time is stored as absolute.
            case 135:
            case 136:
            case 157: {
                end = readValueLength() + pos;
                boolean relative = next() == 129;
                long seconds = readInteger();
                pos = end;
                setLongInteger(relative ? System.currentTimeMillis() / 1000 + seconds : seconds, field);
                break;
            }
            // Message-Class: a class octet or a token text.
            case 138:
                if ((peek() & 0x80) != 0) {
                    setTextString(MESSAGE_CLASSES[next() - 128].getBytes(), field);
                } else {
                    setTextString(readText(), field);
                }
                break;
            case 131:
            case 139:
            case 152:
            case 158:
            case 183:
            case 184:
            case 185:
            case 189:
            case 190:
                setTextString(readText(), field);
                break;
            // MMS-Version: a short integer, major version << 4 | minor version.
            case 141:
                setOctet(next() & 0x7F, field);
                break;
            // One-octet values. setOctet refuses every other field, such as Content-Type (the last
            // header) or an application header, which ends the headers.
            default:
                setOctet(next(), field);
                break;
        }
    }

    /**
     * A text-string, or a length, a character set and a text-string.
     */
    private WapPushHeader readEncodedString() {
        int first = peek();
        if (first == 0 || first > 31) {
            return new WapPushHeader(0, readText());
        }
        int end = readValueLength() + pos;
        int charset = (int) readInteger();
        byte[] text = readText();
        pos = end;
        return new WapPushHeader(charset, text);
    }

    /**
     * Text up to its terminating 0, without the quote (127) that may come before it.
     */
    private byte[] readText() {
        if (peek() == 127) {
            pos++;
        }
        int start = pos;
        while (data[pos] != 0) {
            pos++;
        }
        return Arrays.copyOfRange(data, start, pos++);
    }

    /**
     * A short length (0 to 30), or the length quote (31) and a length as uintvar.
     */
    private int readValueLength() {
        int length = next();
        if (length == 31) {
            length = 0;
            int octet;
            do {
                octet = next();
                length = (length << 7) | (octet & 0x7F);
            } while ((octet & 0x80) != 0);
        } else if (length > 31) {
            throw new IllegalStateException("Not a value length");
        }
        return length;
    }

    /**
     * A short integer (0x80 | value), or a long integer: its octet count (up to 30) and the octets.
     */
    private long readInteger() {
        int first = next();
        if ((first & 0x80) != 0) {
            return first & 0x7F;
        }
        if (first > 30) {
            throw new IllegalStateException("Not an integer");
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    private int peek() {
        return data[pos] & 0xFF;
    }

    private int next() {
        return data[pos++] & 0xFF;
    }
}
