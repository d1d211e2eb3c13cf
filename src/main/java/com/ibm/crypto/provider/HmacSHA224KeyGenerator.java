/*
 * Passes a fixed string and 64 to HmacKeyGeneratorBase, then blocks construction unless IBMJCE
 * verifies this class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA224KeyGenerator extends HmacKeyGeneratorBase
{
    private static final String[] lookupStrings = {
        "".intern(), //0
	"".intern(), //1
    }; 

    /**
     * Checks that this class is authorized for use.
     */
    public HmacSHA224KeyGenerator()
    {
      super( lookupStrings[1], 64 );

      // Runs after super(...) as Java requires; a failure throws, so no caller gets the instance.
      if ( !IBMJCE.isVerified(this.getClass()) )
      {
        throw new SecurityException( lookupStrings[0] );
      }
    }
}
