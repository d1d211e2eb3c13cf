/*
 * Command-line demo that registers the IBMJCE provider and generates a random key for the
 * algorithm named by the first argument. It encrypts the UTF-8 bytes of the second argument, then
 * reinitializes the same Cipher to decrypt them with that key. It prints the key and cipher text
 * as hex, followed by the recovered text, so the round trip can be checked by eye.
 */
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ibm.crypto.provider.IBMJCE;

/**
 * Installs the provider and runs one of its ciphers on the text given:
 * java -cp target/provider-1.0.jar example/Crypt.java ALGORITHM TEXT
 */
public class Crypt {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new IBMJCE());
        SecretKey key = KeyGenerator.getInstance(args[0], "IBMJCE").generateKey();
        Cipher cipher = Cipher.getInstance(args[0], "IBMJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(args[1].getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, key);
        System.out.println("key        " + HexFormat.of().formatHex(key.getEncoded()));
        System.out.println("encrypted  " + HexFormat.of().formatHex(encrypted));
        System.out.println("decrypted  " + new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }
}
