/*
 * Exercises each Demo menu option end to end against a SignServer that runs in this JVM on a free
 * port, and also runs Demo's main in a child JVM. Each option is a no-argument method of Demo
 * reached by reflection. Its typed answers are fed through System.in, and its console output is
 * captured and searched for the success or failure text. Tests share state: one server with its
 * in-memory store of user certificates, the static port and hosts of ClientEnvironment, and Demo's
 * static save path, which points at a single file. So each test that verifies a saved signature
 * signs it first within the same test, and the certificate store test restores the store at its
 * end.
 */
package cfca.svs.api;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.SignServer;

/**
 * Each Demo job, driven as a user drives it: the answers go to System.in before Demo is constructed,
 * the option's method runs against the stand-in server, and its output is read.
 */
public class DemoTest {

    /**
     * As a class rule the folder exists before startServer runs and is deleted only after the last
     * test, so the certificates, sources and saved signatures last for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Free port of the in-process server; run copies it into ClientEnvironment.port for every
     * option it drives.
     */
    private static int port;
    private static String src;
    private static String changedSrc;
    /**
     * One file shared by every sign and verify run: each signing overwrites it, so a verify step
     * only checks what the sign step just before it in the same test wrote.
     */
    private static String saved;
    /**
     * Comes from a second server whose CA has the same name but a fresh key, so this certificate
     * fails the first server's issuer check. Its subject is also CN=rsa,O=Stub.
     */
    private static String otherIssuerCert;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which start returns.
        port = new SignServer(folder.newFolder("server")).start(0);
        // Constructed only for the certificate files it writes; it is never started.
        new SignServer(folder.newFolder("other"));
        otherIssuerCert = folder.getRoot() + "/other/rsa.cer";
        src = write("src.txt", "hello 你好");
        changedSrc = write("changed.txt", "hello");
        saved = folder.getRoot() + "/saved.txt";
        // what main sets from the first answer
        Field savePath = Demo.class.getDeclaredField("signDataSaveFilePath");
        savePath.setAccessible(true);
        savePath.set(null, saved);
        // Both service certificates are stored as user certificates, so verifying by DN and making
        // envelopes to CN=rsa,O=Stub find a certificate. userCertificateStore relies on this
        // upload already existing.
        assertThat(run("uploadUserCert", cert("rsa")), containsString("上传用户公钥证书  成功"));
        assertThat(run("uploadUserCert", cert("sm2")), containsString("上传用户公钥证书  成功"));
    }

    private static String write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static String cert(String serviceID) {
        return folder.getRoot() + "/server/" + serviceID + ".cer";
    }

    /**
     * Runs one of Demo's options with the answers a user would type, and returns what it prints.
     */
    private static String run(String option, String... answers) throws Exception {
        // The trailing newline makes the last answer a complete line too. For example, answers
        // rsa, src, 1 become the text rsa, src and 1 on three lines.
        System.setIn(new ByteArrayInputStream((String.join("\n", answers) + "\n").getBytes(StandardCharsets.UTF_8)));
        Demo demo = new Demo();
        // Set after new Demo(), so this port is the one in force, whatever the constructor
        // assigns.
        ClientEnvironment.port = port;
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make the captured bytes complete, and the Chinese messages decode
        // correctly when read back below.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            Method method = Demo.class.getDeclaredMethod(option);
            method.setAccessible(true);
            method.invoke(demo);
        } catch (InvocationTargetException e) {
            // Rethrows Demo's own exception rather than the reflection wrapper, so tests such as
            // failures can assert its type and message.
            throw (Exception) e.getCause();
        } finally {
            // Restored even when the option throws, so later output reaches the real console
            // again.
            System.setOut(console);
        }
        return out.toString("UTF-8");
    }

    /**
     * Verifies the saved signature of src with the local certificate, the ServiceID and the DN of
     * the uploaded certificate.
     */
    private static void verifiesThreeWays(String option, String serviceID, String success, String... choices) throws Exception {
        // The three ways of naming the verifying certificate: choice 0 with the local .cer file, 1
        // with the ServiceID, and 2 with the DN that the server gave the service certificate. That
        // DN matches the copy uploaded in startServer.
        String[][] ways = {{"0", cert(serviceID)}, {"1", serviceID}, {"2", "CN=" + serviceID + ",O=Stub"}};
        for (String[] way : ways) {
            // For rsaP1VerifyTest with choices 1 and 0, the answers are src, saved, 0, the path to
            // rsa.cer, 1 and 0 on the first pass.
            String[] answers = new String[4 + choices.length];
            answers[0] = src;
            answers[1] = saved;
            answers[2] = way[0];
            answers[3] = way[1];
            System.arraycopy(choices, 0, answers, 4, choices.length);
            assertThat(run(option, answers), containsString(success));
        }
    }

    @Test
    public void emptyTest() throws Exception {
        assertThat(run("emptyTest"), containsString("空转报文测试  成功"));
        // a server that drops the connection is an error, not an empty reply
        try (ServerSocket dropping = new ServerSocket(0)) {
            // The thread accepts one connection and closes it without writing a reply.
            new Thread(() -> {
                try {
                    // Only one connection is accepted. The catch also covers accept failing once
                    // try-with-resources closes the server socket.
                    dropping.accept().close();
                } catch (IOException e) {
                    // the test has ended
                }
            }).start();
            ClientEnvironment.port = dropping.getLocalPort();
            // A new SVBusiness goes straight to the client call, with no console involved.
            assertThrows(IOException.class, () -> new SVBusiness().emptyTest());
        }
    }

    @Test
    public void rsaP1SignAndVerify() throws Exception {
        assertThat(run("rsaP1SignTest", "rsa", src, "1"), containsString("RSA P1 原文签名  成功"));
        verifiesThreeWays("rsaP1VerifyTest", "rsa", "RSA P1 原文验签  成功", "1", "0");
    }

    @Test
    public void rsaP7SignAndVerify() throws Exception {
        assertThat(run("rsaP7SignTest", "rsa", src, "0"), containsString("RSA P7 非分离式原文签名  成功"));
        // The attached P7 signature carries both the content and the signer's certificate, so only
        // the saved file and a check choice are asked for.
        assertThat(run("rsaP7VerifyTest", saved, "0"), containsString("RSA P7 非分离原文验签  成功"));
    }

    @Test
    public void rsaP7DetachedSignAndVerify() throws Exception {
        assertThat(run("rsaP7DetachSignTest", "rsa", src, "2"), containsString("RSA P7 分离式原文签名  成功"));
        // A detached signature lacks the content, so the source file is given before the saved
        // signature.
        assertThat(run("rsaP7DetacheVerifyTest", src, saved, "0"), containsString("RSA P7 分离原文验签  成功"));
    }

    @Test
    public void sm2P1SignAndVerify() throws Exception {
        assertThat(run("sm2P1SignTest", src, "sm2"), containsString("SM2 P1 原文签名  成功"));
        verifiesThreeWays("sm2P1VerifyTest", "sm2", "SM2 P1 原文验签  成功", "0");
    }

    @Test
    public void sm2P7SignAndVerify() throws Exception {
        assertThat(run("sm2P7SignTest", "sm2", src), containsString("SM2 P7 非分离式原文签名  成功"));
        assertThat(run("sm2P7VerifyTest", saved, "0"), containsString("SM2 P7 非分离原文验签  成功"));
    }

    @Test
    public void sm2P7DetachedSignAndVerify() throws Exception {
        assertThat(run("sm2P7DetachSignTest", "sm2", src), containsString("SM2 P7 分离式原文签名  成功"));
        assertThat(run("sm2P7DetachVerifyTest", src, saved, "0"), containsString("SM2 P7 分离原文验签  成功"));
    }

    @Test
    public void rsaP1HashSignAndVerify() throws Exception {
        assertThat(run("rsaP1HashSignTest", "rsa", src, "0"), containsString("RSA P1 原文做HASH签名  成功"));
        verifiesThreeWays("rsaP1HashVerifyTest", "rsa", "RSA P1 原文做HASH验签  成功", "0", "0");
    }

    @Test
    public void rsaP7HashDetachedSignAndVerify() throws Exception {
        assertThat(run("rsaP7HashDetacheSignTest", "rsa", src, "2"), containsString("RSA P7 原文做HASH分离式签名  成功"));
        assertThat(run("rsaP7HashDetachVerifyTest", src, saved, "2", "0"), containsString("RSA P7 原文做HASH分离式验签  成功"));
    }

    @Test
    public void sm2P1HashSignAndVerify() throws Exception {
        assertThat(run("sm2P1HashSignTest", "sm2", src), containsString("SM2 P1 原文做HASH签名  成功"));
        verifiesThreeWays("sm2P1HashVerifyTest", "sm2", "SM2 P1 原文做HASH验签  成功", "0");
    }

    @Test
    public void sm2P7HashDetachedSignAndVerify() throws Exception {
        assertThat(run("sm2P7HashDetachSignTest", "sm2", src), containsString("SM2 P7 原文做HASH分离式签名  成功"));
        assertThat(run("sm2P7HashDetachVerifyTest", src, saved, "0"), containsString("SM2 P7 原文做HASH分离式验签  成功"));
    }

    @Test
    public void localHashesAgreeWithTheServer() throws Exception {
        run("rsaP1SignTest", "rsa", src, "1");
        // A P1 signature made over the raw source is checked through the hash-based verify option.
        // It passes only if the digest that the client computes locally matches the data that the
        // server's original signature covers.
        assertThat(run("rsaP1HashVerifyTest", src, saved, "1", "rsa", "1", "0"), containsString("RSA P1 原文做HASH验签  成功"));
        run("sm2P1SignTest", src, "sm2");
        // For SM2 the local value must also include the Z value of the signer's key, or the
        // server's check of the earlier SM3withSM2 signature fails.
        assertThat(run("sm2P1HashVerifyTest", src, saved, "1", "sm2", "0"), containsString("SM2 P1 原文做HASH验签  成功"));
    }

    @Test
    public void failures() throws Exception {
        run("rsaP1SignTest", "rsa", src, "1");
        // The changed source no longer matches the saved signature. The server's error text is
        // printed in Demo's output rather than thrown.
        String changed = run("rsaP1VerifyTest", changedSrc, saved, "1", "rsa", "1", "-1");
        assertThat(changed, containsString("RSA P1 原文验签  失败"));
        assertThat(changed, containsString("the signature does not verify"));
        // An unknown ServiceID is reported by the server in the printed reply, not as an
        // exception.
        assertThat(run("rsaP1SignTest", "nobody", src, "1"), containsString("unknown ServiceID nobody"));
        // A menu choice out of range, here 3, makes Demo throw an IOException carrying its own
        // message instead of printing a result.
        assertEquals("请选择正确的服务器HASH算法", assertThrows(IOException.class, () -> run("rsaP1SignTest", "rsa", src, "3")).getMessage());
        assertEquals("请输入正确的证书验证方式", assertThrows(IOException.class, () -> run("rsaP1VerifyTest", src, saved, "3")).getMessage());
    }

    @Test
    public void certVerify() throws Exception {
        assertThat(run("certVerifyTest", cert("rsa"), "0"), containsString("验证证书有效性  成功"));
        // The issuer name matches, but the CA signature on the certificate does not.
        assertThat(run("certVerifyTest", otherIssuerCert, "0"), containsString("the certificate is not issued by the CA"));
        // The choice -1 skips the server's certificate checks, so the certificate from the other
        // CA passes.
        assertThat(run("certVerifyTest", otherIssuerCert, "-1"), containsString("验证证书有效性  成功"));
    }

    @Test
    public void envelopeRoundTripsWithEachAlgorithm() throws Exception {
        for (String algorithm : new String[] {"1", "2", "3"}) {
            // Answers 1, 2 and 3 each choose one symmetric algorithm. The envelope goes to the
            // uploaded copy of the rsa service certificate, so the server can open it with that
            // service's private key.
            assertThat(run("envelopMsg", "CN=rsa,O=Stub", src, algorithm), containsString("数字信封消息加密  成功"));
            // Seeing the mixed text come back shows the UTF-8 source survives the envelope round
            // trip.
            assertThat(run("openEnvelopMsg", saved), containsString("原文是 hello 你好"));
        }
    }

    @Test
    public void userCertificateStore() throws Exception {
        // startServer already uploaded this certificate, so the server refuses a second copy under
        // the same DN.
        assertThat(run("uploadUserCert", cert("rsa")), containsString("stored already"));
        // The other certificate has the same subject, so it takes the place of the old one under
        // CN=rsa,O=Stub.
        assertThat(run("replaceUserCert", "CN=rsa,O=Stub", otherIssuerCert), containsString("替换用户公钥证书  成功"));
        // The .cer files hold Base64 text, so the file content is exactly what a download prints.
        String otherCertBase64 = new String(Files.readAllBytes(new File(otherIssuerCert).toPath()), StandardCharsets.US_ASCII);
        assertThat(run("downloadUserCert", "CN=rsa,O=Stub"), containsString(otherCertBase64));
        assertThat(run("deleteUserCert", "CN=rsa,O=Stub"), containsString("删除用户公钥证书  成功"));
        assertThat(run("downloadUserCert", "CN=rsa,O=Stub"), containsString("unknown CertDN CN=rsa,O=Stub"));
        // Restores the store that the envelope and DN-verification tests expect.
        assertThat(run("uploadUserCert", cert("rsa")), containsString("上传用户公钥证书  成功"));
    }

    @Test
    public void certFromP7SignData() throws Exception {
        run("rsaP7SignTest", "rsa", src, "1");
        assertThat(run("getCertFromP7SignData", saved), containsString("证书DN= CN=rsa,O=Stub"));
    }

    @Test
    public void mainSavesAndVerifiesThroughAPipe() throws Exception {
        // The child JVM shares none of this JVM's static fields, so this server takes fixed port
        // 8000 instead of a free one; start throws if that port is busy.
        new SignServer(folder.newFolder("main")).start(8000);
        String signature = folder.getRoot() + "/main.txt";
        File output = new File(folder.getRoot(), "main-output.txt");
        // The first answer is the save path. Then option 01 signs and 02 verifies the saved file,
        // each followed by its own answers, and 99 ends the program.
        String answers = String.join("\n", signature, "01", "rsa", src, "1",
                "02", src, signature, "1", "rsa", "1", "0", "99") + "\n";
        assertTrue(runMain(answers, Redirect.to(output)));
        String out = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertThat(out, containsString("RSA P1 原文签名  成功"));
        assertThat(out, containsString("RSA P1 原文验签  成功"));
        assertTrue(new File(signature).length() > 0);
        // input that ends without 99 ends the program too
        assertTrue(runMain("\n", Redirect.to(new File("/dev/null"))));
    }

    /**
     * Runs main in a child JVM with the answers piped in, and tells whether it ended.
     */
    private static boolean runMain(String answers, Redirect output) throws Exception {
        // The same java binary and class path as the test, with UTF-8 output so the Chinese
        // messages can be decoded below. Standard error goes into the same file.
        Process demo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "cfca.svs.api.Demo")
                .redirectErrorStream(true).redirectOutput(output).start();
        demo.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
        // Closing the child's input gives it end of input after the last answer.
        demo.getOutputStream().close();
        // Waits at most 60 seconds; false means the child was still running.
        boolean ended = demo.waitFor(60, TimeUnit.SECONDS);
        // Kills a child that did not end, so no process outlives the test.
        demo.destroyForcibly();
        return ended;
    }

    @Test
    public void failsOverToTheOtherHost() throws Exception {
        ClientEnvironment.port = port;
        ClientEnvironment.hosts = new String[] {"127.0.0.2", "127.0.0.1"};
        assertThat(new SVBusiness().emptyTest(), containsString("<ErrorCode>0</ErrorCode>"));
        // from the second host back to the first
        ClientEnvironment.hosts = new String[] {"127.0.0.1", "127.0.0.2"};
        // Both orders must give a reply, whichever position in the list the client tries first.
        assertThat(new SVBusiness().emptyTest(), containsString("<ErrorCode>0</ErrorCode>"));
    }
}
