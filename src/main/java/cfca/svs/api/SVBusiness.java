package cfca.svs.api;

import cfca.svs.api.util.IOUtil;
import cfca.svs.api.util.MultiServerSocketFoctory;
import cfca.svs.api.util.XmlUtil;
import cfca.util.Base64;
import cfca.util.CertUtil;
import cfca.x509.certificate.X509Cert;

import java.net.Socket;

/**
 * 签名验证
 */
public class SVBusiness {
    
    /**
     * 查看当前SDK版本号<br>
     * @return 版本号
     */
    public String getVersion() {
        // This version string is fixed in code and does not come from configuration.
        return "2.4.2.1";
    }
    
    /**
     * 空指令测试<br>
     * @return 返回结果
     * @throws Exception 异常
     */
    public String emptyTest() throws Exception {
        // Code 0000 with an empty body exercises the connection and framing without any signing
        // work.
        return sendAndGetResponse("0000", "");
    }
    
    /**
     * P1RSA签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 待签名的数据
     * @param hashAlg - 摘要算法
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String rsaP1Sign(String serviceID, byte[] sourceBase64, String hashAlg) throws Exception {
        // The RSA P1 sign and P7 sign build identical bodies, and only the transaction codes 1001
        // and 1003 distinguish them.
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64, hashAlg);
        return sendAndGetResponse("1001", bodyContent);
    }
    
    /**
     * P1RSA验证签名（根据服务ID验证签名）
     * @param serviceID - 服务ID
     * @param sourceBase64 - 待签名验证的源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1VerifySign(String serviceID, byte[] sourceBase64, String signatureBase64,
            String hashAlg, String verifyCertType) throws Exception {
        // Transaction code 1002 serves three lookups. The leading element (ServiceID, SignCert or
        // CertDN) tells which key identifies the signer.
        String bodyContent = "<ServiceID>" + escapeXml(serviceID) + "</ServiceID>"
                + XmlUtil.makeVerifyBodyContent(hashAlg, sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("1002", bodyContent);
    }
    
    /**
     * RSAP1验证签名（根据签名证书验证签名）
     * @param signCert - Base64编码的签名证书
     * @param sourceBase64 - 明文
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1VerifySignWithCert(String signCert, byte[] sourceBase64, String signatureBase64, String hashAlg, String verifyCertType) throws Exception {
        // This uses the same code 1002 as the ServiceID variant, but the signer is given by the
        // Base64 certificate itself.
        String bodyContent = "<SignCert>" + escapeXml(signCert) + "</SignCert>"
                + XmlUtil.makeVerifyBodyContent(hashAlg, sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("1002", bodyContent);
    }
    
    /**
     * RSAP1验证签名（根据证书主题项验证签名）
     * @param certDN - 证书主题
     * @param sourceBase64 - 明文
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1VerifySignByCertDN(String certDN, byte[] sourceBase64, String signatureBase64, String hashAlg, String verifyCertType) throws Exception {
        // This uses the same code 1002 again, with the signer named by its subject DN.
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>"
                + XmlUtil.makeVerifyBodyContent(hashAlg, sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("1002", bodyContent);
    }
    
    /**
     * P7RSA签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @param hashAlg - 摘要算法
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String rsaP7Sign(String serviceID, byte[] sourceBase64, String hashAlg) throws Exception {
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64, hashAlg);
        return sendAndGetResponse("1003", bodyContent);
    }
    
    /**
     * P7RSA验证签名
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP7VerifySign(String signatureBase64, String verifyCertType) throws Exception {
        // Attached P7 verification sends no source data, because the content travels inside the
        // signature.
        String bodyContent = XmlUtil.makeVerifyBodyContent(signatureBase64, verifyCertType);
        return sendAndGetResponse("1004", bodyContent);
    }
    
    /**
     * P7RSA分离式的签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @param hashAlg - 摘要算法
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String rsaP7DetachSign(String serviceID, byte[] sourceBase64, String hashAlg) throws Exception {
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64, hashAlg);
        return sendAndGetResponse("1005", bodyContent);
    }
    
    /**
     * P7RSA分离式验证签名
     * @param sourceBase64 - 源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP7DetachVerifySign(byte[] sourceBase64, String signatureBase64, String verifyCertType) throws Exception {
        // The detached form must send the source separately, since the signature does not carry
        // it.
        String bodyContent = XmlUtil.makeVerifyBodyContent(sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("1006", bodyContent);
    }
    
    /**
     * SM2P1签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String sm2P1Sign(String serviceID, byte[] sourceBase64) throws Exception {
        // The SM2 sign bodies take no hash algorithm argument, unlike their RSA counterparts.
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64);
        return sendAndGetResponse("2001", bodyContent);
    }
    
    /**
     * SM2P1验证签名（根据服务ID验证签名）
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1VerifySign(String serviceID, byte[] sourceBase64, String signatureBase64, String verifyCertType) throws Exception {
        // Code 2002 is shared by the ServiceID, SignCert and CertDN variants, and only the leading
        // element differs.
        String bodyContent = "<ServiceID>" + escapeXml(serviceID) + "</ServiceID>"
                + XmlUtil.makeVerifyBodyContent(sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("2002", bodyContent);
    }
    
    /**
     * SM2P1验证签名（根据签名证书验证签名）
     * @param signCert - 签名证书
     * @param sourceBase64 - 源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1VerifySignWithCert(String signCert, byte[] sourceBase64, String signatureBase64, String verifyCertType) throws Exception {
        String bodyContent = "<SignCert>" + escapeXml(signCert) + "</SignCert>"
                + XmlUtil.makeVerifyBodyContent(sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("2002", bodyContent);
    }
    
    /**
     * SM2P1验证签名（根据证书主题项验证签名）
     * @param certDN - 证书主题项
     * @param sourceBase64 - 源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1VerifySignByCertDN(String certDN, byte[] sourceBase64, String signatureBase64, String verifyCertType) throws Exception {
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>"
                + XmlUtil.makeVerifyBodyContent(sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("2002", bodyContent);
    }
    
    /**
     * SM2P7签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String sm2P7Sign(String serviceID, byte[] sourceBase64) throws Exception {
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64);
        return sendAndGetResponse("2003", bodyContent);
    }
    
    /**
     * SM2P7验证签名
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 证书验证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P7VerifySign(String signatureBase64, String verifyCertType) throws Exception {
        String bodyContent = XmlUtil.makeVerifyBodyContent(signatureBase64, verifyCertType);
        return sendAndGetResponse("2004", bodyContent);
    }
    
    /**
     * SM2P7分离式签名
     * @param serviceID - 服务ID
     * @param sourceBase64 - 源数据
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String sm2P7DetachSign(String serviceID, byte[] sourceBase64) throws Exception {
        String bodyContent = XmlUtil.makeSignBodyContent(serviceID, sourceBase64);
        return sendAndGetResponse("2005", bodyContent);
    }
    
    /**
     * SM2P7分离式验证签名
     * @param sourceBase64 - 源数据
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P7DetachVerifySign(byte[] sourceBase64, String signatureBase64, String verifyCertType) throws Exception {
        String bodyContent = XmlUtil.makeVerifyBodyContent(sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("2006", bodyContent);
    }
    
    /**
     * RSAP1摘要签名
     * @param serviceID - 服务ID
     * @param hash - 摘要
     * @param hashAlg - 摘要算法
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String rsaP1HashSign(String serviceID, byte[] hash, String hashAlg) throws Exception {
        String bodyContent = XmlUtil.makeSignBodyContentByHash(serviceID, hash, hashAlg);
        return sendAndGetResponse("3001", bodyContent);
    }
    
    /**
     * RSAP1摘要验签（根据服务ID验证签名）
     * @param serviceID - 服务ID
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1HashVerifySign(String serviceID, byte[] hash, String signatureBase64, String hashAlg, String verifyCertType) throws Exception {
        // Code 3002 is shared by the three hash verify variants, which are told apart by the
        // leading element.
        String bodyContent = "<ServiceID>" + escapeXml(serviceID) + "</ServiceID>"
                + XmlUtil.makeVerifyBodyContentByHash(hashAlg, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("3002", bodyContent);
    }
    
    /**
     * RSAP1摘要验签（根据签名证书验证签名）
     * @param signCert - Base64编码的签名证书
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1HashVerifySignWithCert(String signCert, byte[] hash, String signatureBase64, String hashAlg, String verifyCertType) throws Exception {
        String bodyContent = "<SignCert>" + escapeXml(signCert) + "</SignCert>"
                + XmlUtil.makeVerifyBodyContentByHash(hashAlg, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("3002", bodyContent);
    }
    
    /**
     * RSAP1摘要验签（根据证书主题项验证签名）
     * @param certDN - 证书主题
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param hashAlg - 签名及源数据的摘要算法
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP1HashVerifySignByCertDN(String certDN, byte[] hash, String signatureBase64, String hashAlg, String verifyCertType) throws Exception {
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>"
                + XmlUtil.makeVerifyBodyContentByHash(hashAlg, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("3002", bodyContent);
    }
    
    /**
     * RSAP7摘要肩签
     * @param serviceID - 服务ID
     * @param sourceBase64 - 待签名数据
     * @param hashAlg - 摘要算法
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String rsaP7HashDetachSign(String serviceID, byte[] sourceBase64, String hashAlg) throws Exception {
        // This uses the same body builder as the RSA P1 hash sign, and only the transaction code
        // 3003 selects the detached P7 form.
        String bodyContent = XmlUtil.makeSignBodyContentByHash(serviceID, sourceBase64, hashAlg);
        return sendAndGetResponse("3003", bodyContent);
    }
    
    /**
     * RSAP7摘要肩签验签
     * @param sourceBase64 待签名验签数据
     * @param signatureBase64 Base64编码的签名结果
     * @param hashAlg 签名及源数据的摘要算法
     * @param verifyCertType 支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String rsaP7HashDetacheVerifySign(byte[] sourceBase64, String signatureBase64, String hashAlg,
            String verifyCertType) throws Exception {
        // Parameter order here is hashAlg first, which differs from this method's own parameter
        // order.
        String bodyContent = XmlUtil.makeVerifyBodyContentByHash(hashAlg, sourceBase64, signatureBase64, verifyCertType);
        return sendAndGetResponse("3004", bodyContent);
    }
    
    /**
     * SM2P1摘要签名
     * @param serviceID - 服务ID
     * @param hash - 摘要
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String sm2P1HashSign(String serviceID, byte[] hash) throws Exception {
        // 获取证书信息
        String response = getCertByKeyID(serviceID);
        // 解析出证书
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        // 创建签名BodyContent
        String bodyContent = XmlUtil.makeSignBodyContentByHash(serviceID, hash, x509Cert);
        return sendAndGetResponse("4001", bodyContent);
    }
    
    /**
     * SM2P1摘要验签（根据服务ID验证签名）
     * @param serviceID - 服务ID
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1HashVerifySign(String serviceID, byte[] hash, String signatureBase64, String verifyCertType) throws Exception {
        // 获取证书信息
        String response = getCertByKeyID(serviceID);
        // 解析出证书
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        // 创建验签BodyContent
        String bodyContent = "<ServiceID>" + escapeXml(serviceID) + "</ServiceID>"
                + XmlUtil.makeVerifyBodyContentByHash(x509Cert, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("4002", bodyContent);
    }
    
    /**
     * SM2P1摘要验签（根据签名证书验证签名）
     * @param signCert - Base64编码的签名证书
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1HashVerifySignWithCert(String signCert, byte[] hash, String signatureBase64, String verifyCertType) throws Exception {
        // 解析出证书
        X509Cert x509Cert = new X509Cert(signCert.getBytes());
        // 创建验签BodyContent
        String bodyContent = "<SignCert>" + escapeXml(signCert) + "</SignCert>"
                + XmlUtil.makeVerifyBodyContentByHash(x509Cert, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("4002", bodyContent);
    }
    
    /**
     * SM2P1摘要验签（根据证书主题项验证签名）
     * @param certDN - 证书主题项
     * @param hash - 摘要
     * @param signatureBase64 - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P1HashVerifySignByCertDN(String certDN, byte[] hash, String signatureBase64, String verifyCertType) throws Exception {
        // 获取证书信息
        String response = getCertByCertDN(certDN);
        // 创建证书
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        // 生成BodyContent
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>"
                + XmlUtil.makeVerifyBodyContentByHash(x509Cert, hash, signatureBase64, verifyCertType);
        return sendAndGetResponse("4002", bodyContent);
    }
    
    /**
     * SM2P7肩签
     * @param serviceID - 服务ID
     * @param hash - 摘要
     * @return 分装后返回的信息，包含签名结果
     * @throws Exception 异常
     */
    public String sm2P7HashDetachSign(String serviceID, byte[] hash) throws Exception {
        // 获取证书信息
        String response = getCertByKeyID(serviceID);
        // 解析出证书
        X509Cert x509Cert = new X509Cert(XmlUtil.getNodeText(response, "CertBase64").getBytes());
        // 生成BodyContent
        String bodyContent = XmlUtil.makeSignBodyContentByHash(serviceID, hash, x509Cert);
        return sendAndGetResponse("4003", bodyContent);
    }
    
    /**
     * SM2P7肩签验签
     * @param hash - 摘要
     * @param p7SignedContent - Base64编码的签名结果
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验签结果
     * @throws Exception 异常
     */
    public String sm2P7HashDetachVerifySign(byte[] hash, String p7SignedContent, String verifyCertType) throws Exception {
        // 获取签名证书
        X509Cert x509Cert = CertUtil.getSignerCertFromP7SignData(p7SignedContent.getBytes());
        // 生成BodyContent
        String bodyContent = XmlUtil.makeVerifyBodyContentByHash(x509Cert, hash, p7SignedContent, verifyCertType);
        return sendAndGetResponse("4004", bodyContent);
    }
    
    /**
     * 验证证书信息<br>
     * @param certBase64 - Base64编码的证书
     * @param verifyCertType - 签名证书的认证方式<br/>
     *        支持的值有：不认证：VERIFY_CERT_NOT_VERIFY；证书链：VERIFY_CERT_CERT；CRL：VERIFY_CERT_CRL； OCSP：VERIFY_CERT_OCSP；LDAP：VERIFY_CERT_LDAP
     * @return 分装后返回的信息，包含验证结果
     * @throws Exception 异常
     */
    public String certVerify(String certBase64, String verifyCertType) throws Exception {
        // Both values travel as separate elements, and the verify type is expected to be one of
        // the ClientEnvironment VERIFY_CERT constants.
        String bodyContent = "<CertBase64>" + escapeXml(certBase64) + "</CertBase64><VerifyCertType>" + escapeXml(verifyCertType) + "</VerifyCertType>";
        return sendAndGetResponse("5001", bodyContent);
    }
    
    /**
     * 通过密钥ID获取相关证书<br>
     * @param serviceID - 服务ID
     * @return 分装后返回的信息，包含证书
     * @throws Exception 异常
     */
    public String getCertByKeyID(String serviceID) throws Exception {
        // Code 5002 is shared with getCertByCertDN, and the element name tells the server which
        // key is given.
        String bodyContent = "<ServiceID>" + escapeXml(serviceID) + "</ServiceID>";
        return sendAndGetResponse("5002", bodyContent);
    }
    
    /**
     * 根据证书主题获取证书<br>
     * @param certDN - 证书主题
     * @return 分装后返回的信息，包含证书
     * @throws Exception 异常
     */
    public String getCertByCertDN(String certDN) throws Exception {
        // This is the same transaction as the service ID lookup, keyed by subject DN instead.
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>";
        return sendAndGetResponse("5002", bodyContent);
    }
    
    /**
     * 根据接收方主题生成加密信封<br>
     * @param certDN - 接收方主题
     * @param plainB64 - 原文数据，发送前做Base64编码
     * @param symmetricAlgorithm - 对称加密算法
     * @return 分装后返回的信息，包含加密信封
     * @throws Exception 异常
     */
    public String envelopMsgByCertDN(String certDN, byte[] plainB64, String symmetricAlgorithm) throws Exception {
        // This value is not escaped because the Base64 alphabet contains none of the five
        // characters escapeXml replaces.
        String srcBase64 = new String(Base64.encode(plainB64));
        // The certificate DN and algorithm name are escaped because they are free text. The
        // payload is encoded locally before sending.
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN><SrcBase64>" 
                + srcBase64 + "</SrcBase64><SymmetricAlgorithm>" + escapeXml(symmetricAlgorithm) + "</SymmetricAlgorithm>";
        return sendAndGetResponse("5003", bodyContent);
    }
    
    /**
     * 数字信封解开<br>
     * @param envDataB64 - Base64编码的数字信封
     * @return 分装后返回的信息，包含原文
     * @throws Exception 异常
     */
    public String openEnvelopMsg(String envDataB64) throws Exception {
        // The envelope is sent as given, with no local Base64 encoding, unlike envelopMsgByCertDN.
        String bodyContent = "<EnvDataBase64>" + escapeXml(envDataB64) + "</EnvDataBase64>";
        return sendAndGetResponse("5004", bodyContent);
    }
    
    /**
     * 上传相关证书<br>
     * @param certBase64 - Base64编码的证书
     * @return 分装后返回的信息
     * @throws Exception 异常
     */
    public String uploadUserCert(String certBase64) throws Exception {
        String bodyContent = "<CertBase64>" + escapeXml(certBase64) + "</CertBase64>";
        return sendAndGetResponse("5005", bodyContent);
    }
    
    /**
     * 下载相关证书<br>
     * @param certDN - 证书主题
     * @return 分装后返回的信息，包含证书
     * @throws Exception 异常
     */
    public String downLoadUserCert(String certDN) throws Exception {
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>";
        return sendAndGetResponse("5006", bodyContent);
    }
    
    /**
     * 更新相关证书<br>
     * @param oldCertDN - 原证书的主题项
     * @param certBase64 - 新证书的Base64字符串
     * @return 分装后返回的信息
     * @throws Exception 异常
     */
    public String replaceUserCert(String oldCertDN, String certBase64) throws Exception {
        // The old certificate is identified by DN and the replacement by Base64 content.
        String bodyContent = "<OldCertDN>" + escapeXml(oldCertDN) + "</OldCertDN><CertBase64>" + escapeXml(certBase64) + "</CertBase64>";
        return sendAndGetResponse("5007", bodyContent);
    }
    
    /**
     * 删除相关证书<br>
     * @param certDN - 证书主题
     * @return 分装后返回的信息
     * @throws Exception 异常
     */
    public String deleteUserCert(String certDN) throws Exception {
        String bodyContent = "<CertDN>" + escapeXml(certDN) + "</CertDN>";
        return sendAndGetResponse("5008", bodyContent);
    }
    
    /**
     * 向服务端发送指令，并接受返回信息
     * @param txCode - 指令码
     * @param bodyContent - 信息体内容
     * @return 服务端接收信息
     * @throws Exception 异常
     */
    private String sendAndGetResponse(String txCode, String bodyContent) throws Exception {
        String requestXml = XmlUtil.makeRequestXml(txCode, bodyContent);
        byte[] response;
        // 获取连接服务器Socket
        Socket socket = MultiServerSocketFoctory.createSocket();
        // A null socket means no configured host accepted a connection.
        if (socket != null) {
            try {
                // 发送
                IOUtil.sendLengthValue(socket.getOutputStream(), requestXml.getBytes(ClientEnvironment.DEFAULT_CHARSET));
                // 接收
                response = IOUtil.readLengthValue(socket.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Closing in finally releases the connection even when sending or reading fails,
                // so each call uses exactly one socket.
                socket.close();
            }
            return new String(response, ClientEnvironment.DEFAULT_CHARSET);
        } else {
            throw new Exception("没有可用的服务器");
        }
    }
    
    /**
     * 对写入XML元素内容的文本进行转义
     * @param value 文本
     * @return 转义后的文本
     */
    private static String escapeXml(String value) {
        // A null value stays null, and string concatenation then writes the literal text "null"
        // inside the element.
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows only when entities are added.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * 获取指定的p7签名数据中的证书
     * @param p7SignData 签名数据
     * @return 证书
     * @throws Exception 异常
     */
    public static X509Cert getCertFromP7SignData(byte[] p7SignData) throws Exception {
        // This is a static helper that needs no server connection; it only extracts the signer
        // certificate locally.
        return CertUtil.getSignerCertFromP7SignData(p7SignData);
    }
}
