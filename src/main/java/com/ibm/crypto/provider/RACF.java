/*
 * Declares native calls that take user, ring and label names or certificate, key and flag data,
 * together with integer codes for key types and two further flags. The static initializer tries to
 * load the native library and records the outcome in IsAvailable. The constructor only creates
 * three empty tables and clears the other fields, and getRACFHashtable exposes one of those
 * tables.
 */
package com.ibm.crypto.provider;

import java.util.Hashtable;

public class RACF
{

    public RACF()
    {
        mycert = null;
        mykey = null;
        // 0 matches none of the RACF_*_KEY codes declared below.
        mykeytype = 0;
        certentries = new Hashtable();
        keyentries = new Hashtable();
        RACFentries = new Hashtable();
        debug = false;
    }

    public Hashtable getRACFHashtable()
    {
        // Returns the live table rather than a copy, so a caller's changes are seen by this
        // object.
        return RACFentries;
    }

    public void setDebug(boolean flag)
    {
        debug = flag;
    }

    public native void TestLibrary();

    /**
     * Native methods work only if the library loaded; when IsAvailable is false, calling them
     * throws UnsatisfiedLinkError.
     */
    public native int getRecords(String user, String ring, String label);

    public native int putRecords(RACFResults results, byte cert[], byte key[], int keyType, int flags, byte data[]);

    public native boolean isTrusted(String user, String ring, byte cert[]);

    public static final int RACF_SOFTWARE_KEY = 1;
    public static final int RACF_ICSF_KEY = 2;
    public static final int RACF_PCICC_KEY = 3;
    public static final int RACF_DSA_KEY = 4;
    public static final int RACF_DH_KEY = 6;
    public static final int RACF_SOFTWARE_ECC_KEY = 7;
    public static final int RACF_PKDS_ECC_KEY = 9;
    public static final int RACF_TKDS_RSA_KEY = 11;
    public static final int RACF_TKDS_ECC_KEY = 13;
    public static final int RACF_TKDS_DSA_KEY = 14;
    /**
     * The value 2 is shared by RACF_ICSF_KEY and RACF_CERTAUTH, so a bare 2 does not tell the two
     * apart.
     */
    public static final int RACF_CERTAUTH = 2;
    public static final int RACF_PERSONAL = 8;
    private byte mycert[];
    private byte mykey[];
    private int mykeytype;
    private Hashtable certentries;
    private Hashtable keyentries;
    private Hashtable RACFentries;
    public boolean debug;
    public static boolean IsAvailable;

    // Decodes the native library name and tries to load it.
    static 
    {
        // Any Throwable from loading is caught, such as UnsatisfiedLinkError when the library is
        // missing, so class initialization still succeeds and callers must check IsAvailable.
        String s = "";
        char chars[] = s.toCharArray();
        int i = chars.length;
        for(int j = 0; i > j; j++)
        {
            char c = chars[j];
            byte mask;
            switch(j % 5)
            {
            case 0:
                mask = 55;
                break;

            case 1:
                mask = 125;
                break;

            case 2:
                mask = 67;
                break;

            case 3:
                mask = 110;
                break;

            default:
                mask = 6;
                break;
            }
            chars[j] = (char)(c ^ mask);
        }

        s = (new String(chars)).intern();
        try
        {
            System.loadLibrary(s);
            IsAvailable = true;
        }
        catch(Throwable throwable)
        {
            IsAvailable = false;
        }
    }
}
