/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 * It hands the work on to Bouncy Castle.
 */
package cfca.util;

import cfca.sm2rsa.common.Mechanism;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class HashUtil {

    private static final byte[] DEFAULT_SM2_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    /**
     * @return the digest of src with the hash of the signature algorithm that the mechanism names
     */
    public static byte[] rsaHashMessage_BC(byte[] src, Mechanism mechanism) throws Exception {
        AlgorithmIdentifier signatureAlg = new DefaultSignatureAlgorithmIdentifierFinder().find(mechanism.getMechanismType());
        AlgorithmIdentifier digestAlg = new DefaultDigestAlgorithmIdentifierFinder().find(signatureAlg);
        return digest(BcDefaultDigestProvider.INSTANCE.get(digestAlg), src);
    }

    /**
     * @param userId the signer's id; null stands for the default id 1234567812345678
     * @return SM3(Z || src), Z being the hash of the id, the curve sm2p256v1 and the public key (GB/T 32918)
     */
    public static byte[] sm2HashMessageWithZValue_BC(byte[] userId, byte[] src, BigInteger pubX, BigInteger pubY) {
        byte[] id = userId == null ? DEFAULT_SM2_ID : userId;
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECPoint g = curve.getG().normalize();
        ByteArrayOutputStream zInput = new ByteArrayOutputStream();
        int bits = id.length * 8;
        zInput.write(bits >> 8);
        zInput.write(bits);
        zInput.write(id, 0, id.length);
        BigInteger[] values = {curve.getCurve().getA().toBigInteger(), curve.getCurve().getB().toBigInteger(),
                g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger(), pubX, pubY};
        for (BigInteger value : values) {
            zInput.write(BigIntegers.asUnsignedByteArray(32, value), 0, 32);
        }
        byte[] z = digest(new SM3Digest(), zInput.toByteArray());
        return digest(new SM3Digest(), Arrays.concatenate(z, src));
    }

    private static byte[] digest(Digest digest, byte[] data) {
        digest.update(data, 0, data.length);
        byte[] result = new byte[digest.getDigestSize()];
        digest.doFinal(result, 0);
        return result;
    }
}
