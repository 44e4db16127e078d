/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 */
package cfca.sm2.signature;

import java.math.BigInteger;
import java.security.PublicKey;

public class SM2PublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger pubX;
    private final BigInteger pubY;
    private final byte[] encoded;

    /**
     * @param encoded the X.509 SubjectPublicKeyInfo of the key
     */
    public SM2PublicKey(BigInteger pubX, BigInteger pubY, byte[] encoded) {
        this.pubX = pubX;
        this.pubY = pubY;
        this.encoded = encoded;
    }

    public BigInteger getPubX_Int() {
        return pubX;
    }

    public BigInteger getPubY_Int() {
        return pubY;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
