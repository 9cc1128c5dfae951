// Stand-in for the native library ("posutil") behind com.common.pos.api.util.posutil.PosUtil, which
// cannot be had here: a Robolectric shadow that records the power state each peripheral is set to.
package standin;

import com.common.pos.api.util.posutil.PosUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(PosUtil.class)
public class ShadowPosUtil {
    /** The last state set, by peripheral: printer, fingerprint, iccard, idcard, idcard2, rfid, psam. */
    public static final Map<String, Integer> power = new HashMap<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    private static int set(String peripheral, int isOn) {
        power.put(peripheral, isOn);
        return 0;
    }

    @Implementation
    protected static int setPrinterPower(int isOn) { return set("printer", isOn); }

    @Implementation
    protected static int setFingerPrintPower(int isOn) { return set("fingerprint", isOn); }

    @Implementation
    protected static int setIcCardPower(int isOn) { return set("iccard", isOn); }

    @Implementation
    protected static int setIdCardPower(int isOn) { return set("idcard", isOn); }

    @Implementation
    protected static int setIdCardPower2(int isOn) { return set("idcard2", isOn); }

    @Implementation
    protected static int setRfidPower(int isOn) { return set("rfid", isOn); }

    @Implementation
    protected static int setPsamCardPower(int isOn) { return set("psam", isOn); }
}
