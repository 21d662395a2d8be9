/*
 * Holds one DRM scheme's UUID, its init data bytes and a secure-decryption flag. It also computes,
 * once at class load, whether the device is an Amazon AFTM or AFTB model, exposed as a static
 * constant.
 */
package unnamed;

import android.os.Build;

import java.util.UUID;

public final class DrmSchemeData implements DrmInitSchemeData {

  /** True on Amazon devices of model AFTM or AFTB. */
  public static final boolean IS_AMAZON_AFTM_OR_AFTB;

  public final UUID uuid;
  /**
   * Stores the array reference that was passed in, so later changes the caller makes to that array
   * show through here.
   */
  public final byte[] data;
  public final boolean requiresSecureDecryption;

  static {
    // The model is checked only when the manufacturer string equals "Amazon" exactly, case
    // included.
    boolean matches;
    if ("Amazon".equals(Build.MANUFACTURER)) {
      String model = Build.MODEL;
      matches = "AFTM".equals(model) || "AFTB".equals(model);
    } else {
      matches = false;
    }
    IS_AMAZON_AFTM_OR_AFTB = matches;
  }

  public DrmSchemeData(
          UUID uuid,
          byte[] data,
          boolean requiresSecureDecryption) {
    this.uuid = uuid;
    this.data = data;
    this.requiresSecureDecryption = requiresSecureDecryption;
  }

  public DrmSchemeData(UUID uuid, byte[] data) {
    this(uuid, data, /* requiresSecureDecryption= */ false);
  }

}
