/*
 * Turns a binary status block into either a normal return or an IOException whose text explains
 * the failure. checkResults reads four big-endian ints from resultsBytes, a function code followed
 * by three return codes. It returns when there are no results or all three codes are zero;
 * otherwise it picks a message from a table by the code combination and adds the user id and alias
 * text converted by zByteArrayToString. The message table, trace component name, class name and
 * code page name are all decoded from char arrays during class initialization by toCharArray and
 * decodeString. Trace output goes through a shared static Debug instance that may be null, so
 * every trace call is guarded.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RACFResults {
    /**
     * Must hold at least 16 bytes when non-null: four 4-byte big-endian ints read in order by
     * checkResults. Null means there is nothing to check.
     */
    private byte[] resultsBytes = null;
    /**
     * Optional bytes in the class's code page; when non-null they are decoded and added to the
     * error message with a prefix.
     */
    private byte[] useridBytes  = null;
    /**
     * Handled like useridBytes but for the alias, whose text comes before the user id text in the
     * message.
     */
    private byte [] aliasBytes   = null;

    // Function codes reported in the results
    private final static int functionNewRing    = 7;
    private final static int functionDataPut    = 8;
    private final static int functionDataRemove = 9;
    private final static int functionDataRefresh = 11;
    // Trace
    private static Debug debug = null;
    private static String className = null;
    private static String CodePage_Cp1047= null;
	// Decoded message and trace strings
    private static final String[] encodedStrings = new String[] {
		decodeString(toCharArray("")),		// 0
		decodeString(toCharArray("")),		// 1
		decodeString(toCharArray("")),		// 2
		decodeString(toCharArray("")),		// 3
		decodeString(toCharArray("")),		// 4
		decodeString(toCharArray("")),		// 5
		decodeString(toCharArray("")),		// 6
		decodeString(toCharArray("")),		// 7
		decodeString(toCharArray("")),		// 8
		decodeString(toCharArray("")),		// 9
		decodeString(toCharArray("")),		// 10
		decodeString(toCharArray("")),		// 11
		decodeString(toCharArray("")),		// 12
		decodeString(toCharArray("")),		// 13
		decodeString(toCharArray("")),		// 14
		decodeString(toCharArray("")),		// 15
		decodeString(toCharArray("")),		// 16
		decodeString(toCharArray("")),		// 17
		decodeString(toCharArray("")),		// 18
		decodeString(toCharArray("")),		// 19
		decodeString(toCharArray("")),		// 20
		decodeString(toCharArray("")),		// 21
		decodeString(toCharArray("")),		// 22
		decodeString(toCharArray("")),		// 23
		decodeString(toCharArray("")),		// 24
		decodeString(toCharArray("")),		// 25
		decodeString(toCharArray("")),		// 26
		decodeString(toCharArray("")),		// 27
		decodeString(toCharArray("")),		// 28
		decodeString(toCharArray("")),		// 29
		decodeString(toCharArray("")),		// 30
		decodeString(toCharArray("")),		// 31
		decodeString(toCharArray("")),		// 32
		decodeString(toCharArray("")),		// 33
		decodeString(toCharArray("")),		// 34
		decodeString(toCharArray("")),		// 35
		decodeString(toCharArray("")),		// 36
		decodeString(toCharArray("")),		// 37
		decodeString(toCharArray("")),		// 38
		decodeString(toCharArray("")),		// 39
		decodeString(toCharArray("")),		// 40
		decodeString(toCharArray("")),		// 41
		decodeString(toCharArray("")),		// 42
		decodeString(toCharArray("")),		// 43
		decodeString(toCharArray("")),		// 44
		decodeString(toCharArray("")),		// 45
		decodeString(toCharArray("")),		// 46
		decodeString(toCharArray("")),		// 47
		decodeString(toCharArray("")),		// 48
		decodeString(toCharArray("")),		// 49
		decodeString(toCharArray("")),		// 50
		decodeString(toCharArray("")),		// 51
		decodeString(toCharArray("")),		// 52
		decodeString(toCharArray("")),		// 53
		decodeString(toCharArray("")),		// 54
	};

    static {
        // Static initializers run in textual order, so encodedStrings is already filled when this
        // block runs; decodeString reads no static fields, so it works here before debug and the
        // code page name are assigned.
        debug = Debug.getInstance(decodeString(toCharArray("")));
        className = decodeString(toCharArray(""));
        // zByteArrayToString passes this name to the String constructor, so it must name a charset
        // the JVM supports or every non-null conversion throws IOException.
        CodePage_Cp1047 = decodeString(toCharArray(""));
    }

    /**
     * Constructor.  Only traces entry and exit.
     */
    public RACFResults() {
        // The constructor sets no fields, so a freshly built instance has null resultsBytes and
        // checkResults returns without throwing.
        if(debug != null)        debug.entry(16384L, className, encodedStrings[0]);
        if(debug != null)        debug.exit( 16384L, className, encodedStrings[0]);
    } // end of RACFResults constructor



    /** Reads the function code and the three return codes from resultsBytes and, if any
     * error is reported, throws an IOException describing it.
     * @exception   java.io.IOException 	All Errors are fatal, and result in an IOException.
     */
    public void checkResults() throws IOException {
        if(debug != null)        debug.entry(16384L, className, encodedStrings[7]);

        // check for a null set of results
        if (resultsBytes == null) {
        	// Missing results count as success, not as an error.
        	if(debug != null)    debug.text(16384L, className, encodedStrings[7], encodedStrings[27]);
            if(debug != null)    debug.exit(16384L, className, encodedStrings[7]);
            return;
        } // end of null resultsBytes

        // convert the resultsBytes to results
        int functionInt  = 0;
        int expRacErr = 0;
        int expErrno  = 0;
        int expErrnojr = 0;
        try {
            // Four readInt calls consume exactly 16 bytes; with fewer, readInt throws
            // EOFException, an IOException that the catch below rewraps with a prefix. Any
            // trailing bytes are ignored.
            ByteArrayInputStream bais = new ByteArrayInputStream(resultsBytes);
            DataInputStream dis = new DataInputStream(bais);
            functionInt  = dis.readInt();
            expRacErr  = dis.readInt();
            expErrno  = dis.readInt();
            expErrnojr = dis.readInt();
            dis.close();
        } catch (IOException ex) {
        	if(debug != null)    debug.exception(16384L, className, encodedStrings[7], ex);
            throw new IOException(encodedStrings[24] + ex.getMessage());
        } // end of converting to ints

        // check for all zeros
        if (expRacErr==0 && expErrno==0 && expErrnojr==0) { // everything all zero!
        	// Success depends only on the three return codes; the function code is not consulted,
        	// so any function reporting 0/0/0 returns here.
        	if(debug != null)    debug.text(16384L, className, encodedStrings[7], encodedStrings[4]);
            if(debug != null)    debug.exit(16384L, className, encodedStrings[7]);
            return;
        } // end of no errors being reported


		final String USER = "";
		final String TAIL = "";
		String userIdText;
		String aliasText;

		// there are some errors reported in the sub-fields
        String returnCodes = expRacErr + encodedStrings[48] + expErrno + encodedStrings[48] + expErrnojr + TAIL;

		// A null id gives the USER fallback in place of the prefixed part, so the final message is
		// assembled the same way whether or not ids were supplied.
		userIdText   = zByteArrayToString(useridBytes);
		if (userIdText == null) {
			userIdText = USER;
		} else {
			userIdText = encodedStrings[39] + userIdText + TAIL;
		}

		aliasText   = zByteArrayToString(aliasBytes);
		if (aliasText == null) {
			aliasText = USER;
		} else {
			aliasText = encodedStrings[21] + aliasText + TAIL;
		}

        // Stays null until a mapping matches. The generic checks run first and the
        // function-specific switch afterwards, so a function-specific match replaces any generic
        // one.
        String usrMessage = null;
        // Default action text; only the refresh function code replaces it.
        String action = new String(encodedStrings[51]);
        // Map each sub-field value to an appropriate message
        if (expRacErr == 4  &&  expErrno == 0  &&  expErrnojr == 0) {
        	usrMessage = new String(encodedStrings[35]);
		} else if (expRacErr == 8  &&  expErrno == 8) {
			// For 8/8 only these low third codes get a generic message; others, such as 0x20, are
			// left to the function-specific switch below.
			switch (expErrnojr) {
				case 0x04:	usrMessage = new String(encodedStrings[28]);
							break;
				case 0x08:	usrMessage = new String(encodedStrings[43]);
							break;
				case 0x0c:	usrMessage = new String(encodedStrings[23]);
							break;
				case 0x10:	usrMessage = new String(encodedStrings[38]);
							break;
				case 0x14:	usrMessage = new String(encodedStrings[47]);
							break;
				case 0x18:	usrMessage = new String(encodedStrings[29]);
							break;
				case 0x1c:	usrMessage = new String(encodedStrings[1]);
							break;
				case 0x48:	usrMessage = new String(encodedStrings[33]);
							break;
			}  // end of 2nd level switch(expErrnojr)
		} // end of 1st level Error checker
        // Map functionInt
        switch (functionInt) {
			// Example: function 7 with codes 8/8/0x24 matches nothing in the generic switch, since
			// 0x24 is not among its cases, then gets entry 2 here.
			case functionNewRing:	 	if        (expRacErr == 8  &&  expErrno == 8) {
											switch (expErrnojr) {
												case 0x20:	usrMessage = new String(encodedStrings[22]);
															break;
												case 0x24:	usrMessage = new String(encodedStrings[2]);
															break;
												case 0x28:	usrMessage = new String(encodedStrings[26]);
															break;
												case 0x2C:	usrMessage = new String(encodedStrings[42]);
															break;
											}  // end of 2nd level switch(expErrnojr)
            							}
										break;
			// Example: bytes 00000008 00000008 00000008 00000020 give function 8 and codes 8/8/32;
			// the generic pass finds no 0x20 case, so this branch picks entry 31. For 8/8/0x0c
			// this inner switch has no case, so the generic message chosen earlier is kept.
			case functionDataPut:	 	if (expRacErr == 4  &&  expErrno == 4) {
											switch (expErrnojr) {
												case 0x00:	usrMessage = new String(encodedStrings[6]);
															break;
												case 0x04:	usrMessage = new String(encodedStrings[44]);
															break;
												case 0x08:	usrMessage = new String(encodedStrings[45]);
															break;
												case 0x0C:	usrMessage = new String(encodedStrings[15]);
															break;
												case 0x10:	usrMessage = new String(encodedStrings[16]);
															break;
											}  // end of functionDataPut 2nd level switch(expErrnojr)
                                        } else if (expRacErr==8 && expErrno==8) {
											switch (expErrnojr) {
												case 0x20:	usrMessage = new String(encodedStrings[31]);
															break;
												case 0x24:	usrMessage = new String(encodedStrings[14]);
															break;
												case 0x28:	usrMessage = new String(encodedStrings[36]);
															break;
												case 0x2c:	usrMessage = new String(encodedStrings[11]);
															break;
												case 0x30:	usrMessage = new String(encodedStrings[8]);
															break;
												case 0x34:	usrMessage = new String(encodedStrings[49]);
															break;
												case 0x38:	usrMessage = new String(encodedStrings[50]);
															break;
												case 0x3c:	usrMessage = new String(encodedStrings[10]);
															break;
												case 0x40:	usrMessage = new String(encodedStrings[5]);
															break;
												case 0x44:	usrMessage = new String(encodedStrings[41]);
															break;
												case 0x4c:	usrMessage = new String(encodedStrings[19]);
															break;
												case 0x50:	usrMessage = new String(encodedStrings[37]);
															break;
												case 0x54:	usrMessage = new String(encodedStrings[12]);
															break;
												case 0x5c:	usrMessage = new String(encodedStrings[34]);
															break;
											}  // end of 2nd level switch(expErrnojr)
                                        }
										break;
            // Function 9 reuses some function 8 messages: 0x20 maps to entry 31 in both, while
            // entry 12 is reached by 0x28 here but by 0x54 for function 8.
            case functionDataRemove: 	if (expRacErr == 4  &&  expErrno == 4) {
                                            switch (expErrnojr) {
												case 0x00:	usrMessage = new String(encodedStrings[46]);
															break;
												case 0x04:	usrMessage = new String(encodedStrings[20]);
															break;
												case 0x08:	usrMessage = new String(encodedStrings[32]);
															break;
												case 0x0C:	usrMessage = new String(encodedStrings[3]);
															break;
											}  // end of functionDataRemove 2nd level switch(expErrnojr)
										} else if (expRacErr==8 && expErrno==8) {
											switch (expErrnojr) {
												case 0x20:	usrMessage = new String(encodedStrings[31]);
															break;
												case 0x24:	usrMessage = new String(encodedStrings[17]);
															break;
												case 0x28:	usrMessage = new String(encodedStrings[12]);
															break;
											}  // end of 2nd level switch(expErrnojr)
										}
                    					break;
            // Unlike the other functions, refresh changes the action text even when its codes
            // match no message.
            case functionDataRefresh:  	action  = new String(encodedStrings[13]);
										if (expRacErr == 4  &&  expErrno == 4  &&  expErrnojr == 0) {
											usrMessage = new String(encodedStrings[40]);
										}  // end of functionDataRefresh Error checker(s)
                    					break;
        }  // end of switch(functionInt)

		// If we still haven't recognized the circumstances, send back a default message
        if (usrMessage == null) {
			// Any non-zero combination not covered above still produces a message, so the thrown
			// exception never carries a null text.
			usrMessage = new String(encodedStrings[18]);
		}
		// Parts are joined in this order: prefix, action, message, function label and number,
		// alias, user id, return-code label, and the codes. For codes 8/8/32 the codes part is 8,
		// separator, 8, separator, 32.
		String errMessage = new String(encodedStrings[30] + action + usrMessage + encodedStrings[25] + functionInt + TAIL + aliasText + userIdText + encodedStrings[9] + returnCodes);
        if(debug != null)    debug.text(16384L, className, encodedStrings[7], errMessage);

        // trace and throw the exception
        if(debug != null)    debug.exit(16384L, className, encodedStrings[7]);
        // Reached whenever any code is non-zero, so the method either returns for success or
        // throws; there is no partial result.
        throw new IOException(errMessage);
    } // end of checkResults()



    /** Converts a byte array to a String using the class's code page.
     * Returns null for null input.
	 */
	public static String zByteArrayToString(byte [] inbuf) throws IOException {
        // Static and independent of instance state, so it can be called without a RACFResults
        // object.
        if(debug != null)        debug.entry(16384L, className, encodedStrings[52]);
        if (inbuf != null) {
            try {
                // Decodes the raw bytes with the charset named by CodePage_Cp1047; the name
                // asciiName is kept as it stands.
                String asciiName = new String(inbuf, CodePage_Cp1047);
                if(debug != null) debug.exit(16384L, className, encodedStrings[52], asciiName);
                return asciiName;
            } catch (UnsupportedEncodingException ex) {
                if(debug != null) debug.exception(16384L, className, encodedStrings[52], ex);
                // An unsupported charset is reported as an IOException so callers handle a single
                // exception type.
                throw new IOException(encodedStrings[53] + ex);
            }
        } // end of non-null value
        // Null input is traced and returned as null, which checkResults uses to choose its
        // fallback text.
        if(debug != null)        debug.text(16384L, className, encodedStrings[52], encodedStrings[54]);
        if(debug != null)        debug.exit( 16384L, className, encodedStrings[52]);
        return null;
    } // end of zByteArrayToString()

	// Single-character strings get an extra XOR with 0x13 before decoding
	private static char[] toCharArray(String str) {
		// Arrays of length one get index 0 XORed with 19 (0x13) here and then with 54 in
		// decodeString, a combined XOR of 37; longer arrays pass through unchanged.
		char[] chr = str.toCharArray();
		if (chr.length < 2) chr[0] ^= 19;
		return chr;
	}
	// XORs each char with a repeating five-value key and interns the result
	private static String decodeString(char[] chr) {
		int len = chr.length;
		for (int i=0; i < len; ++i) {
			// The key value depends on i % 5 and works in place on the passed array. Example:
			// index 7 gives 7 % 5 = 2, key 54; a char 'A' (65) at index 0 becomes 65 ^ 54 = 119.
			chr[i] ^= (i % 5 == 0) ? 54 :
					  (i % 5 == 1) ? 26 :
					  (i % 5 == 2) ? 54 :
					  (i % 5 == 3) ? 112 : 19;
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chr).intern();
	}

}  // end of RACFResults
