/*
 * Holds the client's network settings as mutable static fields (server hosts, port and connect
 * timeout), which start with local defaults until initClientEnvironment overwrites them from a
 * resource bundle; the charset and the certificate-verification mode codes are fixed.
 */
package cfca.svs.api;

import java.util.ResourceBundle;

public class ClientEnvironment {
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    //对签名证书进行验证
    // 不验证
    public static final String VERIFY_CERT_NOT_VERIFY = "-1";
    // 验证签名证书,按证书连信任
    public static final String VERIFY_CERT_CERT = "0";
    // 验证签名证书,按CRL列表信任
    public static final String VERIFY_CERT_CRL = "1";
    // 验证签名证书,按证书LDAP列表信任
    public static final String VERIFY_CERT_LDAP = "2";
    // 验证签名证书,按证书OCSP列表信任
    public static final String VERIFY_CERT_OCSP = "3";
    
    //===========================//
    //    客户端网络配置         //
    //===========================//
    // 服务器列表，可配置多台服务器
    public static String[] hosts = "127.0.0.1".split(",");
    // 服务器端口
    public static int port = 8000;
    // 连接超时时间
    public static int connectTimeout = 3000;
    
    // 初始化客户端参数配置
    public static void initClientEnvironment(String configPath) throws Exception {
        System.out.println("连接客户端配置文件路径：" + configPath);
        // getBundle resolves a bundle base name on the classpath, not a filesystem path, and
        // throws MissingResourceException if it is absent.
        ResourceBundle resourceBundle = ResourceBundle.getBundle(configPath);
        // Only the whole string is trimmed, so "a, b" yields the entries "a" and " b".
        hosts = resourceBundle.getString("hosts").trim().split(",");
        // A non-numeric value throws NumberFormatException here, after hosts has already been
        // replaced.
        port = Integer.parseInt(resourceBundle.getString("port").trim());
        connectTimeout = Integer.parseInt(resourceBundle.getString("connectTimeout").trim());
    }
}
