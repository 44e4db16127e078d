/*
 * Stand-in for the signing library's class of the same name, which can't be had here.
 * It hands the work on to Bouncy Castle.
 */
package cfca.util;

import cfca.x509.certificate.X509Cert;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

public class CertUtil {

    /**
     * @param p7SignData a PKCS#7 SignedData as Base64 text or DER
     * @return the certificate of its first signer, among those that it carries
     */
    public static X509Cert getSignerCertFromP7SignData(byte[] p7SignData) throws Exception {
        CMSSignedData signedData = new CMSSignedData(toDer(p7SignData));
        SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
        @SuppressWarnings("unchecked")
        Collection<X509CertificateHolder> certs = signedData.getCertificates().getMatches(signer.getSID());
        if (certs.isEmpty()) {
            throw new Exception("the PKCS#7 data carries no certificate of its signer");
        }
        return new X509Cert(certs.iterator().next().getEncoded());
    }

    /**
     * @param data DER (starting with a SEQUENCE tag), or Base64 text with or without PEM header lines
     * @return the DER bytes
     */
    public static byte[] toDer(byte[] data) {
        if (data.length > 0 && data[0] == 0x30) {
            return data;
        }
        String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
        return Base64.decode(text.getBytes(StandardCharsets.US_ASCII));
    }
}
