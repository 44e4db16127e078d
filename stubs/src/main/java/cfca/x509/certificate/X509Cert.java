/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 * It hands the work on to Bouncy Castle.
 */
package cfca.x509.certificate;

import cfca.sm2.signature.SM2PublicKey;
import cfca.util.CertUtil;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class X509Cert {

    private static final Provider BC = new BouncyCastleProvider();

    private final X509CertificateHolder cert;

    /**
     * @param data the certificate as DER, PEM or Base64 text
     */
    public X509Cert(byte[] data) throws IOException {
        cert = new X509CertificateHolder(CertUtil.toDer(data));
    }

    public byte[] getEncoded() throws IOException {
        return cert.getEncoded();
    }

    public String getSubject() {
        return cert.getSubject().toString();
    }

    /**
     * @return an SM2PublicKey when the key lies on the curve sm2p256v1, else the certificate's own key
     */
    public PublicKey getPublicKey() throws Exception {
        PublicKey key = new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert).getPublicKey();
        if (GMObjectIdentifiers.sm2p256v1.equals(cert.getSubjectPublicKeyInfo().getAlgorithm().getParameters())) {
            ECPublicKey ecKey = (ECPublicKey) key;
            return new SM2PublicKey(ecKey.getW().getAffineX(), ecKey.getW().getAffineY(), key.getEncoded());
        }
        return key;
    }
}
