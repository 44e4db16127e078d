/*
 * Stand-in for the signing and verification server, which can't be had here. It does the real work
 * with Bouncy Castle: at start it makes, in memory, a CA and two service keys with certificates from
 * that CA (ServiceID "rsa", RSA 2048, and "sm2", curve sm2p256v1), writes rsa.cer and sm2.cer (Base64)
 * into its folder, and answers the client's requests with real signatures, checks and envelopes. Its
 * store of user certificates is kept in memory, keyed by subject DN.
 * It has no CRL, LDAP or OCSP source: VerifyCertType 0 to 3 all check that the certificate is within
 * its validity period and issued by this CA; -1 checks the signature only.
 *
 * Start: stub.SignServer [port, default 8000] [folder, default target/stub-server]. It listens on
 * 127.0.0.1 and takes one request and gives one reply per connection, framed as IOUtil frames them.
 */
package stub;

import cfca.svs.api.util.IOUtil;
import cfca.util.Base64;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SignServer {

    private static final Provider BC = new BouncyCastleProvider();
    private static final X500Name CA_NAME = new X500Name("CN=Stub CA,O=Stub");
    private static final String SM2_SIGNATURE = "SM3withSM2";
    /** SM2 over an e value that the client has computed, in place of a JCA algorithm name */
    private static final String SM2_OVER_E = "SM2";
    private static final Map<String, ASN1ObjectIdentifier> ENVELOPE_ALGORITHMS = new HashMap<>();

    static {
        ENVELOPE_ALGORITHMS.put("RC4", PKCSObjectIdentifiers.rc4);
        ENVELOPE_ALGORITHMS.put("SM4/CBC/PKCS7Padding", CMSAlgorithm.SM4_CBC);
        ENVELOPE_ALGORITHMS.put("DESede/CBC/PKCS7Padding", CMSAlgorithm.DES_EDE3_CBC);
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair caKeys;
    private final X509CertificateHolder caCert;
    private final Map<String, KeyPair> serviceKeys = new HashMap<>();
    private final Map<String, X509CertificateHolder> serviceCerts = new HashMap<>();
    private final Map<X500Name, X509CertificateHolder> userCerts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        new SignServer(new File(args.length > 1 ? args[1] : "target/stub-server")).start(port);
        System.out.println("listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    public SignServer(File folder) throws Exception {
        caKeys = keyPair("rsa");
        caCert = issue(CA_NAME, caKeys.getPublic());
        folder.mkdirs();
        System.out.println("certificates in " + folder.getAbsolutePath());
        for (String id : new String[] {"rsa", "sm2"}) {
            KeyPair keys = keyPair(id);
            X509CertificateHolder cert = issue(new X500Name("CN=" + id + ",O=Stub"), keys.getPublic());
            serviceKeys.put(id, keys);
            serviceCerts.put(id, cert);
            Files.write(new File(folder, id + ".cer").toPath(), Base64.encode(cert.getEncoded()));
            System.out.println("ServiceID " + id + ": " + id + ".cer, DN " + cert.getSubject());
        }
    }

    /**
     * Listens on 127.0.0.1 in a thread of its own.
     *
     * @param port the port, or 0 for a free one
     * @return the port it listens on
     */
    public int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    String request = new String(IOUtil.readLengthValue(socket.getInputStream()), StandardCharsets.UTF_8);
                    IOUtil.sendLengthValue(socket.getOutputStream(), handle(request).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private String handle(String request) {
        String txCode = "";
        int errorCode = 0;
        String errorDesc = "success";
        String body = "";
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request))).getElementsByTagName("*");
            Map<String, String> in = new HashMap<>();
            for (int i = 0; i < elements.getLength(); i++) {
                in.put(elements.item(i).getNodeName(), elements.item(i).getTextContent());
            }
            txCode = need(in, "TxCode");
            body = answer(txCode, in);
        } catch (Failure e) {
            errorCode = e.code;
            errorDesc = e.getMessage();
        } catch (Exception e) {
            errorCode = 9;
            errorDesc = "bad data: " + e;
        }
        return "<Response><Head><TxCode>" + escape(txCode) + "</TxCode><ErrorCode>" + errorCode
                + "</ErrorCode><ErrorDesc>" + escape(errorDesc) + "</ErrorDesc></Head><Body>" + body + "</Body></Response>";
    }

    private String answer(String txCode, Map<String, String> in) throws Exception {
        switch (txCode) {
            case "0000":
                return "";
            case "1001":
            case "2001":
            case "3001":
            case "4001":
                return element("SignatureBase64", sign(algorithm(txCode, in), serviceKeys.get(service(in)).getPrivate(), data(txCode, in)));
            case "1002":
            case "2002":
            case "3002":
            case "4002":
                X509CertificateHolder signer = in.containsKey("ServiceID") ? serviceCerts.get(service(in))
                        : in.containsKey("SignCert") ? cert(need(in, "SignCert")) : userCert(need(in, "CertDN"));
                checkCert(signer, need(in, "VerifyCertType"));
                verify(algorithm(txCode, in), signer, data(txCode, in), bytes(in, "SignatureBase64"));
                return "";
            case "1003":
            case "1005":
            case "2003":
            case "2005":
                return element("SignatureBase64", p7Sign(algorithm(txCode, in), service(in), bytes(in, "SrcBase64"),
                        txCode.endsWith("3"), new JcaDigestCalculatorProviderBuilder().setProvider(BC).build()));
            case "1004":
            case "2004":
                p7Verify(new CMSSignedData(bytes(in, "SignatureBase64")), in);
                return "";
            case "1006":
            case "2006":
                p7Verify(new CMSSignedData(new CMSProcessableByteArray(bytes(in, "SrcBase64")), bytes(in, "SignatureBase64")), in);
                return "";
            case "3003":
            case "4003":
                byte[] hash = bytes(in, "SrcHashBase64");
                return element("SignatureBase64", p7Sign("3003".equals(txCode) ? rsaAlgorithm(hash) : SM2_SIGNATURE,
                        service(in), new byte[0], false, givenDigest(hash)));
            case "3004":
            case "4004":
                byte[] signature = bytes(in, "SignatureBase64");
                byte[] givenHash = bytes(in, "SrcHashBase64");
                Map<ASN1ObjectIdentifier, byte[]> hashes = new HashMap<>();
                for (AlgorithmIdentifier digestAlgorithm : new CMSSignedData(signature).getDigestAlgorithmIDs()) {
                    hashes.put(digestAlgorithm.getAlgorithm(), givenHash);
                }
                p7Verify(new CMSSignedData(hashes, signature), in);
                return "";
            case "5001":
                checkCert(cert(need(in, "CertBase64")), need(in, "VerifyCertType"));
                return "";
            case "5002":
                return element("CertBase64", (in.containsKey("ServiceID") ? serviceCerts.get(service(in)) : userCert(need(in, "CertDN"))).getEncoded());
            case "5003":
                return element("EnvDataBase64", envelope(userCert(need(in, "CertDN")), bytes(in, "SrcBase64"), need(in, "SymmetricAlgorithm")));
            case "5004":
                return element("SrcBase64", openEnvelope(bytes(in, "EnvDataBase64")));
            case "5005":
                X509CertificateHolder upload = cert(need(in, "CertBase64"));
                if (userCerts.containsKey(upload.getSubject())) {
                    throw new Failure(1, "a certificate of DN " + upload.getSubject() + " is stored already");
                }
                userCerts.put(upload.getSubject(), upload);
                return "";
            case "5006":
                return element("CertBase64", userCert(need(in, "CertDN")).getEncoded());
            case "5007":
                X509CertificateHolder replacement = cert(need(in, "CertBase64"));
                userCerts.remove(userCert(need(in, "OldCertDN")).getSubject());
                userCerts.put(replacement.getSubject(), replacement);
                return "";
            case "5008":
                userCerts.remove(userCert(need(in, "CertDN")).getSubject());
                return "";
            default:
                throw new Failure(1, "unknown TxCode " + txCode);
        }
    }

    /**
     * @return the signature algorithm of a P1 transaction: 1xxx the HashAlg given, 2xxx SM3withSM2,
     *         3xxx RSA over a DigestInfo, 4xxx SM2 over a ready e
     */
    private static String algorithm(String txCode, Map<String, String> in) throws Failure {
        switch (txCode.charAt(0)) {
            case '1':
                return need(in, "HashAlg");
            case '2':
                return SM2_SIGNATURE;
            case '3':
                return "NONEwithRSA";
            default:
                return SM2_OVER_E;
        }
    }

    /**
     * @return what a P1 transaction signs: the source, the DigestInfo of the client's digest (3xxx) or the
     *         client's e value (4xxx)
     */
    private static byte[] data(String txCode, Map<String, String> in) throws Exception {
        if (txCode.startsWith("3")) {
            byte[] hash = bytes(in, "SrcHashBase64");
            ASN1ObjectIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder()
                    .find(new DefaultSignatureAlgorithmIdentifierFinder().find(rsaAlgorithm(hash))).getAlgorithm();
            return new DigestInfo(new AlgorithmIdentifier(digestAlgorithm, DERNull.INSTANCE), hash).getEncoded();
        }
        return bytes(in, txCode.startsWith("4") ? "SrcHashBase64" : "SrcBase64");
    }

    /**
     * @return the RSA signature algorithm whose digest is as long as hash
     */
    private static String rsaAlgorithm(byte[] hash) throws Failure {
        switch (hash.length) {
            case 20:
                return "SHA1withRSA";
            case 32:
                return "SHA256withRSA";
            case 64:
                return "SHA512withRSA";
            default:
                throw new Failure(1, "a digest of " + hash.length + " bytes names no hash algorithm");
        }
    }

    /**
     * An SM2 signer that signs and verifies a ready e: it adds no Z, and its digest hands e on as it is.
     */
    private static SM2Signer sm2SignerOverE() {
        return new SM2Signer(new NullDigest()) {
            @Override
            protected byte[] getZ(byte[] userID) {
                return new byte[0];
            }
        };
    }

    private byte[] sign(String algorithm, PrivateKey key, byte[] data) throws Exception {
        if (SM2_OVER_E.equals(algorithm)) {
            SM2Signer signer = sm2SignerOverE();
            signer.init(true, new ParametersWithRandom(ECUtil.generatePrivateKeyParameter(key), random));
            signer.update(data, 0, data.length);
            return signer.generateSignature();
        }
        Signature signature = Signature.getInstance(algorithm, BC);
        signature.initSign(key, random);
        signature.update(data);
        return signature.sign();
    }

    private static void verify(String algorithm, X509CertificateHolder cert, byte[] data, byte[] signatureValue) throws Exception {
        boolean verified;
        if (SM2_OVER_E.equals(algorithm)) {
            SM2Signer signer = sm2SignerOverE();
            signer.init(false, PublicKeyFactory.createKey(cert.getSubjectPublicKeyInfo()));
            signer.update(data, 0, data.length);
            verified = signer.verifySignature(signatureValue);
        } else {
            Signature signature = Signature.getInstance(algorithm, BC);
            signature.initVerify(jca(cert));
            signature.update(data);
            verified = signature.verify(signatureValue);
        }
        if (!verified) {
            throw new Failure(2, "the signature does not verify");
        }
    }

    /**
     * @param digests gives the digest of the content that the signed attributes carry
     * @return a PKCS#7 SignedData of the service, carrying its certificate
     */
    private byte[] p7Sign(String algorithm, String serviceID, byte[] src, boolean attached, DigestCalculatorProvider digests) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests).build(
                new JcaContentSignerBuilder(algorithm).setProvider(BC).setSecureRandom(random).build(serviceKeys.get(serviceID).getPrivate()),
                serviceCerts.get(serviceID)));
        generator.addCertificate(serviceCerts.get(serviceID));
        return generator.generate(new CMSProcessableByteArray(src), attached).getEncoded();
    }

    /**
     * @return digests that are the client's digest, whatever the content
     */
    private static DigestCalculatorProvider givenDigest(byte[] hash) {
        return algorithm -> new DigestCalculator() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algorithm;
            }

            public OutputStream getOutputStream() {
                return new ByteArrayOutputStream();
            }

            public byte[] getDigest() {
                return hash;
            }
        };
    }

    /**
     * Verifies each signer with the certificate that the PKCS#7 carries for it.
     */
    private void p7Verify(CMSSignedData signedData, Map<String, String> in) throws Exception {
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            Iterator<?> certs = signedData.getCertificates().getMatches(signer.getSID()).iterator();
            if (!certs.hasNext()) {
                throw new Failure(1, "the PKCS#7 carries no certificate of its signer");
            }
            X509CertificateHolder cert = (X509CertificateHolder) certs.next();
            checkCert(cert, need(in, "VerifyCertType"));
            boolean verified;
            try {
                verified = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert));
            } catch (CMSSignerDigestMismatchException e) {
                verified = false;
            }
            if (!verified) {
                throw new Failure(2, "the signature does not verify");
            }
        }
    }

    private byte[] envelope(X509CertificateHolder cert, byte[] src, String symmetricAlgorithm) throws Exception {
        ASN1ObjectIdentifier algorithm = ENVELOPE_ALGORITHMS.get(symmetricAlgorithm);
        if (algorithm == null) {
            throw new Failure(1, "unknown SymmetricAlgorithm " + symmetricAlgorithm);
        }
        if (!PKCSObjectIdentifiers.rsaEncryption.equals(cert.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm())) {
            throw new Failure(1, "envelopes are made for RSA keys only");
        }
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(jca(cert)).setProvider(BC));
        return generator.generate(new CMSProcessableByteArray(src),
                new JceCMSContentEncryptorBuilder(algorithm).setProvider(BC).setSecureRandom(random).build()).getEncoded();
    }

    private byte[] openEnvelope(byte[] envelope) throws Exception {
        for (RecipientInformation recipient : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
            for (String id : serviceCerts.keySet()) {
                if (recipient.getRID().match(serviceCerts.get(id))) {
                    return recipient.getContent(new JceKeyTransEnvelopedRecipient(serviceKeys.get(id).getPrivate()).setProvider(BC));
                }
            }
        }
        throw new Failure(1, "the envelope is addressed to no service key");
    }

    /**
     * -1 checks nothing; 0 to 3 check the validity period and the issuing CA.
     */
    private void checkCert(X509CertificateHolder cert, String verifyCertType) throws Exception {
        if ("-1".equals(verifyCertType)) {
            return;
        }
        if (!Arrays.asList("0", "1", "2", "3").contains(verifyCertType)) {
            throw new Failure(1, "unknown VerifyCertType " + verifyCertType);
        }
        if (!cert.isValidOn(new Date())) {
            throw new Failure(3, "the certificate is out of date");
        }
        if (!CA_NAME.equals(cert.getIssuer()) || !cert.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC).build(caCert))) {
            throw new Failure(3, "the certificate is not issued by the CA");
        }
    }

    private KeyPair keyPair(String serviceID) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("rsa".equals(serviceID) ? "RSA" : "EC", BC);
        if ("rsa".equals(serviceID)) {
            generator.initialize(2048, random);
        } else {
            generator.initialize(new ECGenParameterSpec("sm2p256v1"), random);
        }
        return generator.generateKeyPair();
    }

    /**
     * @return a certificate from the CA, valid from the day before for a year
     */
    private X509CertificateHolder issue(X500Name subject, PublicKey key) throws Exception {
        long day = 24L * 60 * 60 * 1000;
        Date notBefore = new Date(System.currentTimeMillis() - day);
        return new JcaX509v3CertificateBuilder(CA_NAME, new BigInteger(64, random), notBefore,
                new Date(notBefore.getTime() + 365 * day), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKeys.getPrivate()));
    }

    private String service(Map<String, String> in) throws Failure {
        String serviceID = need(in, "ServiceID");
        if (!serviceCerts.containsKey(serviceID)) {
            throw new Failure(1, "unknown ServiceID " + serviceID);
        }
        return serviceID;
    }

    private X509CertificateHolder userCert(String certDN) throws Failure {
        X509CertificateHolder cert = userCerts.get(new X500Name(certDN));
        if (cert == null) {
            throw new Failure(1, "unknown CertDN " + certDN);
        }
        return cert;
    }

    private static X509CertificateHolder cert(String certBase64) throws IOException {
        return new X509CertificateHolder(Base64.decode(certBase64.getBytes(StandardCharsets.US_ASCII)));
    }

    private static X509Certificate jca(X509CertificateHolder cert) throws Exception {
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(cert);
    }

    private static String need(Map<String, String> in, String name) throws Failure {
        String value = in.get(name);
        if (value == null) {
            throw new Failure(1, "missing " + name);
        }
        return value;
    }

    private static byte[] bytes(Map<String, String> in, String name) throws Failure {
        return Base64.decode(need(in, name).getBytes(StandardCharsets.US_ASCII));
    }

    private static String element(String name, byte[] value) {
        return "<" + name + ">" + new String(Base64.encode(value), StandardCharsets.US_ASCII) + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A reply's nonzero ErrorCode and its ErrorDesc */
    private static class Failure extends Exception {
        private final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
