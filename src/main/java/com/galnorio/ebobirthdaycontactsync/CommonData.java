/*
 * Holds shared intent-extra and preference key names and a reversible string scrambler.
 * encryptString writes three random 16-bit keys, chains each character through them, adds a zero
 * terminator and random padding, and spells every 16-bit value as four letters. decryptString
 * reads the keys back through StringCursor and decodeChar, then reverses the chain until it
 * reaches the terminator.
 */
package com.galnorio.ebobirthdaycontactsync;

import java.util.Random;

class CommonData
{
    static final String EXTRA_DEBUG_MODE = "DebugMode";
    static final String EXTRA_PW = "EPW";

    static final String PREF_USERNAME = "UserName";
    static final String PREF_PW = "Password";
    static final String PREF_EVENT_TYPE = "EventType";
    static final String PREF_CONFLICT_POLICY = "ConflictPolicy";
    static final String PREF_HELP_SHOWN = "HelpShown";
    static final String PREF_STORE_PW = "StorePW";

    static String encryptString( String string )
    {
        int len = string.length();
        if( len == 0 )
            return "";

        int k1, k2, k3;
        // Sized for three keys, len characters plus the terminator, and at most five padding
        // chars: len + 9 in total.
        char [] output = new char[3+len+4+2];

        StringBuilder encrypted = new StringBuilder();

        int outIndex = 0;
        Random rand = new Random();
        output[outIndex++] = (char) (k1 = rand.nextInt());
        output[outIndex++] = (char) (k2 = rand.nextInt());
        output[outIndex++] = (char) (k3 = rand.nextInt());

        char val = 0;
        // Runs len+1 times; the final pass feeds a 0, which decryptString treats as the end
        // marker.
        for( int x = 0; x <= len; x++ ) {
            val = x==len ? 0 : string.charAt(x);

            // Each output is the running k1 after adding the char and XOR-ing with k2, while k2
            // steps by k3, so the same char encodes differently at each position.
            k1 += (char)val;
            k1 ^= k2;
            k2 += k3;

            output[outIndex++] = (char) k1;
        }

        // Pad with 2 to 5 random characters
        int random;
        // rand.nextInt() & 3 is 0..3, giving 2 to 5 padding chars; e.g. a 5-char input fills
        // 3+6+(2..5) = 11..14 slots and yields 44..56 letters.
        for( random = 2 + (rand.nextInt() & 3); random > 0; random-- ) {
            output[outIndex++] = (char) rand.nextInt();
        }

        for( int x = 0; x < outIndex; x++ ) {
            // Each 16-bit value becomes four letters, one per nibble from high to low, offset by
            // 65, 67, 69 and 71 respectively; decodeChar subtracts the same offsets.
            encrypted.append((char) (65+(output[x]>>12&15)));
            encrypted.append((char) (67+(output[x]>>8&15)));
            encrypted.append((char) (69+(output[x]>>4&15)));
            encrypted.append((char) (71+(output[x]&15)));
        }

        return encrypted.toString();
    }

    static class StringCursor
    {
        StringCursor( String string )
        {
            this.string = string;
            len = string.length();
            cursor = 0;
        }

        boolean isEof()
        {
            return cursor >= len;
        }

        char getNext()
        {
            // Past the end it returns 0 instead of throwing.
            return cursor >= len ? 0 : string.charAt(cursor++);
        }

        String string;
        int cursor;
        int len;
    }

    static char decodeChar( StringCursor cursor )
    {
        int val;
        val = cursor.getNext() - 65; val <<= 12;
        val |= (cursor.getNext()-67)<<8;
        val |= (cursor.getNext()-69)<<4;
        val |= cursor.getNext()-71;

        return (char) val;
    }

    static String decryptString( String string )
    {
        int len = string.length();
        if( len == 0 )
            return "";

        StringBuilder decrypted = new StringBuilder();
        StringCursor cursor = new StringCursor(string);
        char k1 = decodeChar(cursor);
        char k2 = decodeChar(cursor);
        char k3 = decodeChar(cursor);

        while( !cursor.isEof() ) {
            char val = decodeChar(cursor);

            // Inverts one step: XOR with k2 undoes the XOR and subtracting the old k1 undoes the
            // addition. k1 and k2 are then advanced exactly as in encryptString, so the next char
            // lines up.
            char decryptedVal = (char) (((char) (val^k2))-k1);
            // The zero terminator stops decoding, so the random padding after it is never
            // interpreted.
            if( decryptedVal == 0 )
                break;
            decrypted.append(decryptedVal);

            k1 += decryptedVal;
            k1 ^= k2;
            k2 += k3;
        }

        return decrypted.toString();
    }
}
