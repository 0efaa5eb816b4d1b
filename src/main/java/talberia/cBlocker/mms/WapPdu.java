/*
 * Stores header fields in one map keyed by numeric field id, with typed setters and getters. Each
 * setter accepts only its own set of ids and throws RuntimeException for any other. The five sets
 * do not overlap, so every id is stored with a single value type: Integer, Long, byte[],
 * WapPushHeader or an ArrayList of WapPushHeader. A getter must be called only with ids its setter
 * accepts. Setters take the value first and the field id second.
 */
package talberia.cBlocker.mms;

import java.util.ArrayList;
import java.util.HashMap;

class WapPdu {
    // Header values keyed by header field id.
    private HashMap headers;

    protected WapPdu() {
        this.headers = new HashMap();
    }

    // Header field 140 holds the message type.
    protected int getMessageType() {
        return this.getOctet(140);
    }

    /**
     * setOctet never stores 0 for any field, so 0 here always means unset; getMessageType, for
     * example, returns 0 until field 140 is given a value from 128 to 151.
     */
    protected int getOctet(int field) {
        Integer value = (Integer) this.headers.get(Integer.valueOf(field));
        return value == null ? 0 : value.intValue();
    }

    /**
     * Checks the value against the rule for its field, then stores it. A rejected value throws
     * IllegalArgumentException and nothing is stored. Fields 141, 146, 153 and 165 replace
     * out-of-range values instead of throwing.
     */
    protected void setOctet(int value, int field) {
        switch (field) {
            case 134:
            case 144:
            case 145:
            case 148:
            case 162:
            case 167:
            case 169:
            case 171:
            case 177:
            case 187:
            case 188: {
                // These eleven fields accept only 128 or 129.
                if (128 != value && 129 != value) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 140: {
                if (value < 128 || value > 151) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 141: {
                // Out-of-range values fall back to 18: 20 or 15 stores 18, while 17 is kept.
                if (value < 16 || value > 19) {
                    value = 18;
                }

                break;
            }
            case 143: {
                if (value < 128 || value > 130) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 146: {
                // Only 128 to 136, 192 to 196 and 224 to 235 are kept. Values 197 to 223 become
                // 192 and all others become 224, so 200 stores 192 and 150 stores 224.
                if (value > 196 && value < 224) {
                    value = 192;
                }
                else if (value > 235 && value <= 255 || value < 128 || value > 136 && value < 192 || value > 255) {
                    value = 224;
                }

                break;
            }
            case 149: {
                if (value < 128 || value > 135) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 153: {
                // Only 128, 192 to 194 and 224 to 227 are kept. Values 195 to 223 become 192; the
                // inner check and the final else send all others to 224. For example, 200 stores
                // 192 and 230 stores 224.
                if (value > 194 && value < 224) {
                    value = 192;
                }
                else if (value <= 227 || value > 255) {
                    if (value < 128 || value > 128 && value < 192 || value > 255) {
                        value = 224;
                    }
                }
                else {
                    value = 224;
                }

                break;
            }
            case 155: {
                if (128 != value && 129 != value) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 156: {
                if (value < 128 || value > 131) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 163: {
                if (value < 128 || value > 132) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 165: {
                // Same shape as field 153 with shifted bounds: only 128, 192, 193 and 224 to 228
                // are kept, so 194 stores 192 and 229 stores 224.
                if (value > 193 && value < 224) {
                    value = 192;
                }
                else if (value <= 228 || value > 255) {
                    if (value < 128 || value > 128 && value < 192 || value > 255) {
                        value = 224;
                    }
                }
                else {
                    value = 224;
                }

                break;
            }
            case 180: {
                if (128 != value) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 186: {
                if (value < 128 || value > 135) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            case 191: {
                if (128 != value && 129 != value) {
                    throw new IllegalArgumentException("Invalid Octet value!");
                }

                break;
            }
            default: {
                throw new RuntimeException("Invalid header field!");
            }
        }

        // Boxed as Integer, which getOctet casts back; coerced fields store the replaced value.
        this.headers.put(Integer.valueOf(field), Integer.valueOf(value));
    }

    /**
     * No range check is made, so a stored -1 reads the same as an unset field in getLongInteger.
     */
    protected void setLongInteger(long value, int field) {
        switch (field) {
            default: {
                throw new RuntimeException("Invalid header field!");
            }
            case 133:
            case 135:
            case 136:
            case 142:
            case 157:
            case 159:
            case 161:
            case 173:
            case 175:
            case 179: {
                this.headers.put(Integer.valueOf(field), Long.valueOf(value));
                return;
            }
        }
    }

    protected void setWapPushHeader(WapPushHeader value, int field) {
        // The null check runs before the field check, so a null value throws NullPointerException
        // even for an invalid id.
        if (value == null) {
            throw new NullPointerException();
        }

        switch (field) {
            default: {
                throw new RuntimeException("Invalid header field!");
            }
            case 137:
            case 147:
            case 150:
            case 154:
            case 160:
            case 164:
            case 166:
            case 181:
            case 182: {
                this.headers.put(Integer.valueOf(field), value);
                return;
            }
        }
    }

    protected void setTextString(byte[] value, int field) {
        if (value == null) {
            throw new NullPointerException();
        }

        switch (field) {
            default: {
                throw new RuntimeException("Invalid header field!");
            }
            case 131:
            case 132:
            case 138:
            case 139:
            case 152:
            case 158:
            case 183:
            case 184:
            case 185:
            case 189:
            case 190: {
                this.headers.put(Integer.valueOf(field), value);
                return;
            }
        }
    }

    protected WapPushHeader getFrom() {
        return this.getWapPushHeader(137);
    }

    protected void appendWapPushHeader(WapPushHeader value, int field) {
        ArrayList list;
        if (value == null) {
            throw new NullPointerException();
        }

        switch (field) {
            default: {
                throw new RuntimeException("Invalid header field!");
            }
            case 129:
            case 130:
            case 151: {
                // The first append creates the list, and later appends add to it in order.
                list = (ArrayList) this.headers.get(Integer.valueOf(field));
                if (list == null) {
                    list = new ArrayList();
                }

                list.add(value);
                // Needed when the list was just created; for an existing list it stores the same
                // list again.
                this.headers.put(Integer.valueOf(field), list);
                break;
            }
        }
    }

    protected byte[] getTextString(int field) {
        return (byte[]) this.headers.get(Integer.valueOf(field));
    }

    protected WapPushHeader getWapPushHeader(int field) {
        return (WapPushHeader) this.headers.get(Integer.valueOf(field));
    }

    /**
     * Returns a new array in append order, or null rather than an empty array when nothing was
     * appended.
     */
    protected WapPushHeader[] getWapPushHeaders(int field) {
        ArrayList list = (ArrayList) this.headers.get(Integer.valueOf(field));
        if (list == null) {
            return null;
        }

        return (WapPushHeader[]) list.toArray(new WapPushHeader[list.size()]);
    }

    protected long getLongInteger(int field) {
        Long value = (Long) this.headers.get(Integer.valueOf(field));
        // An unset field reads as -1.
        return value == null ? -1 : value.longValue();
    }
}
