/*
 * Runs an interactive console menu for exercising a signing and verification server through
 * SVBusiness. Each numbered option prompts on standard input for key ids, file paths, algorithms
 * and certificate-check flags, makes one SVBusiness call, and passes the response string to
 * dealResponse to decide between success and failure. The constructor must run before any input is
 * read, because it loads the client environment from "config" and assigns the shared static reader
 * that main, printMessage and every test method read from. Prompts consume lines in a fixed order,
 * so piped input must follow each method's prompt sequence exactly. Signature and envelope results
 * can be written to one save path chosen at startup, and exceptions from any option are caught in
 * main before the menu is shown again.
 */
package cfca.svs.api;

import cfca.svs.api.util.IOUtil;
import cfca.svs.api.util.XmlUtil;
import cfca.util.Base64;
import cfca.x509.certificate.X509Cert;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class Demo {

	/**
	 * Created in the constructor after environment setup, and every server-backed option goes
	 * through this one instance.
	 */
	private SVBusiness svBusiness = null;

	/**
	 * Static, but assigned only in the constructor, so it stays null until a Demo exists; main
	 * builds the Demo before its first read for this reason. All prompts share it, so each method
	 * takes the next lines of the same stream in turn.
	 */
	private static BufferedReader reader = null;

	/**
	 * An empty value means results are never saved. Every successful save rewrites this single
	 * file, so only the most recent signature or envelope is kept.
	 */
	private static String signDataSaveFilePath = "";

	public Demo() {
		try {
			// A failure to load the client environment is only printed. Construction continues,
			// the SVBusiness below is still created, and the menu still appears.
			ClientEnvironment.initClientEnvironment("config");
		} catch (Exception e) {
			e.printStackTrace();
		}
		svBusiness = new SVBusiness();
		// This assignment makes the static reader usable. Any read that happens before a Demo is
		// constructed would find it null.
		reader = new BufferedReader(new InputStreamReader(System.in));
	}

	public static void main(String[] args) throws IOException {
		Demo demo = new Demo();
		System.out.println("请输入需要把签名或者加密数据保存的路径(如果不需要请直接回车)");
		// readLine returns null at end of input, and that null is turned into the empty path,
		// which disables saving for the whole run.
		signDataSaveFilePath = reader.readLine();
		if (signDataSaveFilePath == null) {
			signDataSaveFilePath = "";
		}

		String choose = printMessage();
		while (true) {
			try {
				// Options 0 and 00 sit in their own if, outside the chain below. After the empty
				// test runs, the chain finds no match for "0" and control falls through to the
				// menu prompt, the same as for any other option.
				if ("0".equals(choose) || "00".equals(choose)) {
					demo.emptyTest();
				}
				// Options 1 to 9 accept a leading zero, so "5" and "05" both run option 5, while
				// options 10 and above match only their exact text. A choice that matches nothing,
				// such as "29", runs no test and simply reprints the menu.
				if ("1".equals(choose) || "01".equals(choose)) {
					demo.rsaP1SignTest();
				} else if ("2".equals(choose) || "02".equals(choose)) {
					demo.rsaP1VerifyTest();
				} else if ("3".equals(choose) || "03".equals(choose)) {
					demo.rsaP7SignTest();
				} else if ("4".equals(choose) || "04".equals(choose)) {
					demo.rsaP7VerifyTest();
				} else if ("5".equals(choose) || "05".equals(choose)) {
					demo.rsaP7DetachSignTest();
				} else if ("6".equals(choose) || "06".equals(choose)) {
					demo.rsaP7DetacheVerifyTest();
				} else if ("7".equals(choose) || "07".equals(choose)) {
					demo.certVerifyTest();
				} else if ("8".equals(choose) || "08".equals(choose)) {
					demo.sm2P1SignTest();
				} else if ("9".equals(choose) || "09".equals(choose)) {
					demo.sm2P1VerifyTest();
				} else if ("10".equals(choose)) {
					demo.sm2P7SignTest();
				} else if ("11".equals(choose)) {
					demo.sm2P7VerifyTest();
				} else if ("12".equals(choose)) {
					demo.sm2P7DetachSignTest();
				} else if ("13".equals(choose)) {
					demo.sm2P7DetachVerifyTest();
				} else if ("14".equals(choose)) {
					demo.rsaP1HashSignTest();
				} else if ("15".equals(choose)) {
					demo.rsaP1HashVerifyTest();
				} else if ("16".equals(choose)) {
					demo.rsaP7HashDetacheSignTest();
				} else if ("17".equals(choose)) {
					demo.rsaP7HashDetachVerifyTest();
				} else if ("18".equals(choose)) {
					demo.sm2P1HashSignTest();
				} else if ("19".equals(choose)) {
					demo.sm2P1HashVerifyTest();
				} else if ("20".equals(choose)) {
					demo.sm2P7HashDetachSignTest();
				} else if ("21".equals(choose)) {
					demo.sm2P7HashDetachVerifyTest();
				} else if ("22".equals(choose)) {
					demo.envelopMsg();
				} else if ("23".equals(choose)) {
					demo.openEnvelopMsg();
				} else if ("24".equals(choose)) {
					demo.uploadUserCert();
				} else if ("25".equals(choose)) {
					demo.downloadUserCert();
				} else if ("26".equals(choose)) {
					demo.replaceUserCert();
				} else if ("27".equals(choose)) {
					demo.deleteUserCert();
				} else if ("28".equals(choose)) {
					demo.getCertFromP7SignData();
				} else if ("99".equals(choose) || choose == null) {
					System.exit(0);
				}
				System.out.println("");
				choose = printMessage();
			} catch (Exception e) {
				System.out.println("API测试失败,错误信息是 : " + e.getMessage() + " 请重新尝试!");
				System.out.println("");
				choose = printMessage();
			}
		}
		// end while
	}

	/**
	 * 功能选择
	 * 
	 */
	private static String printMessage() {
		// The menu text is display only, so it has to be kept in step by hand with the dispatch
		// chain in main.
		System.out.println();
		System.out.println("*****************************************");
		System.out.println("          签名验签服务器功能测试程序       ");
		System.out.println("*****************************************");
		System.out.println("\t00:\t空转测试");
		System.out.println("\t01:\tRSA PKCS#1消息签名");
		System.out.println("\t02:\tRSA PKCS#1消息验签");
		System.out.println("\t03:\tRSA PKCS#7非分离式消息签名");
		System.out.println("\t04:\tRSA PKCS#7非分离式消息验签");
		System.out.println("\t05:\tRSA PKCS#7分离式消息签名");
		System.out.println("\t06:\tRSA PKCS#7分离式消息验签");
		System.out.println("----------------------------------------------");
		System.out.println("\t07:\t验证证书有效性");
		System.out.println("-----------------------");
		System.out.println("\t08:\tSM2 PKCS#1消息签名");
		System.out.println("\t09:\tSM2 PKCS#1消息验签");
		System.out.println("\t10:\tSM2 PKCS#7非分离式消息签名");
		System.out.println("\t11:\tSM2 PKCS#7非分离式消息验签");
		System.out.println("\t12:\tSM2 PKCS#7分离式消息签名");
		System.out.println("\t13:\tSM2 PKCS#7分离式消息验签");
		System.out.println("----------------------------------------------");
		System.out.println("\t14:\tRSA PKCS#1消息签名(带Hash)");
		System.out.println("\t15:\tRSA PKCS#1消息验签(带Hash)");
		System.out.println("\t16:\tRSA PKCS#7分离式消息签名(带Hash)");
		System.out.println("\t17:\tRSA PKCS#7分离式消息验签(带Hash)");
		System.out.println("----------------------------------------------");
		System.out.println("\t18:\tSM2 PKCS#1消息签名(带Hash)");
		System.out.println("\t19:\tSM2 PKCS#1消息验签(带Hash)");
		System.out.println("\t20:\tSM2 PKCS#7分离式消息签名(带Hash)");
		System.out.println("\t21:\tSM2 PKCS#7分离式消息验签(带Hash)");
		System.out.println("----------------------------------------------");
		System.out.println("\t22:\t数字信封消息加密(只针对用户公钥证书)");
		System.out.println("\t23:\t数字信封消息解密");
		System.out.println("----------------------------------------------");
		System.out.println("\t24:\t上传用户公钥证书");
		System.out.println("\t25:\t下载用户公钥证书");
		System.out.println("\t26:\t替换用户公钥证书");
		System.out.println("\t27:\t删除用户公钥证书");
		System.out.println("----------------------------------------------");
		System.out.println("\t28:\t从P7签名结果得到证书");
		System.out.println("----------------------------------------------");
		System.out.println("\t99:\t退出测试");
		System.out.println("*****************************************");
		System.out.println("请输入选项:");

		// The answer is trimmed, so " 5 " selects option 5. If reading fails or input has ended,
		// the exception is printed and null is returned; null ends the program like 99.
		String choose = null;
		try {
			choose = reader.readLine().trim();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return choose;
	}

	/**
	 * 空转测试
	 * 
	 * @throws Exception
	 */
	public void emptyTest() throws Exception {
		String typeInfo = "空转报文测试  ";
		// Success or failure is the only output, and no field of the response is printed apart
		// from the error details on failure.
		String response = svBusiness.emptyTest();
		dealResponse(response, typeInfo);
	}

	/**
	 * 处理服务器返回信息
	 * 
	 * @param response
	 *            response
	 * @param typeInfo
	 *            typeInfo
	 * @return boolean
	 */
	private boolean dealResponse(String response, String typeInfo) {
		System.out.println();
		// An empty response still goes on to the ErrorCode lookup, so the communication warning is
		// followed by the failure lines.
		if ("".equals(response)) {
			System.out.println("Socket 可能发生 通讯异常");
		}

		String errorCode = XmlUtil.getNodeText(response, "ErrorCode");
		// Only an ErrorCode of exactly "0" counts as success. Any other value, such as "-1",
		// prints the code and ErrorDesc and returns false, and callers use that result to skip
		// printing and saving.
		if ("0".equals(errorCode)) {
			System.out.println(typeInfo + "成功");
			return true;
		}
		System.out.println(typeInfo + "失败");
		System.out.println("失败信息为:" + errorCode + " 错误信息为:" + XmlUtil.getNodeText(response, "ErrorDesc"));
		return false;
	}

	/**
	 * RSA PKCS#1原文签名
	 * 
	 * @throws Exception
	 */
	public void rsaP1SignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		// Inputs are read in this order: key id, then source path, then hash choice. Scripted
		// input must match that order.
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		String hashAlg = chooseRSAHashAlg();

		// 业务格式返回结果
		String typeInfo = "RSA P1 原文签名  ";
		String response = svBusiness.rsaP1Sign(serviceID, src, hashAlg);

		// The signature is printed and saved only when dealResponse reports success.
		// SignatureBase64 is looked up again for the save step.
		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				// The save uses the path entered at startup, so it replaces whatever an earlier
				// option wrote there.
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * RSA PKCS#1原文验签
	 * 
	 * @throws Exception
	 */
	public void rsaP1VerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		// The signature file is read as text and passed on unchanged as the Base64 signature
		// value.
		String signatureBase64 = IOUtil.readFile2(reader.readLine().trim());

		// Only the variable for the chosen mode gets a value. The other two stay as empty strings
		// and are never sent.
		String signCert = ""; // 本地签名证书
		String certDN = ""; // 服务器验签证书的DN
		String serviceID = ""; // 服务器的服务证书

		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		// An unknown mode throws before the hash and certificate-check prompts, so those lines are
		// never consumed. main then prints the message and shows the menu again.
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			// An empty path leaves signCert as an empty string, and that empty string is still
			// passed to rsaP1VerifySignWithCert.
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}

		// The hash choice is read after the verification mode and before the certificate-check
		// flag. An invalid hash answer throws after the mode inputs have already been consumed.
		String hashAlg = chooseRSAHashAlg();

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "RSA P1 原文验签  ";
		String response = "";

		// verifyChoice was already limited to 0, 1 or 2 above, so exactly one branch replaces the
		// empty default response.
		if ("0".equals(verifyChoice)) {
			response = svBusiness.rsaP1VerifySignWithCert(signCert, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = svBusiness.rsaP1VerifySign(serviceID, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = svBusiness.rsaP1VerifySignByCertDN(certDN, src, signatureBase64, hashAlg, verifyCertType);
		}

		dealResponse(response, typeInfo);

	}

	/**
	 * RSA PKCS#7非分离式原文签名
	 * 
	 * @throws Exception
	 */
	public void rsaP7SignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		String hashAlg = chooseRSAHashAlg();

		// 业务格式返回结果
		String typeInfo = "RSA P7 非分离式原文签名  ";
		String response = svBusiness.rsaP7Sign(serviceID, src, hashAlg);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * RSA PKCS#7非分离式原文验签
	 * 
	 * @throws Exception
	 */
	public void rsaP7VerifyTest() throws Exception {

		System.out.println("请输入签名文件路径：");
		// In attached mode only the signature file and the certificate-check flag are sent, and no
		// original file is read.
		String sign = IOUtil.readFile2(reader.readLine().trim());

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "RSA P7 非分离原文验签  ";
		String response = svBusiness.rsaP7VerifySign(sign, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * RSA PKCS#7分离式原文签名
	 * 
	 * @throws Exception
	 */
	public void rsaP7DetachSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		// Detached signing still reads the original file, and the matching verify option asks for
		// that same file again.
		byte[] src = IOUtil.readFile(srcFile);

		String hashAlg = chooseRSAHashAlg();

		// 业务格式返回结果
		String typeInfo = "RSA P7 分离式原文签名  ";
		String response = svBusiness.rsaP7DetachSign(serviceID, src, hashAlg);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * RSA PKCS#7分离式原文验签
	 * 
	 * @throws Exception
	 */
	public void rsaP7DetacheVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		// Detached verification sends the original bytes together with the signature, because a
		// detached signature does not contain the original data.
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String sign = IOUtil.readFile2(reader.readLine().trim());

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "RSA P7 分离原文验签  ";
		String response = svBusiness.rsaP7DetachVerifySign(src, sign, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * 验证证书有效性
	 * 
	 * @throws Exception
	 */
	public void certVerifyTest() throws Exception {

		System.out.println("请输入签名者公钥证书路径：");
		String signCertPath = reader.readLine().trim();
		// The certificate file is parsed and re-encoded to Base64 by certCodingChange before it is
		// sent.
		byte[] certByte = readCert(signCertPath);
		String certBase64 = certCodingChange(certByte);

		System.out.println(
				"请输入验证证书标识(0：验证书有效性和证书链,1：有效期、签名、CRL,2：有效期、签名、LDAP,3：有效期、签名、OCSP)：");
		String tempVerifyCert = reader.readLine().trim();
		// Any answer other than 0 to 3 keeps the no-verify default. Unlike chooseVerifyCertType,
		// this prompt also offers LDAP for 2 and OCSP for 3.
		String verifyCertType = ClientEnvironment.VERIFY_CERT_NOT_VERIFY;

		if (tempVerifyCert.equals("0")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_CERT; // 验证证书有效性和证书链
		} else if (tempVerifyCert.equals("1")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_CRL; // 有效期、签名、CRL
		} else if (tempVerifyCert.equals("2")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_LDAP; // 有效期、签名、LDAP
		} else if (tempVerifyCert.equals("3")) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_OCSP; // 有效期、签名、OCSP
		}

		// 业务格式返回结果
		String typeInfo = "验证证书有效性  ";
		String response = svBusiness.certVerify(certBase64, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * SM2 PKCS#1原文签名
	 * 
	 * @throws Exception
	 */
	public void sm2P1SignTest() throws Exception {

		System.out.println("请输入原文路径：");
		// SM2 signing asks for the source path before the key id, which is the reverse of the RSA
		// signing tests, and it has no hash prompt. Scripted input has to follow this order.
		String srcFile = reader.readLine().trim();

		byte[] src = IOUtil.readFile(srcFile);

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		// 业务格式返回结果
		String typeInfo = "SM2 P1 原文签名  ";
		String response = svBusiness.sm2P1Sign(serviceID, src);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * SM2 PKCS#1原文验签
	 * 
	 * @throws Exception
	 */
	public void sm2P1VerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IOUtil.readFile2(reader.readLine().trim());

		String signCert = ""; // 本地签名证书
		String certDN = ""; // 服务器验签证书的DN
		String serviceID = ""; // 服务器的服务证书

		// The three verification modes are the same as in the RSA PKCS#1 check, but no hash
		// algorithm is asked for before the certificate-check prompt.
		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}

		// Because SM2 has no hash prompt, the certificate-check flag is the next line read after
		// the mode input.
		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "SM2 P1 原文验签  ";
		String response = "";

		if ("0".equals(verifyChoice)) {
			response = svBusiness.sm2P1VerifySignWithCert(signCert, src, signatureBase64, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = svBusiness.sm2P1VerifySign(serviceID, src, signatureBase64, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = svBusiness.sm2P1VerifySignByCertDN(certDN, src, signatureBase64, verifyCertType);
		}

		dealResponse(response, typeInfo);

	}

	/**
	 * SM2 PKCS#7非分离式原文签名
	 * 
	 * @throws Exception
	 */
	public void sm2P7SignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		// Here the key id comes first, then the source path.
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		// 业务格式返回结果
		String typeInfo = "SM2 P7 非分离式原文签名  ";
		String response = svBusiness.sm2P7Sign(serviceID, src);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * SM2 PKCS#7非分离式原文验签
	 * 
	 * @throws Exception
	 */
	public void sm2P7VerifyTest() throws Exception {

		System.out.println("请输入签名文件路径：");
		// As in the RSA attached check, only the signature and the check flag are sent.
		String sign = IOUtil.readFile2(reader.readLine().trim());

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "SM2 P7 非分离原文验签  ";
		String response = svBusiness.sm2P7VerifySign(sign, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * SM2 PKCS#7分离式原文签名
	 * 
	 * @throws Exception
	 */
	public void sm2P7DetachSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IOUtil.readFile(srcFile);

		// 业务格式返回结果
		String typeInfo = "SM2 P7 分离式原文签名  ";
		String response = svBusiness.sm2P7DetachSign(serviceID, src);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * SM2 PKCS#7分离式原文验签
	 * 
	 * @throws Exception
	 */
	public void sm2P7DetachVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		// The original bytes and the signature text go to the server together.
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String sign = IOUtil.readFile2(reader.readLine().trim());

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "SM2 P7 分离原文验签  ";
		String response = svBusiness.sm2P7DetachVerifySign(src, sign, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * RSA PKCS#1原文签名（带Hash）
	 * 
	 * @throws Exception
	 */
	public void rsaP1HashSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		String hashAlg = chooseRSAHashAlg();

		// 业务格式返回结果
		String typeInfo = "RSA P1 原文做HASH签名  ";
		// Takes the same inputs as rsaP1SignTest, and the chosen hash algorithm name is passed
		// through unchanged.
		String response = svBusiness.rsaP1HashSign(serviceID, src, hashAlg);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * RSA PKCS#1原文验签(带Hash)
	 * 
	 * @throws Exception
	 */
	public void rsaP1HashVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signFile = reader.readLine().trim();
		String signatureBase64 = IOUtil.readFile2(signFile);

		String signCert = ""; // 本地签名证书
		String certDN = ""; // 服务器验签证书的DN
		String serviceID = ""; // 服务器的服务证书

		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}

		String hashAlg = chooseRSAHashAlg();

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "RSA P1 原文做HASH验签  ";
		String response = "";

		if ("0".equals(verifyChoice)) {
			// Each mode calls the hash-variant counterpart of the plain PKCS#1 verify call with
			// the same argument order.
			response = svBusiness.rsaP1HashVerifySignWithCert(signCert, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = svBusiness.rsaP1HashVerifySign(serviceID, src, signatureBase64, hashAlg, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = svBusiness.rsaP1HashVerifySignByCertDN(certDN, src, signatureBase64, hashAlg, verifyCertType);
		}

		dealResponse(response, typeInfo);

	}

	/**
	 * RSA PKCS#7分离式原文签名（带HASH）
	 * 
	 * @throws Exception
	 */
	public void rsaP7HashDetacheSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		String hashAlg = chooseRSAHashAlg();

		// 业务格式返回结果
		String typeInfo = "RSA P7 原文做HASH分离式签名  ";
		// The chosen hash name is sent along with the key id and the original bytes.
		String response = svBusiness.rsaP7HashDetachSign(serviceID, src, hashAlg);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * RSA PKCS#7分离式原文验签（带HASH）
	 * 
	 * @throws Exception
	 */
	public void rsaP7HashDetachVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String sign = IOUtil.readFile2(reader.readLine().trim());

		// The hash choice is entered again here and passed together with the original and the
		// signature.
		String hashAlg = chooseRSAHashAlg();

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "RSA P7 原文做HASH分离式验签  ";
		String response = svBusiness.rsaP7HashDetacheVerifySign(src, sign, hashAlg, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * SM2 PKCS#1原文签名（带Hash）
	 * 
	 * @throws Exception
	 */
	public void sm2P1HashSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		// 业务格式返回结果
		String typeInfo = "SM2 P1 原文做HASH签名  ";
		// SM2 hash signing takes no algorithm argument, so only the key id and the original bytes
		// are sent.
		String response = svBusiness.sm2P1HashSign(serviceID, src);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * SM2 PKCS#1原文验签(带Hash)
	 * 
	 * @throws Exception
	 */
	public void sm2P1HashVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IOUtil.readFile2(reader.readLine().trim());

		String signCert = ""; // 本地签名证书
		String certDN = ""; // 服务器验签证书的DN
		String serviceID = ""; // 服务器的服务证书

		System.out.println("请输入验证方式(0:本地签名证书，1：用服务器的服务证书，2用服务器的用户证书)");
		String verifyChoice = reader.readLine().trim();
		if ("0".equals(verifyChoice)) {
			System.out.println("请输入验签使用的证书(Base64编码)路径");
			String signCertPath = reader.readLine().trim();
			if (!signCertPath.equals("")) {
				byte[] certByte = readCert(signCertPath);
				signCert = certCodingChange(certByte);
			}
		} else if ("1".equals(verifyChoice)) {
			System.out.println("请输入服务密钥id：");
			serviceID = reader.readLine().trim();
		} else if ("2".equals(verifyChoice)) {
			System.out.println("请输入服务器验签证书的DN");
			certDN = reader.readLine().trim();
		} else {
			throw new IOException("请输入正确的证书验证方式");
		}

		// The check flag is read right after the mode inputs, because no hash choice is asked for.
		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "SM2 P1 原文做HASH验签  ";
		String response = "";

		if ("0".equals(verifyChoice)) {
			response = svBusiness.sm2P1HashVerifySignWithCert(signCert, src, signatureBase64, verifyCertType);
		} else if ("1".equals(verifyChoice)) {
			response = svBusiness.sm2P1HashVerifySign(serviceID, src, signatureBase64, verifyCertType);
		} else if ("2".equals(verifyChoice)) {
			response = svBusiness.sm2P1HashVerifySignByCertDN(certDN, src, signatureBase64, verifyCertType);
		}

		dealResponse(response, typeInfo);

	}

	/**
	 * SM2 PKCS#7分离式原文签名（带Hash）
	 * 
	 * @throws Exception
	 */
	private void sm2P7HashDetachSignTest() throws Exception {

		System.out.println("请输入服务密钥id：");
		String serviceID = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		// 业务格式返回结果
		String typeInfo = "SM2 P7 原文做HASH分离式签名  ";
		// Only the key id and the original bytes are sent, with no algorithm choice.
		String response = svBusiness.sm2P7HashDetachSign(serviceID, src);

		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "SignatureBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "SignatureBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * SM2 PKCS#7分离式原文验签（带Hash）
	 * 
	 * @throws Exception
	 */
	public void sm2P7HashDetachVerifyTest() throws Exception {

		System.out.println("请输入原文路径：");
		byte[] src = IOUtil.readFile(reader.readLine().trim());

		System.out.println("请输入签名文件路径：");
		String signatureBase64 = IOUtil.readFile2(reader.readLine().trim());

		String verifyCertType = chooseVerifyCertType();

		// 业务格式返回结果
		String typeInfo = "SM2 P7 原文做HASH分离式验签  ";
		// The original bytes, the signature text and the check flag are the only inputs sent.
		String response = svBusiness.sm2P7HashDetachVerifySign(src, signatureBase64, verifyCertType);

		dealResponse(response, typeInfo);

	}

	/**
	 * 数字信封消息加密(只针对用户公钥证书)
	 * 
	 * @throws Exception
	 */
	public void envelopMsg() throws Exception {

		System.out.println("请输入要加密的证书DN：");
		// Only a DN is sent to identify the recipient's certificate, and no certificate bytes are
		// read from a local file.
		String certDN = reader.readLine().trim();

		System.out.println("请输入原文路径：");
		String srcFile = reader.readLine().trim();
		byte[] src = IOUtil.readFile(srcFile);

		System.out.println("请选择加密算法名称：1:RC4,2:SM4_CBC,3:DES3_CBC");
		String symmetricAlgorithm = "";
		String choice = reader.readLine().trim();
		// Any answer other than 1, 2 or 3 leaves symmetricAlgorithm as an empty string, which is
		// passed on as it is. The other answers give full cipher transformation names; for
		// example, 2 gives SM4/CBC/PKCS7Padding.
		if ("1".equals(choice)) {
			symmetricAlgorithm = "RC4";
		} else if ("2".equals(choice)) {
			symmetricAlgorithm = "SM4/CBC/PKCS7Padding";
		} else if ("3".equals(choice)) {
			symmetricAlgorithm = "DESede/CBC/PKCS7Padding";
		}

		// 业务格式返回结果
		String typeInfo = "数字信封消息加密  ";
		String response = svBusiness.envelopMsgByCertDN(certDN, src, symmetricAlgorithm);

		// On success the Base64 envelope, not a signature, is printed and saved to the same
		// startup path, so that file can be given to option 23.
		if (dealResponse(response, typeInfo)) {
			System.out.println(typeInfo + XmlUtil.getNodeText(response, "EnvDataBase64"));
			// save
			if (!"".equals(signDataSaveFilePath)) {
				saveSignToFile(XmlUtil.getNodeText(response, "EnvDataBase64"), signDataSaveFilePath);
			}
		}

	}

	/**
	 * 数字信封消息解密
	 * 
	 * @throws Exception
	 */
	public void openEnvelopMsg() throws Exception {

		System.out.println("请输入数字信封加密后的信息(BASE64)文件路径  ：");
		String signFile = reader.readLine().trim();
		// The file is read as text and sent as the Base64 envelope, which matches what option 22
		// saves.
		String envDataBase64 = IOUtil.readFile2(signFile);

		// 业务格式返回结果
		String typeInfo = "数字信封消息解密  ";
		String response = svBusiness.openEnvelopMsg(envDataBase64);

		if (dealResponse(response, typeInfo)) {
			String srcBase64 = XmlUtil.getNodeText(response, "SrcBase64");
			// SrcBase64 is decoded to bytes and shown as UTF-8 text, so an original that is not
			// UTF-8 text prints as garbled characters.
			String src = new String(Base64.decode(srcBase64.getBytes()), "UTF-8");
			System.out.println(typeInfo + "原文是 " + src);
		}

	}

	/**
	 * 上传用户公钥证书
	 * 
	 * @throws Exception
	 */
	public void uploadUserCert() throws Exception {

		System.out.println("请输入要上传的证书路径：");
		String uploadCertPath = reader.readLine().trim();
		byte[] certByte = readCert(uploadCertPath);
		// The certificate is re-encoded by certCodingChange before upload, so the file may be in
		// any form that X509Cert accepts.
		String certBase64 = certCodingChange(certByte);

		// 业务格式返回结果
		String typeInfo = "上传用户公钥证书  ";
		String response = svBusiness.uploadUserCert(certBase64);

		dealResponse(response, typeInfo);

	}

	/**
	 * 下载用户公钥证书
	 * 
	 * @throws Exception
	 */
	public void downloadUserCert() throws Exception {

		System.out.println("请输入下载的证书DN：");
		String certDN = reader.readLine().trim();

		String typeInfo = "下载用户公钥证书  ";

		// The lookup is by DN. On success the Base64 certificate is printed but never written to
		// the save path.
		String response = svBusiness.downLoadUserCert(certDN);

		if (dealResponse(response, typeInfo)) {
			String certBase64 = XmlUtil.getNodeText(response, "CertBase64");
			System.out.println(typeInfo + ":" + certBase64);
		}

	}

	/**
	 * 替换用户公钥证书
	 * 
	 * @throws Exception
	 */
	public void replaceUserCert() throws Exception {

		System.out.println("请输入要替换的证书DN：");
		// The certificate to replace is named by DN and is read first. The replacement comes from
		// a file and is re-encoded before sending.
		String oldCertDN = reader.readLine().trim();

		System.out.println("请输入要上传的证书路径：");
		String uploadCertPath = reader.readLine().trim();
		byte[] certByte = readCert(uploadCertPath);
		String certBase64 = certCodingChange(certByte);

		// 业务格式返回结果
		String typeInfo = "替换用户公钥证书  ";
		String response = svBusiness.replaceUserCert(oldCertDN, certBase64);

		dealResponse(response, typeInfo);

	}

	/**
	 * 删除用户公钥证书
	 * 
	 * @throws Exception
	 */
	public void deleteUserCert() throws Exception {

		System.out.println("请输入删除的证书DN：");
		String deleteCertDN = reader.readLine().trim();

		String typeInfo = "删除用户公钥证书  ";

		// Deletion is by DN only, and success or failure is reported through dealResponse.
		String response = svBusiness.deleteUserCert(deleteCertDN);

		dealResponse(response, typeInfo);

	}

	/**
	 * 从P7签名结果得到证书
	 * 
	 * @throws Exception
	 */
	public void getCertFromP7SignData() throws Exception {

		System.out.println("请输入P7签名文件路径：");
		byte[] p7SignData = IOUtil.readFile(reader.readLine().trim());
		// The file is read as raw bytes and echoed using the platform default charset before
		// parsing, so a binary signature prints as unreadable characters.
		System.out.println(new String(p7SignData));

		// This is a static call on SVBusiness rather than on the svBusiness instance, and the
		// returned certificate's subject is printed.
		X509Cert x509Cert = SVBusiness.getCertFromP7SignData(p7SignData);

		System.out.println("从P7签名结果得到的证书DN= " + x509Cert.getSubject());

	}

	/**
	 * 证书编码转换
	 */
	public void certCodingChangeTest() {
		System.out.println("请输入证书路径：");
		// Errors here are printed and swallowed, whereas the menu tests let their exceptions
		// propagate to main.
		try {
			String filePath = reader.readLine().trim();
			byte[] certByte = readCert(filePath);
			String base64Cert = certCodingChange(certByte);
			System.out.println("证书base64编码：" + base64Cert);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 获取版本号
	 */
	public String getClientVersion() {
		// Delegates to svBusiness, which exists only after the constructor has run.
		return svBusiness.getVersion();
	}

	/**
	 * 选择服务器Hash算法
	 * 
	 * @return
	 * @throws Exception
	 */
	private String chooseRSAHashAlg() throws Exception {
		// Maps 0, 1 and 2 to the algorithm names that are sent to the server. Any other answer
		// throws an IOException, which aborts the current option in main.
		System.out.println("请选择RSA-HASH算法(0:SHA1，1：SHA256，2:SHA512)");
		String hashAlgChoice = reader.readLine().trim();

		if (hashAlgChoice.equals("0") || hashAlgChoice.equals(" ")) {
			return "SHA1withRSAEncryption";
		}
		if(hashAlgChoice.equals("1")) {
			return "SHA256withRSAEncryption";
		}
		if(hashAlgChoice.equals("2")) {
			return "SHA512withRSA";
		}
		throw new IOException("请选择正确的服务器HASH算法");

	}

	/**
	 * 选择验证证书类型
	 * 
	 * @return
	 * @throws Exception
	 */
	private String chooseVerifyCertType() throws Exception {
		System.out.println("请输入验证证书标识(-1:验证原文与签名值，0：验证证书有效性(有效性和证书链)，1：通过CRL验证证书)");
		String tempVerifyCert = reader.readLine().trim();
		// Starts from the no-verify flag, so -1, empty input and any unknown answer all give the
		// same result. Unlike chooseRSAHashAlg, this method never rejects input.
		String verifyCertType = ClientEnvironment.VERIFY_CERT_NOT_VERIFY;

		if ("0".equals(tempVerifyCert)) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_CERT; // 验证证书有效性和证书链
		} else if ("1".equals(tempVerifyCert)) {
			verifyCertType = ClientEnvironment.VERIFY_CERT_CRL; // 通过CRL验证证书
		}

		return verifyCertType;
	}

	/**
	 * 读取证书
	 * 
	 * @param filePath
	 * @return
	 */
	private byte[] readCert(String filePath) {
		FileInputStream fis = null;
		// The buffer is sized from available() and filled by one read. A missing or unreadable
		// file prints the stack trace and returns null instead of throwing, and the finally block
		// closes the stream whenever it was opened.
		try {
			File file = new File(filePath);
			fis = new FileInputStream(file);
			int length = fis.available();
			byte certByte[] = new byte[length];
			fis.read(certByte);
			return certByte;
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 证书编码转换
	 * 
	 * @param certByte
	 * @return
	 * @throws Exception
	 */
	private String certCodingChange(byte[] certByte) throws Exception {
		// Parsing with X509Cert and then taking getEncoded means the Base64 string is built from
		// the certificate's encoded form, whatever form the file held that X509Cert accepts.
		X509Cert cert = new X509Cert(certByte);
		return new String(Base64.encode(cert.getEncoded()));
	}

	private static void saveSignToFile(String signData, String filePath) throws IOException {
		File file = new File(filePath);
		// FileWriter without an append flag truncates any existing file and writes using the
		// platform default charset.
		FileWriter fw = new FileWriter(file);
		fw.write(signData);
		fw.flush();
		fw.close();
	}

}// end class
