package kd.epm.epbs.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.configuration.enums.AppConfigPropEnum;
import kd.epm.epbs.common.configuration.factory.ConfigurationContext;

/**
 * Text encrypted into files handed to users (e.g. the object id in an exported workbook) and read back from them:
 * AES-GCM under the key set as "encrypt.aes.key" in the base service's settings (epbs/config/epbs.properties);
 * the cipher key is the SHA-256 of that text. The result is Base64 of a random 12-byte IV and the ciphertext.
 */
public final class EncryptUtils {
    private static final String APP = "epbs";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptUtils() {
    }

    public static String aesEncrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
    }

    /** The text aesEncrypt encrypted; any other text (or one encrypted under another key) is refused. */
    public static String aesDecrypt(String encrypted) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encrypted);
        } catch (IllegalArgumentException e) {
            throw invalid();
        }
        if (bytes.length <= IV_LENGTH) {
            throw invalid();
        }
        byte[] plain = run(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH), Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] iv, byte[] input) {
        String keyText = ConfigurationContext.INSTANCE.loadProp(APP, AppConfigPropEnum.ENCRYPT_AES_KEY);
        if (keyText == null || keyText.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("未设置加密密钥。", "EncryptUtils_1", "epm-epbs-common"));
        }
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw invalid();
        }
    }

    private static KDBizException invalid() {
        return new KDBizException(ResManager.loadKDString("加密文本无效。", "EncryptUtils_2", "epm-epbs-common"));
    }
}
