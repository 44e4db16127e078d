package cfca.svs.api.util;

import cfca.sm2.signature.SM2PublicKey;
import cfca.sm2rsa.common.Mechanism;
import cfca.util.Base64;
import cfca.util.HashUtil;
import cfca.x509.certificate.X509Cert;

import java.math.BigInteger;

public class ClientHashUtil {

    /**
     * 对原文做HASH运算
     *
     * @param src     原文
     * @param hashAlg HASH算法
     * @return 原文HASH值的BASE64编码
     * @throws Exception 异常
     */
    public static String srcToHashBASE64RSA(byte[] src, String hashAlg) throws Exception {
        // The algorithm name is handed to Mechanism unchanged, so it must be a name that class
        // accepts.
        Mechanism mechanism = new Mechanism(hashAlg);
        byte[] srcDigest = HashUtil.rsaHashMessage_BC(src, mechanism);
        return new String(Base64.encode(srcDigest));
    }

    /**
     * 对原文做HASH运算
     *
     * @param src            原文
     * @param certDataBase64 证书
     * @return 原文HASH值的BASE64编码
     * @throws Exception 异常
     */
    public static String srcToHashBASE64SM2(byte[] src, String certDataBase64) throws Exception {
        // The certificate string is turned into bytes with the platform default charset before
        // parsing.
        return srcToHashBASE64SM2(src, new X509Cert(certDataBase64.getBytes()));
    }

    /**
     * 对原文做HASH运算
     *
     * @param src        原文
     * @param x509Cert   证书对象
     * @return 原文HASH值的BASE64编码
     * @throws Exception 异常
     */
    public static String srcToHashBASE64SM2(byte[] src, X509Cert x509Cert) throws Exception {
        // The cast fails with ClassCastException when the certificate carries a non-SM2 (e.g. RSA)
        // key.
        SM2PublicKey sm2PublicKey = (SM2PublicKey) x509Cert.getPublicKey();
        BigInteger pubX = sm2PublicKey.getPubX_Int();
        BigInteger pubY = sm2PublicKey.getPubY_Int();
        // Passing null as the user ID lets the library pick its default SM2 ID. The digest then
        // covers Z (derived from that ID and the public key X, Y) followed by the message, so the
        // cert must be the signer's.
        byte[] srcDigest = HashUtil.sm2HashMessageWithZValue_BC(null, src, pubX, pubY);
        return new String(Base64.encode(srcDigest));
    }
}
