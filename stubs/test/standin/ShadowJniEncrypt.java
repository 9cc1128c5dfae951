// Stand-in for the native library ("Encrypt") behind com.belvaria.scanner.jni.JniEncrypt, which cannot
// be had here: a Robolectric shadow that skips loading it; its initialisation counts the calls and
// succeeds.
package standin;

import com.belvaria.scanner.jni.JniEncrypt;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniEncrypt.class)
public class ShadowJniEncrypt {
    public static int initialisations;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int encryptInitAVT() {
        initialisations++;
        return 0;
    }
}
