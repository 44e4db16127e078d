/*
 * Builds the XML request strings for signing and verification by plain string concatenation, and
 * pulls element text back out of responses by locating tag literals. Signing and verification
 * bodies come in two forms: the source itself Base64-encoded, or a Base64 digest computed by
 * ClientHashUtil with either a named hash algorithm or SM2 from a certificate. The body overloads
 * delegate down to shared builders that emit the trailing elements, and makeRequestXml wraps any
 * body in the Request envelope.
 */
package cfca.svs.api.util;

import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;

public class XmlUtil {
    /**
     * Matches only the first bare <name> and the first </name>, so tags with attributes are not
     * found and a repeated element yields the first; e.g. "<A><B>x</B></A>" with "B" gives bi=3,
     * ei=7, result "x". Either tag missing yields "" rather than null.
     */
    public static String getNodeText(String xmlString, String nodeName) {
        String b = new StringBuffer("<").append(nodeName).append(">").toString();
        String e = new StringBuffer("</").append(nodeName).append(">").toString();
        int bi, ei;
        bi = xmlString.indexOf(b);
        if (bi == -1) {
            return "";
        }
        ei = xmlString.indexOf(e);
        if (ei == -1) {
            return "";
        }
        return xmlString.substring(bi + b.length(), ei);
    }

    public static String makeRequestXml(String txCode, String bodyContent) {
        // Values are inserted as given, without escaping, so body content must already be
        // well-formed XML.
        return new StringBuffer().append("<Request><Head><TxCode>").append(txCode).append("</TxCode></Head><Body>")
                .append(bodyContent)
                .append("</Body></Request>").toString();
    }

    public static String makeSignBodyContent(String serviceID, byte src[], String hashAlg) {
        // HashAlg is emitted ahead of ServiceID and SrcBase64.
        return new StringBuffer().append("<HashAlg>").append(hashAlg).append("</HashAlg>")
                .append(makeSignBodyContent(serviceID, src))
                .toString();
    }

    public static String makeSignBodyContent(String serviceID, byte src[]) {
        String srcBase64 = new String(Base64.encode(src));
        return new StringBuffer().append("<ServiceID>").append(serviceID)
                .append("</ServiceID><SrcBase64>").append(srcBase64)
                .append("</SrcBase64>").toString();
    }

    /**
     * 使用HASH的摘要信息发送
     *
     * @param src     原文
     * @param hashAlg HASH算法
     * @return 请求报文
     * @throws Exception 异常
     */
    public static String makeSignBodyContentByHash(String serviceID, byte src[], String hashAlg) throws Exception {
        // Only the digest is sent, in SrcHashBase64, so the server never receives the source
        // bytes.
        String srcBase64 = ClientHashUtil.srcToHashBASE64RSA(src, hashAlg);
        return new StringBuffer().append("<ServiceID>").append(serviceID)
                .append("</ServiceID><SrcHashBase64>").append(srcBase64)
                .append("</SrcHashBase64>").toString();
    }

    /**
     * 使用HASH的摘要信息发送
     *
     * @param x509Cert 证书对象
     * @param src      原文
     * @return 请求报文
     * @throws Exception 异常
     */
    public static String makeSignBodyContentByHash(String serviceID, byte src[], X509Cert x509Cert) throws Exception {
        // The SM2 digest folds in a value derived from the certificate's public key coordinates,
        // so the same source gives different hashes for different certificates; the hash is also
        // printed to standard output.
        String srcBase64 = ClientHashUtil.srcToHashBASE64SM2(src, x509Cert);
        System.out.println("sm2 hash= " + srcBase64);
        return new StringBuffer().append("<ServiceID>").append(serviceID)
                .append("</ServiceID><SrcHashBase64>").append(srcBase64)
                .append("</SrcHashBase64>").toString();
    }

    public static String makeVerifyBodyContent(String hashAlg, byte src[], String signatureBase64, String verifyCertType) {
        return new StringBuffer().append("<HashAlg>").append(hashAlg).append("</HashAlg>")
                .append(makeVerifyBodyContent(src, signatureBase64, verifyCertType))
                .toString();
    }

    /**
     * Omits any source element, carrying only the algorithm, signature and certificate type.
     */
    public static String makeVerifyBodyContent(String hashAlg, String signatureBase64, String verifyCertType) {
        return new StringBuffer().append("<HashAlg>").append(hashAlg).append("</HashAlg>")
                .append(makeVerifyBodyContent(signatureBase64, verifyCertType))
                .toString();
    }

    public static String makeVerifyBodyContent(byte src[], String signatureBase64, String verifyCertType) {
        String srcBase64 = new String(Base64.encode(src));
        return new StringBuffer().append("<SrcBase64>").append(srcBase64)
                .append("</SrcBase64>")
                .append(makeVerifyBodyContent(signatureBase64, verifyCertType))
                .toString();
    }

    public static String makeVerifyBodyContent(String signatureBase64, String verifyCertType) {
        // Shared tail of every verify body: each overload prepends its own elements and ends with
        // these two.
        return new StringBuffer().append("<SignatureBase64>").append(signatureBase64)
                .append("</SignatureBase64>").append("<VerifyCertType>").append(verifyCertType)
                .append("</VerifyCertType>")
                .toString();
    }

    /**
     * 使用HASH摘要信息发送
     *
     * @param hashAlg HASH算法
     * @param src     原文
     * @return 请求报文
     * @throws Exception 异常
     */
    public static String makeVerifyBodyContentByHash(String hashAlg, byte src[], String signatureBase64, String verifyCertType) throws Exception {
        // Same digest path as the signing body, placed before the signature elements.
        String srcBase64 = ClientHashUtil.srcToHashBASE64RSA(src, hashAlg);
        return new StringBuffer().append("<SrcHashBase64>").append(srcBase64)
                .append("</SrcHashBase64>")
                .append(makeVerifyBodyContent(signatureBase64, verifyCertType))
                .toString();
    }

    /**
     * 使用HASH摘要信息发送
     *
     * @param cert 证书
     * @param src  原文
     * @return 请求报文
     * @throws Exception 异常
     */
    public static String makeVerifyBodyContentByHash(X509Cert cert, byte src[], String signatureBase64, String verifyCertType) throws Exception {
        String srcBase64 = ClientHashUtil.srcToHashBASE64SM2(src, cert);
        return new StringBuffer().append("<SrcHashBase64>").append(srcBase64)
                .append("</SrcHashBase64>")
                .append(makeVerifyBodyContent(signatureBase64, verifyCertType))
                .toString();
    }
}
